/*
 * Interface for fetching the SvcEpgBean list for one tvNo and the screen list, each wrapped in
 * RESULT.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.live.bean.ScreenBean
import com.xyz.base.service.live.bean.SvcEpgBean
import com.xyz.base.service.svc.RESULT
import io.reactivex.Flowable

interface EpgService {
    fun getEpg(token: String, id: Int, proCode: String, tvNo: String): Flowable<RESULT<List<SvcEpgBean>>>
    fun getScreens(): Flowable<RESULT<List<ScreenBean>>>
}
