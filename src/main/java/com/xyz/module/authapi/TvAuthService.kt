/*
 * Marks an ARouter provider service that declares no methods of its own.
 */
package com.xyz.module.authapi

import com.alibaba.android.arouter.facade.template.IProvider

interface TvAuthService : IProvider {
    companion object {
        private val begin = true
    }
}
