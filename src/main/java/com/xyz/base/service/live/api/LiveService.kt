/*
 * Public interface for live data: categories for one or more proCodes, a dispatch lookup, and
 * pages of channels.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.live.bean.CategoryBean
import com.xyz.base.service.live.bean.ChannelBean
import com.xyz.base.service.live.bean.DispatchBean
import com.xyz.base.service.svc.PAGE
import com.xyz.base.service.svc.RESULT
import io.reactivex.Flowable

interface LiveService {
    fun getCategories(token: String, id: Int, vararg proCodes: String): Flowable<RESULT<List<CategoryBean>>>
    /**
     * Implementations cannot redeclare this default, so callers that omit ptype always send an
     * empty one.
     */
    fun getDispatch(url: String, sn: String, ptype: String = ""): Flowable<RESULT<DispatchBean>>
    fun getChannels(token: String, userId: Int, typeCode: String, proCode: String, pageNo: Int, pageSize: Int, tag: String): Flowable<RESULT<PAGE<ChannelBean>>>
}
