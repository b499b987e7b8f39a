/*
 * Product code with a day count, serializable inside LoginResult's product array.
 */
package com.xyz.aaaservice.bean

import java.io.Serializable

data class ProductInfo(val code: String, val validDays: Int) : Serializable
