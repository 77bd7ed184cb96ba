/*
 * The host's part for the start (Wear) and the tests: Robolectric plays Android. It grants the
 * permissions, gives SpeechRecognizer a service and TextToSpeech Korean, adds the head sensors,
 * starts the model stand-in, registers the HUD connector stand-in, builds MainActivity, and then
 * acts as the wearer: keys, speech, head motion and time.
 */
package com.garritec.act

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garritec.kit.Phone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.Hud
import stubs.Model
import java.time.Duration
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

class Host(phone: String = "linked", private val deny: Set<String> = emptySet(), past: String? = null) {
    private val app = RuntimeEnvironment.getApplication()
    private val sm = app.getSystemService(SensorManager::class.java)
    private val turn = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private val move = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
    val a: MainActivity
    private var asked: Any? = null

    init {
        shadowOf(app).grantPermissions(*mapOf("camera" to Manifest.permission.CAMERA, "mic" to Manifest.permission.RECORD_AUDIO)
            .filterKeys { it !in deny }.values.toTypedArray())
        val ears = ComponentName("stubs.speech", "stubs.speech.Ears")
        shadowOf(app.packageManager).addServiceIfNotPresent(ears)
        shadowOf(app.packageManager).addIntentFilterForService(ears, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        shadowOf(sm).addSensor(turn); shadowOf(sm).addSensor(move)
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        Model.start(meta.getString("mind.url")!!)
        link(phone)
        past?.let { app.getSharedPreferences("act", 0).edit().putString("past", it).commit() }
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        settle()
    }

    /** "none": no connector; "waiting": one with no phone; "linked". */
    fun link(s: String) {
        ShadowContentResolver.registerProviderInternal(Phone.AUTH, null)
        if (s != "none") Robolectric.setupContentProvider(Hud::class.java, Phone.AUTH)
        Hud.linked = s == "linked"
    }

    /** Runs what is due, waits out Mind and Phone, and answers a permission asked with a no. */
    fun settle() {
        val end = System.currentTimeMillis() + 8000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val r = shadowOf(a).lastRequestedPermission
            if (r != null && r !== asked) {
                asked = r
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                    IntArray(r.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            val busy = a.stage == MainActivity.Stage.THINK || a.stage == MainActivity.Stage.SEND
            if (busy) Thread.sleep(20)
        } while (busy && System.currentTimeMillis() < end)
    }

    /** A key press; [long] holds it, [wait] settles after it. */
    fun key(code: Int, long: Boolean = false, wait: Boolean = true) {
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0))
        if (long) a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
        if (wait) settle()
    }

    fun tap() = key(KeyEvent.KEYCODE_DPAD_CENTER)

    /** The recognizer hears [words]: a partial result, then the final one. */
    fun say(words: String, end: Boolean = true) {
        val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return)
        fun heard(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }
        if (words.isNotEmpty()) { r.triggerOnPartialResults(heard(words.substringBeforeLast(' '))); settle() }
        if (end) { r.triggerOnResults(heard(words)); settle() }
    }

    /** Head samples: pitch dips for a nod, yaw swings for a shake, at linear acceleration [lin]. */
    fun head(nod: Boolean, lin: Float = 0.2f) {
        val path = if (nod) listOf(0f, -6f, -14f, -20f, -12f, -3f, 0f) else listOf(0f, 10f, 18f, 5f, -10f, -18f, 0f)
        for (d in path) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(move, floatArrayOf(lin, 0f, 0f)).build(), move)
            val p = if (nod) pose(175f, d) else pose(175f + d, 0f)  // a shake crosses ±180°
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(turn, p).build(), turn)
        }
        settle()
    }

    /** The rotation vector of glasses worn upright that look at [yaw] (from north) and [pitch] up. */
    private fun pose(yaw: Float, pitch: Float): FloatArray {
        val x = Math.toRadians(90.0 + pitch) / 2; val z = Math.toRadians(-yaw.toDouble()) / 2
        return floatArrayOf((cos(z) * sin(x)).toFloat(), (sin(z) * sin(x)).toFloat(), (sin(z) * cos(x)).toFloat(), (cos(z) * cos(x)).toFloat())
    }

    fun pass(seconds: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); settle() }

    /** Every text that shows on the lens, top to bottom. */
    fun lens(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    /** Everything TextToSpeech was given, in order. */
    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
}
