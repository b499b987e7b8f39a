/*
 * Base login screen that, once its view is set up, starts the presenter's login and then requests
 * the app's runtime permissions through RxPermissions. It reads the permissions declared in the
 * manifest and asks only for the dangerous or specially flagged ones. It calls presenter.onSubmit
 * only when every result comes back granted. When some are refused, it shows a retry prompt if the
 * system would still show a rationale, or a guide to the app settings screen if it would not. Auth
 * and banned pages open two seconds after the presenter asks; if the activity is not on top by
 * then, the opener is parked in pendingAction and run by onResume.
 */
package com.xyz.module.auth.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Build
import android.view.View
import android.widget.Button
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.utils.AndroidUtil
import com.xyz.base.utils.L
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.contract.ILogin
import com.xyz.module.support.widget.XyzDialog
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

abstract class BaseLoginActivity<PRESENTER: ILogin.IPresenter>(layoutId: Int) : BaseActivity<PRESENTER>(layoutId), ILogin.IView {

    // Run on the next resume once set, for pages that could not be opened while the activity was not on top
    private var pendingAction: (() -> Unit)? = null

    override fun openAuthPage(url: String?) {
        // Built as a lambda so the same call can run now or be kept for onResume.
        val open = { IAuth.IView.navigate(this, url) }
        // After 2000 ms the activity is checked again. If another activity covers it, the opener
        // waits in pendingAction and replaces any opener parked earlier by this method or
        // openBannedPage, because only one is kept.
        window.decorView.postDelayed(
            {
                if (AndroidUtil.isActivityTop(this)) {
                    open()
                } else {
                    pendingAction = open
                }
            }, 2000
        )
    }

    override fun openBannedPage() {
        val open = {
            Intent(this, BannedActivity::class.java).let {
                startActivity(it)
            }
        }
        // Same two-second, run-or-park logic as openAuthPage, sharing the single pendingAction
        // slot, so whichever of the two parks last is the one that runs.
        window.decorView.postDelayed(
            {
                if (AndroidUtil.isActivityTop(this)) {
                    open()
                } else {
                    pendingAction = open
                }
            }, 2000
        )
    }

    /**
     * Final, so subclasses keep this order: double-back exit, then presenter.login(), then the
     * permission check, whose full grant ends in presenter.onSubmit().
     */
    final override fun initView() {
        setDoubleBackToExit(true)
        presenter.login()
        checkAndLogin()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the permission request chain so its result handler cannot show dialogs or call the
        // presenter after the activity is destroyed.
        disposables.dispose()
    }

    /**
     * Holds one disposable per checkAndLogin call, including each retry from the rationale dialog;
     * all are disposed together in onDestroy.
     */
    private val disposables = CompositeDisposable()

    private fun checkAndLogin() {
        // GET_PERMISSIONS is the flag that makes requestedPermissions carry the manifest's
        // declared permission names.
        val result = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        val disposable = Flowable.fromIterable(result.requestedPermissions.asList())
            .filter {
                // A permission the package manager cannot describe makes this lookup throw; it
                // becomes null here and is dropped by the filter instead of ending the stream.
                val permissionInfo: PermissionInfo? = try {
                    packageManager.getPermissionInfo(it, PackageManager.GET_META_DATA)
                } catch (e: Throwable) {
                    null
                }
                L.debug("$it   permissionInfo?.protectionLevel is ${permissionInfo?.protectionLevel} ")
                // Keeps only dangerous or specially flagged permissions, so normal install-time
                // permissions are never requested at runtime.
                permissionInfo != null && (isDangerousLevel(permissionInfo) || isSpecialLevel(permissionInfo))
            }.toList()
            .toFlowable().compose(RxHelper.defaultSchedulers())
            .flatMap {
                val rxPermission = RxPermissions(this)
                rxPermission.requestEach(*it.toTypedArray()).toFlowable(BackpressureStrategy.BUFFER)
            }
            .toList()
            .subscribe({
                // Three tallies over the results: granted, refused with a rationale still allowed,
                // and refused with no rationale. For example, 4 results with 2 granted, 1
                // rationale and 1 neither give 2, 1 and 1; because the rationale branch is tested
                // first, the retry dialog is shown, not the settings one.
                val allGranted = it.count { per: Permission -> per.granted }
                val pendingCount = it.count { per: Permission ->  per.shouldShowRequestPermissionRationale }
                val needRequest = it.count { per: Permission ->  !per.shouldShowRequestPermissionRationale && !per.granted}
                if (allGranted == it.size) {
                    presenter.onSubmit()
                } else {
                    if (pendingCount > 0) {
                        val xyzDialog = XyzDialog.create(this)
                        xyzDialog.addButton(object : XyzDialog.Clickable<Button>() {
                            override fun getLabel(context: Context?): String {
                                return getString(R.string.allow)
                            }

                            override fun onClick(
                                dialog: XyzDialog?,
                                view: View?,
                                clickable: XyzDialog.Clickable<*>?
                            ) {
                                // Retry starts a fresh request chain, whose disposable is added to
                                // disposables alongside the earlier ones.
                                checkAndLogin()
                                dialog?.dismiss()
                            }
                        })
                        xyzDialog.addButton(object : XyzDialog.Clickable<Button>() {
                            override fun getLabel(context: Context?): String {
                                return getString(R.string.close)
                            }

                            override fun onClick(
                                dialog: XyzDialog?,
                                view: View?,
                                clickable: XyzDialog.Clickable<*>?
                            ) {
                                // Refusing finishes the login screen without calling onSubmit.
                                finish()
                                dialog?.dismiss()
                            }
                        })
                        xyzDialog.setMessage(getString(R.string.need_permission))
                        xyzDialog.setTitle(getString(R.string.prompt))
                        xyzDialog.setCancelable(false)
                        xyzDialog.build().show()
                    } else if (needRequest > 0) {
                        val xyzDialog = XyzDialog.create(this)
                        // Walks the user through the settings screen one step per line, with ▼
                        // lines between the buttons to press.
                        xyzDialog.setMessage("${getString(R.string.need_permission)}\n\n${getString(R.string.press)} \"${getString(R.string.setup_permission)}\"\n▼\n${getString(R.string.press)} \"${getString(R.string.permissions)}\"\n▼\n${getString(R.string.allow_all_permissions)}")
                        xyzDialog.setTitle(getString(R.string.permission_prompt))
                        xyzDialog.setCancelable(true)
                        xyzDialog.addButton(object: XyzDialog.Clickable<Button>() {
                            override fun getLabel(context: Context): String {
                                return context.getString(R.string.setup_permission)
                            }

                            override fun onClick(dialog: XyzDialog, view: View, clickable: XyzDialog.Clickable<*>) {
                                // Opens the app's settings page and finishes this activity, so the
                                // grant is not re-checked here after the user comes back from
                                // settings.
                                AndroidUtil.openAppSettings(this@BaseLoginActivity)
                                dialog.dismiss()
                                finish()
                            }
                        })
                        xyzDialog.addButton(object : XyzDialog.Clickable<Button>() {
                            override fun getLabel(context: Context?): String {
                                return getString(R.string.close)
                            }

                            override fun onClick(
                                dialog: XyzDialog?,
                                view: View?,
                                clickable: XyzDialog.Clickable<*>?
                            ) {
                                finish()
                                dialog?.dismiss()
                            }
                        })
                        // This later call overrides the earlier setCancelable(true), so the dialog
                        // is built as not cancelable.
                        xyzDialog.setCancelable(false)
                        xyzDialog.build().show()
                    }
                }
            }, {
                // Errors are only printed; no dialog appears and onSubmit is not called.
                it.printStackTrace()
            })

        disposables.add(disposable)
    }

    @SuppressLint("InlinedApi")
    private fun isDangerousLevel(permInfo: PermissionInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the base protection is read directly; before that it is taken from the
            // protectionLevel bits under PROTECTION_MASK_BASE.
            permInfo.protection == PermissionInfo.PROTECTION_DANGEROUS
        } else {
            permInfo.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE == PermissionInfo.PROTECTION_DANGEROUS
        }

    // 0x2000: runtime-only protection flag
    @SuppressLint("InlinedApi")
    private fun isSpecialLevel(permInfo: PermissionInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and up this tests a bit in protectionFlags; on older versions it falls
            // back to the same dangerous test as isDangerousLevel.
            permInfo.protectionFlags and 0x2000 != 0
        } else {
            permInfo.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE == PermissionInfo.PROTECTION_DANGEROUS
        }

    override fun onResume() {
        super.onResume()
        // Cleared before invoking, so it runs on the next resume only.
        val action = pendingAction
        pendingAction = null
        action?.invoke()
    }
}
