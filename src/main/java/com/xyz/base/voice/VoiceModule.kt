/*
 * Picks and builds the speech recognizer the app uses, and holds the shared Context, language and
 * audio path for it. init() stores the Context and stops if the voice_search_able resource is
 * false. Otherwise it checks asynchronously, through RxHelper.defaultSchedulers(), whether Google
 * can be reached. From that result and the platform's recognition support it sets recognizerType,
 * and createContext() then wraps the matching strategy in a RecognizerContext. recognizerContext
 * stays null until that asynchronous result arrives, and stays null for good when voice search is
 * off, so callers must handle null.
 */
package com.xyz.base.voice

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import android.speech.SpeechRecognizer
import com.iflytek.cloud.InitListener
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.utils.L
import com.xyz.base.utils.NetworkUtils
import com.xyz.base.voice.business.strategy.GoogleRecognizerStrategy
import com.xyz.base.voice.business.strategy.IFlyTekRecognizerStrategy
import com.xyz.base.voice.business.strategy.OursGoogleRecognizerStrategy
import com.xyz.base.voice.business.strategy.RecognizerContext
import com.xyz.base.voice.business.strategy.RecognizerStrategy
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.io.File
import java.util.Locale

/**
 * The singleton keeps the Context passed to init() in a static field for its whole lifetime; the
 * annotation silences the lint warning about that.
 */
@SuppressLint("StaticFieldLeak")
object VoiceModule {
    /**
     * Set only by init(); the !! dereferences below throw if init() has not run yet.
     */
    private var context: Context? = null

    /**
     * The setter is private, so only createContext() replaces it.
     */
    var recognizerContext: RecognizerContext? = null
        private set

    /**
     * 是否使用GCp语音
     */
    var useGcpStt: Boolean = false

    /**
     * Holds this default until init()'s connectivity check overwrites it; createContext() reads it
     * to choose the strategy.
     */
    var recognizerType: RecognizerStrategy.RecognizerType =
        RecognizerStrategy.RecognizerType.IFLYTEK


    private var language: String? = null

    /**
     * Kept for the recognizer context, which init() may create only later; an existing context
     * is set by its caller.
     */
    fun setLanguage(value: String){
        language = value
    }

    /**
     * 录音超时时长
     */
    val timeout: Long = 10

    private fun createContext(){
        L.i("createContextByType")

        val strategy =  when(recognizerType){
            RecognizerStrategy.RecognizerType.IFLYTEK -> IFlyTekRecognizerStrategy()

            RecognizerStrategy.RecognizerType.GOOGLE -> GoogleRecognizerStrategy()

            RecognizerStrategy.RecognizerType.OURSGOOGLE -> OursGoogleRecognizerStrategy()
        }

        // A new context is built on each call, so the previous recognizerContext is replaced.
        recognizerContext = RecognizerContext(strategy)
        L.i("recognizerContext init")
        recognizerContext?.init(context!!)
        // Applied after recognizerContext.init(), so a value given earlier to setLanguage()
        // overrides whatever default that init set.
        language?.let { recognizerContext?.language = it }
    }

    fun getAudioFilePath(): String{
        // Before init() context is null, and a File with a null parent resolves "Audio" as a
        // relative path.
        val dir = File(context?.externalCacheDir, "Audio")
        if (!dir.exists()){
            dir.mkdirs()
        }

        return File(dir, "ideal.wav").absolutePath.also {
            L.i(it)
        }
    }

    fun getAlternativeLanguageCodes(): Array<String>{
        return context!!.resources.getStringArray(R.array.voice_alternative_language_codes)
    }

    /**
     * 是否能使用语音
     */
    fun isVoiceSearchAble(): Boolean{
        return context!!.resources.getBoolean(R.bool.voice_search_able)
    }

    @SuppressLint("CheckResult")
    fun init(context: Context){
        this.context = context

        L.i("voiceSearchAble ${isVoiceSearchAble()}")
        if(!isVoiceSearchAble()) return

        // Only provisional: the subscriber below replaces it with the Google reachability result.
        useGcpStt = context.resources.getBoolean(R.bool.voice_use_gcp_stt)

        L.i("voiceUseGcpstt $useGcpStt")

        Flowable.create<Boolean>({
            it.onNext(NetworkUtils.canConnectGoogle())
        }, BackpressureStrategy.BUFFER)
            .compose(RxHelper.defaultSchedulers())
            .subscribe({
                L.i("NetworkUtils.canConnectGoogle() is ${it}")
                useGcpStt = it

                // Example: Google reachable but isRecognitionAvailable false gives OURSGOOGLE;
                // Google unreachable gives IFLYTEK whatever the platform supports.
                recognizerType = when {
                    !it -> RecognizerStrategy.RecognizerType.IFLYTEK

                    //能链接上google
                    SpeechRecognizer.isRecognitionAvailable(context) -> RecognizerStrategy.RecognizerType.GOOGLE

                    else -> RecognizerStrategy.RecognizerType.OURSGOOGLE
                }

                createContext()

            }, {
                it.printStackTrace()
                // If the check fails, iFlyTek is used so that a context is still created.
                recognizerType = RecognizerStrategy.RecognizerType.IFLYTEK
                createContext()

            }, {

            })
    }


    init {
        val audioFile = Environment.getExternalStorageDirectory().toString() + "/msc/iat.wav"
        val language = Locale.SIMPLIFIED_CHINESE.toString()
        val accent = Locale.SIMPLIFIED_CHINESE.toString()

        val initListener = InitListener { code -> L.i("SpeechRecognizer init() code = $code") }


    }
}
