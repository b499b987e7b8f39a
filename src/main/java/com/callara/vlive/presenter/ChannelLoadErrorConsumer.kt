/*
 * Turns a channel-loading failure into a user message plus an error screen whose action depends on
 * the kind of failure. A CompositeException is reduced to its first inner exception. If that is a
 * BadResponseException, it is dispatched by its return code; anything else is wrapped and handled
 * again as a single failure. Single failures are sorted by their cause.
 */
package com.callara.vlive.presenter

import com.callara.vlive.lib.R
import com.xyz.base.service.svc.BadResponseException

import io.reactivex.exceptions.CompositeException
import io.reactivex.functions.Consumer

import java.io.IOException

class ChannelLoadErrorConsumer(private val presenter: LivePlayerPresenter) : Consumer<Throwable> {
    @Suppress("SpellCheckingInspection")
    override fun accept(t: Throwable) {
        t.printStackTrace()
        presenter.view.showLoading(false)
        if (t is CompositeException) {
            val first = t.exceptions.first()
            // Any exception thrown while these messages are shown is captured by runCatching and
            // dropped.
            runCatching {
                // If the first exception is not a BadResponseException, it is handled like a
                // single failure whose cause is that exception.
                val e = first as? BadResponseException
                    ?: return@runCatching accept(Exception(first.message, first))
                // A device-not-authorized code suggests authorization and seeks to 0 when the user
                // acts on it. An expired-token code suggests logging in again and only dismisses
                // the error. Any other code shows its own message and leaves through
                // onBackPressed.
                when (e.retCode) {
                    "E100021" -> {
                        presenter.view.showFormattedMessage("加载频道失败, 设备需要授权(%s)", e.message)
                        val format = String.format(
                            "%s, %s",
                            presenter.context.getString(R.string.fail_reason_device_not_auth),
                            presenter.context.getString(R.string.fail_opt_do_auth)
                        )
                        presenter.view.showError(Error(format)) {
                            presenter.view.seekTo(0)
                        }
                    }
                    "E100401" -> {
                        presenter.view.showMessage("加载频道失败, 登录token过期")
                        val format = String.format(
                            "%s, %s",
                            presenter.context.getString(R.string.fail_reason_login_has_expired),
                            presenter.context.getString(R.string.fail_opt_re_login)
                        )
                        presenter.view.showError(Error(format)) {
                            presenter.view.dismissError()
                        }
                    }
                    else -> {
                        presenter.view.showFormattedMessage("加载频道失败, 发生错误: %s", e.message)
                        presenter.view.showError(Error(e.message)) {
                            presenter.onBackPressed()
                        }
                    }
                }
            }
        } else {
            presenter.view.showFormattedMessage("加载频道失败, 发生异常(%s)", t.message)
            // Only an IOException cause gets the network-failure text; a null cause and any other
            // cause both get the app-error text with a retry hint. For example, an IOException
            // that arrives as the first inner exception of a composite is wrapped above as the
            // cause, so it reaches the network branch here. A bare IOException passed in directly
            // has a null cause and gets the app-error text.
            val message = when (t.cause) {
                null -> String.format(
                    "%s, %s", presenter.context.getString(R.string.fail_reason_app_err),
                    presenter.context.getString(R.string.fail_opt_retry)
                )
                is IOException -> String.format(
                    "%s, %s",
                    presenter.context.getString(R.string.fail_reason_network_connection_fail),
                    presenter.context.getString(R.string.fail_opt_retry)
                )
                else -> String.format(
                    "%s, %s", presenter.context.getString(R.string.fail_reason_app_err),
                    presenter.context.getString(R.string.fail_opt_retry)
                )
            }
            // Whatever the cause, the error screen's action goes back through the presenter.
            presenter.view.showError(Error(message)) {
                presenter.onBackPressed()
            }
        }
    }
}
