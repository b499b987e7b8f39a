package com.xyz.base.service.svc

/**
 * How a response body is decrypted: not at all, with the common key, or with the device's key.
 */
enum class DecryptType {
    NONE, COMMON, DEVICE_RELATED
}
