/*
 * Checks that VoiceLanguageHelper binds the boot-wizard's language service by action and package
 * and reads its current language. It must also write that language into the stored default, which
 * answers when the service can't be bound. An in-process Stub answers the bind through the shadow
 * application's intent routing, and the bind listener counts connections. After release the
 * connection must be unbound. Declaring the action unbindable then makes a second init connect
 * nothing, while getVoiceLanguage still gives the stored value.
 */
package com.xyz.api.voicelan

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.callara.bootwizard.IVoiceLanguageService
import com.xyz.base.utils.AnyWhere
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceLanguageHelperTest {

    @Test
    fun givesTheBootWizardsLanguageAndKeepsItAsTheDefaultForWhenTheProgramIsAbsent() {
        val app = RuntimeEnvironment.getApplication()
        // The boot-wizard program's service, as this device would have it.
        val service = object : IVoiceLanguageService.Stub() {
            var current = "cantonese"
            override fun getLanguage() = current
            override fun getLanguageName() = "Cantonese"
            override fun setLanguage(str: String?) {
                current = str ?: ""
            }
        }
        val intent = Intent(VoiceLanguageHelper.SERVICE_ACTION).setPackage(VoiceLanguageHelper.SERVICE_PACKAGE)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(VoiceLanguageHelper.SERVICE_PACKAGE, "VoiceLanguageService"), service
        )
        // Seeding a default that differs from the service's language shows whether init overwrites
        // it: "mandarin" must become "cantonese".
        AnyWhere(app, "DefaultVoiceLanguage").value2 = "mandarin"
        var binds = 0
        VoiceLanguageHelper.setOnBindListener { binds++ }

        VoiceLanguageHelper.init(app)
        shadowOf(Looper.getMainLooper()).idle()
        // The listener runs once per successful connection, after the main looper is idled.
        assertEquals(1, binds)
        assertEquals("cantonese", VoiceLanguageHelper.getVoiceLanguage())
        assertEquals("cantonese", AnyWhere(app, "DefaultVoiceLanguage").value2)

        VoiceLanguageHelper.release(app)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // Without the program nothing binds, and the stored default answers.
        shadowOf(app).declareActionUnbindable(VoiceLanguageHelper.SERVICE_ACTION)
        VoiceLanguageHelper.init(app)
        shadowOf(Looper.getMainLooper()).idle()
        // binds stays 1 because the unbindable action never connects, so the listener is not
        // called a second time.
        assertEquals(1, binds)
        assertEquals("cantonese", VoiceLanguageHelper.getVoiceLanguage())
    }
}
