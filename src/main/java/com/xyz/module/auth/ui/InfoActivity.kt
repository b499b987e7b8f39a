/*
 * Shows account details, an app icon and one row per product, with a loading spinner while data is
 * pending. createPresenter gives InfoPresenter this activity and an AuthModel, and initView asks
 * it to loadInfo once the buttons are wired. The IInfo.IView callbacks below fill the views. The
 * two buttons stay hidden until showProducts runs. Re-login wipes the cache directory, or EzCache
 * if that fails, then logs out and restarts the app.
 */
package com.xyz.module.auth.ui

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.xyz.aaaservice.support.AAAManager
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.diskcache.EzCache
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.contract.IInfo
import com.xyz.module.auth.entity.Info
import com.xyz.module.auth.entity.Product
import com.xyz.module.auth.model.AuthModel
import com.xyz.module.auth.presenter.InfoPresenter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@Route(extras = -1, path = "/auth/page/tv/info")
class InfoActivity : BaseActivity<IInfo.IPresenter>(R.layout.activity_info), IInfo.IView {

    /**
     * Views are looked up lazily on first access, so none may be touched before the content view
     * exists, or the lookup yields null and the non-null property fails.
     */
    private val tvId: TextView by lazy { findViewById<TextView>(R.id.tv_id_val) }
    private val tvMac: TextView by lazy { findViewById<TextView>(R.id.tv_mac_val) }
    private val tvSn: TextView by lazy { findViewById<TextView>(R.id.tv_sn_val) }
    private val tvVer: TextView by lazy { findViewById<TextView>(R.id.tv_ver_val) }
    private val ivAppIcon: ImageView by lazy { findViewById<ImageView>(R.id.iv_app_icon) }

    private val llProductInfo: LinearLayout by lazy { findViewById<LinearLayout>(R.id.ll_product_infos) }
    private val pbLoading: ProgressBar by lazy { findViewById<ProgressBar>(R.id.pb_product_loading) }

    private val btnInputAuthCode: Button by lazy { findViewById<Button>(R.id.btn_input_auth_code) }
    private val btnReLogin: Button by lazy { findViewById<Button>(R.id.btn_re_login) }

    override fun showInfo(info: Info) {
        tvId.text = info.level.toString()
        tvMac.text = info.userName
        tvSn.text = info.token
        tvVer.text = info.nickname
    }

    @SuppressLint("SetTextI18n")
    override fun showProducts(products: List<Product>) {
        // Rows are only appended, never removed, so a second call adds to the rows already shown;
        // an empty list adds none but still reveals the buttons.
        for (product in products) {
            val itemView =
                LayoutInflater.from(this).inflate(R.layout.item_product, llProductInfo, false)
            val tvPNs = itemView.findViewById<TextView>(R.id.tv_product_name)
            tvPNs.text = product.productId

            // Moves today's date forward by productType days, e.g. 30 gives the date 30 days from
            // now.
            val c = Calendar.getInstance()
            c.time = Date(System.currentTimeMillis())
            c.add(Calendar.DATE, product.productType)
            val newDate = c.time
            val dateStr = SimpleDateFormat.getDateInstance().format(newDate)

            val tvDate = itemView.findViewById<TextView>(R.id.tv_product_dates)
            tvDate.text = "√"
            llProductInfo.addView(itemView)
        }

        // Reaching this point is the only way the buttons become visible.
        btnInputAuthCode.visibility = View.VISIBLE
        btnReLogin.visibility = View.VISIBLE
    }

    override fun showLogo(drawable: Drawable) {
        ivAppIcon.setImageDrawable(drawable)
    }

    override fun showLoading(loading: Boolean, msg: CharSequence?) {
        pbLoading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun initView() {

        btnInputAuthCode.setOnClickListener { IAuth.IView.navigate(this) }
        btnReLogin.setOnClickListener {

            // deleteRecursively returns false if any entry could not be removed, and only then is
            // EzCache cleared instead.
            val cacheSuc = cacheDir.deleteRecursively()
            L.logd("清除应用所有缓存: $cacheSuc")
            if (!cacheSuc) {
                EzCache.clear()
                L.logd("清除应用所有缓存失败, 清除EzCache")
            }

            // Logout runs before the restart so the restarted app does not find the old session.
            AAAManager.logout(AuthModule.firstProductId)
            PackageUtils.restartApp(this)
        }

        // INVISIBLE rather than GONE keeps their space, so revealing them later does not shift the
        // layout.
        btnInputAuthCode.visibility = View.INVISIBLE
        btnReLogin.visibility = View.INVISIBLE

        // Loading starts last, after the listeners are set and the buttons hidden.
        presenter.loadInfo()
    }

    override fun onStart() {
        super.onStart()

    }

    override fun createPresenter(): IInfo.IPresenter {
        return InfoPresenter(this, this, AuthModel(this))
    }


}
