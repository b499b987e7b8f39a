/*
 * Runs VoiceModule under Robolectric and checks which recognizer init picks and how each one
 * passes results on. A MockWebServer acts as the reachability probe named in a system property,
 * and it answers 204 or 404 according to the reachable flag. In these tests, an unreachable probe
 * gives IFLYTEK, a reachable one gives OURSGOOGLE, and a reachable one plus an installed
 * RecognitionService gives GOOGLE. Texts reach listeners registered through
 * RecognizerListenerHelper and errors show as toasts. The cloud tests feed a shadow AudioRecord
 * and use a BackendServer speech endpoint, waiting by idling the main looper in a loop.
 */
package com.xyz.base.voice

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.TextView
import android.provider.Settings
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.ServiceLayerTest
import com.xyz.base.voice.util.FileUtils
import com.xyz.base.voice.util.WavUtil
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowAudioRecord
import stub.backend.BackendServer
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import com.xyz.base.voice.business.strategy.RecognizerContext
import com.xyz.base.voice.business.strategy.RecognizerStrategy.RecognizerType
import com.xyz.base.voice.listener.RecognizerListener
import com.xyz.base.voice.listener.RecognizerListenerHelper
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSystemProperties
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.iflytek.cloud.SpeechRecognizer as IFlyTekRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceModuleTest {

    /** The reachability probe's address (a setting) on this machine: 204 when reachable, else 404. */
    private val probe = MockWebServer().apply {
        // The dispatcher reads reachable on every request, so changing it between init calls
        // changes the next probe's answer.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(if (reachable) 204 else 404)
        }
        start()
    }
    /**
     * Declared after probe, but it is read only when a request arrives, by which time it has been
     * initialized.
     */
    private var reachable = false

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The outcome reports carry the device id, as a device has one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // The dispatcher sets only the status code, whatever the path.
        ShadowSystemProperties.override("persist.sys.google_probe_url", probe.url("/generate_204").toString())
    }

    @After
    fun tearDown() {
        // The test sets this property to choose the text the IFlyTek recognizer returns; clearing
        // it keeps that text out of the next test.
        System.clearProperty(IFlyTekRecognizer.TEXT_PROPERTY)
        // JUnit creates a new instance for each test, so each test shuts down its own probe
        // server.
        probe.shutdown()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The latest toast's view is cast to TextView, so a toast with any other view would throw
     * here.
     */
    private fun toastText() = (ShadowToast.getLatestToast().view as TextView).text.toString()

    /** VoiceModule.init probes on an io thread and builds the context on the main thread. */
    private fun initVoice(): RecognizerContext {
        // The old context is kept so the loop can tell when init has replaced it; only a new
        // object ends the wait.
        val before = VoiceModule.recognizerContext
        VoiceModule.init(app)
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 s, idling the main looper every 10 ms so the main-thread part of init
        // can run.
        while (VoiceModule.recognizerContext === before && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        assertNotSame(before, VoiceModule.recognizerContext)
        return VoiceModule.recognizerContext!!
    }

    private fun installDeviceRecognizer() {
        // The names are arbitrary; what matters is a service with a
        // RecognitionService.SERVICE_INTERFACE filter.
        val component = ComponentName("com.example.speech", "com.example.speech.RecognizerService")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    @Test
    fun initPicksTheRecognizerTheNetworkAndDeviceAllowWithTheChosenLanguage() {
        VoiceModule.setLanguage("cantonese")

        reachable = false
        val iflytek = initVoice()
        assertEquals(RecognizerType.IFLYTEK, iflytek.type)
        // The same language choice, cantonese, becomes zh_CN for IFLYTEK and yue-Hant-HK for the
        // other recognizers.
        assertEquals("zh_CN", iflytek.language)

        reachable = true
        val cloud = initVoice()
        assertEquals(RecognizerType.OURSGOOGLE, cloud.type)
        assertEquals("yue-Hant-HK", cloud.language)

        // The probe is still reachable, and adding the device service turns the choice to GOOGLE.
        installDeviceRecognizer()
        val device = initVoice()
        assertEquals(RecognizerType.GOOGLE, device.type)
        device.startRecording()
        // startRecording passes the chosen language to the platform SpeechRecognizer as
        // EXTRA_LANGUAGE.
        val intent = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent
        assertEquals("yue-Hant-HK", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    @Test
    fun iflytekRecognizerHandsItsTextToTheListenerAndItsErrorsToAToast() {
        val context = initVoice()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val texts = mutableListOf<String>()
        RecognizerListenerHelper.registerListener(context.type, activity) { texts += it }

        System.setProperty(IFlyTekRecognizer.TEXT_PROPERTY, "cctv")
        context.startRecording()
        idle()
        assertEquals(listOf("cctv"), texts)

        System.clearProperty(IFlyTekRecognizer.TEXT_PROPERTY)
        context.startRecording()
        idle()
        // Without the property, the recognizer reports ERROR_NO_MATCH, which is shown as the toast
        // error followed by the code, and texts does not change.
        assertEquals("error ${IFlyTekRecognizer.ERROR_NO_MATCH}", toastText())
        assertEquals(listOf("cctv"), texts)

        // Once unregistered, nothing is handed on any more.
        RecognizerListenerHelper.unregisterListener(context.type)
        // Text is available again, but after unregisterListener the list stays at cctv only.
        System.setProperty(IFlyTekRecognizer.TEXT_PROPERTY, "bbc")
        context.startRecording()
        idle()
        assertEquals(listOf("cctv"), texts)
    }

    @Test
    fun deviceRecognizerHandsItsTextAndShowsItsErrorsAsTexts() {
        reachable = true
        installDeviceRecognizer()
        val context = initVoice()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val texts = mutableListOf<String>()
        RecognizerListenerHelper.registerListener(context.type, activity) { texts += it }

        context.startRecording()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The shadow calls listener methods only when triggered; ready for speech is reported
        // before the results.
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("cctv 5", "cctv"))
        })
        idle()
        // Of the two results, only the first, cctv 5, is handed on.
        assertEquals(listOf("cctv 5"), texts)

        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        // Each error code is shown with its own string resource after the prefix error.
        assertEquals("error " + app.getString(R.string.error_voice_no_match), toastText())
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
        idle()
        assertEquals("error " + app.getString(R.string.error_voice_network_timeout), toastText())
        recognizer.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        idle()
        assertEquals("error " + app.getString(R.string.error_voice_insufficient_permissions), toastText())
        // A busy recognizer shows no toast.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        idle()
        // Three toasts for four errors: ERROR_RECOGNIZER_BUSY added none.
        assertEquals(3, ShadowToast.shownToastCount())
        // An empty answer hands nothing on.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf())
        })
        assertEquals(listOf("cctv 5"), texts)
    }

    /** Main-thread work until [done], for at most 10 s. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        // Stops as soon as done() is true or time runs out; callers assert afterwards, so a
        // timeout shows up as a failed assertion.
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
    }

    /** The cloud recognizer with the backend stand-in's speech endpoint and a microphone that hears a tone, then silence. */
    private fun withCloudRecognizer(test: (RecognizerContext) -> Unit) {
        val server = BackendServer.start(File("stubs/backend"), 0)
        // pointAt sets every service's base URL to this server and makes UrlManager read them
        // again.
        ServiceLayerTest.pointAt("http://127.0.0.1:${server.port}/")
        // The service layer without its native codec (the speech service sends plain JSON; the codec
        // may load in one class loader of the test JVM only, the other tests' one).
        ServiceProvider.initialize(app)
        // Two seconds of a tone, then silence: three quiet volume readings end the recording. As from a
        // microphone, a blocking read returns once its audio has come (16 samples a millisecond).
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) {
                    // Samples 0 to 31999 are a 440 Hz sine of amplitude 3000 at 16000 samples per
                    // second, 2 s in all, and after that every sample is 0; t keeps counting
                    // across reads.
                    audioData[offsetInShorts + i] = if (t < 32000) (3000 * sin(2 * PI * 440 * t / 16000)).toInt().toShort() else 0
                    t++
                }
                // A blocking read of 1600 samples sleeps 100 ms, so audio arrives at real-time
                // speed.
                if (isBlocking) Thread.sleep(sizeInShorts / 16L)
                return sizeInShorts
            }
        })
        try {
            reachable = true
            val context = initVoice()
            assertEquals(RecognizerType.OURSGOOGLE, context.type)
            test(context)
        } finally {
            // Runs even when the test fails, so later tests get neither the tone source nor a
            // running server.
            ShadowAudioRecord.clearSource()
            server.stop()
        }
    }

    @Test
    fun cloudRecognizerRecordsUntilSilenceAndPostsTheFlacToTheSpeechEndpoint() = withCloudRecognizer { context ->
        val events = mutableListOf<String>()
        // Each callback appends a tag, so the order of events can be compared as one list.
        context.setOursGoogleListener(object : RecognizerListener {
            override fun onRecordData(data: ShortArray?, size: Int) {}
            override fun onRecordError(code: Int, message: String?) { events += "error $message" }
            override fun onVolumeChanged(volume: Int) {}
            override fun onStopRecording() { events += "stop" }
            override fun onFileSaveFailed(path: String?) { events += "error $path" }
            override fun onFileSaveSuccess(path: String?) { events += "saved" }
            override fun onSpeechRecognized(text: String?, isFinal: Boolean) { events += "recognized $text $isFinal" }
            override fun onStartRecording() { events += "start" }
            override fun onEndOfSpeech() { events += "end" }
            override fun onError(message: String?) { events += "error $message" }
            override fun onError(th: Throwable) { events += "error $th" }
        })
        // The FLAC file sits beside the recorded audio file with its extension changed; deleting
        // it first means the check below sees a file written by this run.
        val flac = FileUtils.changeFileExtension(File(VoiceModule.getAudioFilePath()), "flac")
        flac.delete()

        context.startRecording()
        // Waits for the first recognized or error event, whichever comes first.
        waitFor { events.any { it.startsWith("recognized") || it.startsWith("error") } }
        // The answer of the speech endpoint (the text of stubs/backend/speech.json) comes back as the final result.
        assertEquals(listOf("start", "end", "saved", "stop", "recognized News Two true"), events)
        // A FLAC stream begins with the four bytes fLaC.
        assertEquals("fLaC", String(flac.readBytes().copyOf(4)))
        // Longer than 1.5 s, so it was sent.
        val length = WavUtil.getWavLength(File(VoiceModule.getAudioFilePath()))
        // The recording holds the 2 s tone plus the silence read before the quiet readings stop
        // it, hence 2000 to 3000 ms.
        assertTrue("$length ms", length in 2000..3000)
    }

    @Test
    fun cloudRecognizerShowsItsDialogWhileListeningAndHandsOnTheText() = withCloudRecognizer { context ->
        // the app's own listener, which drives a dialog (main thread only) from the recorder's events
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val texts = mutableListOf<String>()
        RecognizerListenerHelper.registerListener(context.type, activity) { texts += it }

        context.startRecording()
        // The dialog is created on the main thread, so it appears only through the idling in
        // waitFor.
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog?.isShowing == true)
        // While listening, the dialog's text view shows recognizer_begin.
        assertEquals(app.getString(R.string.recognizer_begin), dialog.findViewById<TextView>(R.id.voice_dialog_text).text.toString())
        waitFor { texts.isNotEmpty() }
        assertEquals(listOf("News Two"), texts)
        // The dialog is dismissed once the text has been handed on.
        assertFalse(dialog.isShowing)
    }
}
