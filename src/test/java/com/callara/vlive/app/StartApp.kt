package com.callara.vlive.app

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.provider.Settings
import com.xyz.base.app.AppInitialContentProvider
import com.xyz.base.service.ServiceInitialContentProvider
import com.xyz.module.auth.AuthInitialContentProvider
import com.xyz.module.support.upgrade.UpgradeService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

/**
 * Starts [app] as Android does, which Robolectric leaves out: the manifest's content providers
 * first (highest initOrder first), then the application, on the test's context.
 */
fun startApp(app: App = App()): App {
    val context = RuntimeEnvironment.getApplication()
    // a device has an id, Robolectric's has none; and Robolectric runs no service, so binding
    // one would hand back no binder
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    // the speech probe asks this machine (no server there: the voice module takes iFlyTek)
    ShadowSystemProperties.override("persist.sys.google_probe_url", "http://127.0.0.1:9/generate_204")
    shadowOf(context).declareComponentUnbindable(ComponentName(context, UpgradeService::class.java))
    Robolectric.setupContentProvider(AppInitialContentProvider::class.java)
    Robolectric.setupContentProvider(ServiceInitialContentProvider::class.java)
    Robolectric.setupContentProvider(AuthInitialContentProvider::class.java)
    ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
        .apply { isAccessible = true }
        .invoke(app, context)
    app.onCreate()
    return app
}
