package com.xyz.base.service.auth.bean

import java.io.Serializable

/**
 * A help entry; data is the address of its QR image.
 */
class HelpConfig : Serializable {
    val data: String? = null
}
