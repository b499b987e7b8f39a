/*
 * Supplies the data behind the login, password, info and authorization screens, returning each
 * result as an RxJava Flowable. Login takes one of two paths: if the AAA service is installed, it
 * waits for that service's cached or listener-delivered result; otherwise it calls the network
 * auth service with the first product id and the remaining product ids. The login result kept in
 * AuthModule is shared state read by loadInfo and getProductInfo. While that result is null, they
 * fall back to a level of -1, a product type of 0, or no products. A local password is kept
 * base64-encoded in a private preferences file and is seeded when the model is constructed.
 */
package com.xyz.module.auth.model

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.xyz.aaaservice.bean.AuthResult
import com.xyz.aaaservice.support.AAAManager
import com.xyz.aaaservice.support.DefaultAuthListener
import com.xyz.base.app.mvp.BaseModel
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.product.bean.ProductBean
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.contract.IInfo
import com.xyz.module.auth.contract.ILogin
import com.xyz.module.auth.contract.IPassword
import com.xyz.module.auth.entity.Info
import com.xyz.module.auth.entity.LoginResult
import com.xyz.module.auth.entity.Product
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Locale

open class AuthModel(pContext: Context) : BaseModel(pContext), ILogin.IModel, IPassword.IModel, IInfo.IModel, IAuth.IModel, IAuth.IModel.ISvcAuthModel {

    /**
     * Holds the encoded password under key pw. It is declared above the init block so it is
     * already set when init reads and writes it.
     */
    private val supportPref = context.getSharedPreferences("support_pref", Context.MODE_PRIVATE)

    init {
        // Seeds a password only when none is stored, so a saved password is never overwritten by
        // later constructions.
        if (TextUtils.isEmpty(getPassword())) {
            if (AuthModule.appPassword.isNullOrEmpty()) { //没有设置登录验证密码，使用内置默认密码123456
                savePassword("123456")
            } else {
                savePassword(AuthModule.appPassword)
            }
        }
    }

    private fun loginFromAaaService(): Flowable<LoginResult> {
        // Emits one AuthResult once the service is connected: the cached result for the first
        // product if there is one, otherwise the result later delivered to a registered listener.
        return Flowable.create<AuthResult>({ emitter ->
            AAAManager.runWhenConnected {
                AAAManager.getAuthResult(AuthModule.firstProductId)?.also {
                    emitter.onNext(it)
                    emitter.onComplete()
                } ?: AAAManager.registerListener(AuthModule.firstProductId,
                        DefaultAuthListener(System.currentTimeMillis().toString()){ result, tag ->
                            emitter.onNext(result)
                            emitter.onComplete()
                            // The listener's tag, built from the current time in milliseconds, is
                            // passed to setConfig after the result has been emitted.
                            AAAManager.setConfig(tag)
                        }
                )
            }
        }, BackpressureStrategy.BUFFER)
                .map { it.toSupportLibLoginResult()!! }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * There is no observeOn here, so items arrive on whatever scheduler the service call uses,
     * whereas the AAA path switches to the main thread.
     */
    private fun loginFromNetwork(): Flowable<LoginResult> {
        // The remaining product ids are joined with the default ", " separator, e.g. [b, c]
        // becomes "b, c".
        return ServiceProvider.getAuthService()
                .login(AuthModule.firstProductId, AuthModule.getProductsExceptFirst().joinToString())
                .flatMap { resultBeanRet ->
                            resultBeanRet.result?.let {
                                // A null result yields an empty Flowable, so subscribers see
                                // completion with no LoginResult.
                                Flowable.just(LoginResult.fromLoginResultBean(it))
                            } ?: Flowable.empty()
                        }
    }

    override fun getPassword(): String? {
        val encodedPassword = supportPref.getString("pw", "")
        // Decodes whatever is stored; savePassword is the only writer here, and it always stores
        // encoded text.
        return EncodeUtil.base64Decode(encodedPassword!!)
    }

    override fun savePassword(password: String?) {
        // Null or empty input is ignored, which leaves any previous password in place.
        if (!TextUtils.isEmpty(password))
            supportPref.edit().putString("pw", EncodeUtil.base64Encode(password!!)).apply()
    }

    override fun getStoredPassword(): String? {
        // Derived from the MAC address, e.g. AA:BB:CC:00:11:22 becomes aabbcc001122.
        return DeviceUtil.getMacAddress().replace(":", "").lowercase(Locale.getDefault())
    }

    /**
     * A failure while loading the icon is replaced by an empty stream through onErrorResumeNext,
     * so no error reaches subscribers.
     */
    override fun loadLogo(): Flowable<Drawable> {
        return Flowable.create<Drawable>({ eFlowableEmitter ->
                                             eFlowableEmitter.onNext(context.applicationInfo
                                                                             .loadIcon(context.packageManager))
                                             eFlowableEmitter.onComplete()
                                         }, BackpressureStrategy.BUFFER)
                .onErrorResumeNext(Flowable.empty<Drawable>())
    }

    override fun loadInfo(): Flowable<Info> {
        return Flowable.create<Info>({ emitter: FlowableEmitter<Info> ->
            val info = Info()
            val loginResult = AuthModule.loginResult


            // Without a stored login result, the level is -1.
            info.setLevel(loginResult?.userId ?: -1)
            info.setUserName(DeviceUtil.getMacAddress())
            info.setToken(DeviceUtil.getDeviceSn(context))
            // The nickname field carries the app's versionName.
            info.setNickname(context.packageManager.getPackageInfo(context.packageName, 0).versionName)

            emitter.onNext(info)
        }, BackpressureStrategy.BUFFER)
    }

    override fun getAccountName(): String? {
        var version = ""
        try {
            // A missing package or a null versionName leaves the result as an empty string.
            version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return version
    }

    override fun login(): Flowable<LoginResult> {
        // Picks the login path by whether the AAA service is installed on this device.
        return if (AAAManager.isServiceInstalled(context))
            loginFromAaaService()
        else
            loginFromNetwork()
    }

    /**
     * Emits true only when registration returns a result that carries a userId; a null result maps
     * to false.
     */
    override fun verifyService(authCode: String): Flowable<Boolean> {
        return ServiceProvider.getAuthService()
                .register(authCode)
                .map { registrationResultBeanRet ->
                    registrationResultBeanRet.result?.userId != null
                }
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * 判断第一个产品能否在登录结果的产品信息列表中找到匹配项
     */
    private fun List<ProductBean>.isContains(): Boolean {
        // An empty list, or a missing login result or product info list, counts as no match.
        val productBean = firstOrNull() ?: return false
        val infoList = AuthModule.loginResult?.productInfoList

        infoList?.let {
            return it.any { productInfo ->
                productInfo.id == productBean.productKey
            }
        }

        return false
    }


    override fun getProductInfo(vararg productIds: String): Flowable<List<Product>> {
        // Each id is queried separately and flatMap may interleave the replies, so the collected
        // list need not follow the order of productIds. Ids whose first product is absent from the
        // login result are dropped.
        return Flowable.fromArray(*productIds)
                .flatMap { productId ->
                    ServiceProvider.getProductService()
                            .getProducts(productId)
                            .filter { listRet ->
                                listRet.result.isContains()
                            }
                            .map { listRet ->
                                val product = Product()
                                val productBean = listRet.result[0]
                                // The product's name, not its key, becomes the Product id.
                                product.setProductId(productBean.productName)
                                // This first call cannot miss, because isContains has already
                                // matched this productKey; a null login result gives a type of 0.
                                product.setProductType(AuthModule.loginResult?.productInfoList?.first {
                                    it.id == productBean.productKey
                                }?.vailDays ?: 0)

                                product
                            }
                }
                .toList()
                .toFlowable()
                .observeOn(AndroidSchedulers.mainThread())
    }


}
