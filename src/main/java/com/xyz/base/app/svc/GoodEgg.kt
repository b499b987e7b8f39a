package com.xyz.base.app.svc

/**
 * The url when this device is on the allow-list (see [GoodEggChecker]), else null.
 */
fun checkGoodEgg(url: String): String? = url.goodEgg()

fun String?.goodEgg(): String? = if (GoodEggChecker.isGoodEgg()) this else null
