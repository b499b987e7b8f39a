package com.xyz.base.service.product.bean

import java.io.Serializable

class ProductBean : Serializable {
    val productKey: String = ""
    val productName: String = ""
    val extendData: String = ""
}
