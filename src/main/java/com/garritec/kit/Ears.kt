/*
 * Speech in, on android.speech.SpeechRecognizer: one listening at a time, with partial results.
 * Partial text goes to hearing, the final text to heard, an error to failed; after heard, failed
 * or stop() nothing more of that listening is delivered.
 */
package com.garritec.kit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/** Listens once for what the wearer says. */
class Ears(private val a: Context) {
    /** What one listening hands over. */
    interface To {
        fun hearing(line: String)
        fun heard(line: String)
        fun failed(reason: String)
    }

    private var sr: SpeechRecognizer? = null

    /** Whether the device has a recognizer. */
    val available get() = SpeechRecognizer.isRecognitionAvailable(a)

    /** Listens once in [lang] (e.g. "ko-KR"). */
    fun once(lang: String, to: To) {
        stop()
        val r = SpeechRecognizer.createSpeechRecognizer(a)
        sr = r
        fun first(b: Bundle?) = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        r.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(b: Bundle?) { if (sr === r) to.hearing(first(b)) }
            override fun onResults(b: Bundle?) { if (sr === r) { stop(); to.heard(first(b)) } }
            override fun onError(e: Int) { if (sr === r) { stop(); to.failed(why(e)) } }
            override fun onReadyForSpeech(b: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(db: Float) {}
            override fun onBufferReceived(buf: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(type: Int, b: Bundle?) {}
        })
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
    }

    /** Ends the listening; nothing more of it is delivered. */
    fun stop() { sr?.destroy(); sr = null }

    private fun why(e: Int) = when (e) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "말을 듣지 못했습니다"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "받아 적기에 연결하지 못했습니다"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "마이크 권한이 없습니다"
        else -> "받아 적지 못했습니다"
    }
}
