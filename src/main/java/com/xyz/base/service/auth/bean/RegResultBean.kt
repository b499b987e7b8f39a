package com.xyz.base.service.auth.bean

import java.io.Serializable

class RegResultBean : Serializable {
    val userId: Int? = null
}
