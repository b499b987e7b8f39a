/*
 * Implements LiveService and EpgService by turning arguments into request bodies for
 * LiveServiceInner. EPG and category calls use CatgRequestBody. The other calls use
 * SvcSecEncryptRequestBody with a key=value query-string payload.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.live.bean.CategoryBean
import com.xyz.base.service.live.bean.ChannelBean
import com.xyz.base.service.live.bean.DispatchBean
import com.xyz.base.service.live.bean.ScreenBean
import com.xyz.base.service.live.bean.SvcEpgBean
import com.xyz.base.service.svc.PAGE
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.svc.SvcSecEncryptRequestBody
import com.xyz.base.utils.EncodeUtil
import io.reactivex.Flowable

class LiveServiceImpl(private val liveService: LiveServiceInner)
    : LiveService, EpgService {
    override fun getEpg(token: String, id: Int, proCode: String, tvNo: String): Flowable<RESULT<List<SvcEpgBean>>> {
        // Gives no date, so LiveServiceInner's default of today's date applies.
        return liveService.getEpg(tvNo, CatgRequestBody(token, id.toString(), proCode))
    }

    override fun getScreens(): Flowable<RESULT<List<ScreenBean>>> {
        // This endpoint takes no parameters, so the body wraps an empty payload.
        return liveService.getScreens(SvcSecEncryptRequestBody(""))
    }

    override fun getCategories(token: String, id: Int, vararg proCodes: String): Flowable<RESULT<List<CategoryBean>>> {
        // Sends one request per proCode and merges them with flatMap, so RESULTs may arrive in any
        // order. Every request sends the same proId, the MD5 of all codes joined with ", ". For
        // example, codes a and b hash "a, b". With no codes, the Flowable completes without
        // emitting.
        return Flowable.fromArray(*proCodes)
                .flatMap {
                    liveService.getCategories(CatgRequestBody(token, id.toString(), it), EncodeUtil.md5Encode32(proCodes.joinToString()))
                }
    }

    override fun getDispatch(url: String, sn: String, ptype: String): Flowable<RESULT<DispatchBean>> {
        // The url is base64-encoded so any & or = inside it cannot split the payload. The sn and
        // ptype values are inserted as given.
        return liveService.getDispatch(SvcSecEncryptRequestBody("url=${EncodeUtil.base64Encode(url)}&sn=$sn&ptype=$ptype"))
    }

    override fun getChannels(token: String, userId: Int, typeCode: String, proCode: String, pageNo: Int, pageSize: Int, tag: String): Flowable<RESULT<PAGE<ChannelBean>>> {
        // The tag is sent outside the body, as the cat query parameter.
        return liveService.getChannels(SvcSecEncryptRequestBody("token=$token&userId=$userId&typeCode=$typeCode&proCode=$proCode&pageNo=$pageNo&pageSize=$pageSize"), tag)
    }

}
