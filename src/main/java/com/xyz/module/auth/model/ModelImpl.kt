/*
 * Adapts the auth contract's model interfaces onto three sources: the auth and locate services for
 * network calls, the STB object for the stored account and device id, and platform values. Network
 * responses are mapped from their result field into StbAccount or Location. Local values are
 * wrapped in Flowables that emit one item and complete, so callers can handle every source alike.
 * Because account state lives in STB, saveAccount, getStbAccount and isBound all see the same
 * stored record.
 */
package com.xyz.module.auth.model

import android.content.Context
import android.os.Build
import com.xyz.base.app.mvp.BaseModel
import com.xyz.base.service.ServiceProvider
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.entity.Location
import com.xyz.module.auth.entity.StbAccount
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/**
 * 机顶盒Model实现
 */
class ModelImpl(context: Context) :
    BaseModel(context),
    IAuth.IModel.IStbAuthModel,
    IAuth.IModel.IRestoreModel,
    IAuth.IModel.IGuideModel,
    IAuth.IModel.IStbInfoModel,
    IAuth.IModel {
    override fun requestAuth(authCode: String): Flowable<StbAccount> {
        L.log("mac >>> ${DeviceUtil.getMacAddress()}")
        L.log("sn >>> ${DeviceUtil.getDeviceSn()}")
        // Registration and rebind both map the response's result through StbAccount.fromRegResult,
        // so callers get an account of the same shape either way.
        return ServiceProvider.getAuthService().stbRegister(authCode)
            .map { StbAccount.fromRegResult(it.result) }
    }

    override fun requestRebind(stbAccount: StbAccount): Flowable<StbAccount> {
        L.log("mac >>> ${DeviceUtil.getMacAddress()}")
        L.log("sn >>> ${DeviceUtil.getDeviceSn()}")
        // Fall back to the auth code when no password is stored
        val userId = stbAccount.let {
            // isBlank also treats a password of only spaces as missing, so "  " sends the auth
            // code instead.
            if (it.password.isBlank()) {
                it.authCode
            } else {
                it.password
            }
        }
        return ServiceProvider.getAuthService().rebind(userId)
            .map { StbAccount.fromRegResult(it.result) }
    }

    override fun saveAccount(stbAccount: StbAccount) {
        STB.saveAccount(stbAccount)
    }

    override fun getStbAccount(): StbAccount? {
        return STB.getAccount()
    }

    override fun requestUDID(): Flowable<String> {
        return Flowable.create<String>({
            // STB.getUdid runs on subscription, not when requestUDID is called, and the first such
            // run generates and stores a new id.
            it.onNext(STB.getUdid())
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
    }

    override fun getStbModel(): Flowable<String> {
        return Flowable.create<String>({
            // Emits the app's version name; the device model comes from requestModel instead.
            it.onNext(PackageUtils.getVersionName(context, context.packageName))
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
    }

    override fun isBound(): Boolean {
        // Counts as bound whenever STB.getAccount returns non-null; no server check is made here.
        return STB.getAccount() != null
    }

    override fun requestModel(): Flowable<String> {
        return Flowable.create<String>({
            it.onNext(Build.MODEL)
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
    }

    override fun requestLocation(): Flowable<Location> {
        return ServiceProvider.getLocateService().getIpInfo().map {
            Location(it)
        }
    }
}
