/*
 * Speech out, on TextToSpeech in Korean. Each say replaces what was being said; text said before
 * the engine is ready waits and is spoken once it is.
 */
package com.garritec.kit

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Speaks to the wearer. */
class Voice(a: Context) : TextToSpeech.OnInitListener {
    private var ready = false
    private var wait: String? = null
    private val tts = TextToSpeech(a, this)

    override fun onInit(st: Int) {
        ready = st == TextToSpeech.SUCCESS
        if (ready) { tts.language = Locale.KOREAN; wait?.let { say(it) } }
        wait = null
    }

    /** Speaks [text] at once, in place of what was being said. */
    fun say(text: String) {
        if (ready) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "act") else wait = text
    }

    fun hush() { wait = null; if (ready) tts.stop() }

    fun shut() { tts.shutdown() }
}
