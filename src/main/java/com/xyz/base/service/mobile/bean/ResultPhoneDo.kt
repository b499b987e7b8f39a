/*
 * Serializable record of a phone user entry whose toString lists every field.
 */
package com.xyz.base.service.mobile.bean

import java.io.Serializable

class ResultPhoneDo : Serializable {
    var id: Int = 0
    var userAccount: String? = null
    var model: String? = null
    var uuid: String? = null
    var ctime: String? = null

    /**
     * Labels the output PhoneUser rather than the class name.
     */
    override fun toString(): String {
        return "PhoneUser(id=$id, userAccount='$userAccount', model='$model', uuid='$uuid', ctime='$ctime')"
    }

}
