/*
 * The start: runs MainActivity under Robolectric from a steps file, one step a line (see the
 * README), and prints the lens and what was spoken after each; with -Dshots=DIR it also saves a
 * PNG of the lens per step. Run: mvn -q test -Dtest=Wear -Dwear=steps.txt
 */
package com.garritec.act

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ShotCamera
import java.io.File

/**
 * The camera shadow supplies photos, and native graphics mode makes draw render real pixels for
 * the screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShotCamera::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Wear {
    @Test
    fun run() {
        // Blank lines and lines starting with # are dropped before anything runs.
        val steps = File(System.getProperty("wear") ?: error("-Dwear=steps.txt 를 주세요")).readLines()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        // Leading "deny X" lines become the set handed to Host at creation. They are skipped from
        // the step list at 143.
        val deny = steps.takeWhile { it.startsWith("deny ") }.map { it.substringAfter(' ') }.toSet()
        val h = Host(deny = deny)
        val shots = System.getProperty("shots")?.let { File(it).apply { mkdirs() } }
        // This counts what has already been spoken, so each step prints only new utterances.
        var said = h.spoken().size
        // A synthetic "start" step at index 0 prints the state at launch.
        for ((n, step) in (listOf("start") + steps.drop(deny.size)).withIndex()) {
            // The verb is split from the argument at the first space, and the argument is "" when
            // there is none.
            val (verb, arg) = step.substringBefore(' ') to step.substringAfter(' ', "")
            when (verb) {
                "start" -> {}
                "tap" -> h.tap()
                "hold" -> h.key(KeyEvent.KEYCODE_DPAD_CENTER, long = true)
                "next" -> h.key(KeyEvent.KEYCODE_DPAD_RIGHT)
                "prev" -> h.key(KeyEvent.KEYCODE_DPAD_LEFT)
                "back" -> h.key(KeyEvent.KEYCODE_BACK)
                "say" -> h.say(arg)
                "nod" -> h.head(nod = true)
                "shake" -> h.head(nod = false)
                "wait" -> h.pass(arg.toLong())
                "phone" -> { h.link(arg); h.pass(5) }
                else -> error("모르는 단계: $step")
            }
            // Each step prints its stage, and notes when the activity is finishing.
            println("── $n. $step  [${h.a.stage}${if (h.a.isFinishing) ", 앱 닫힘" else ""}]")
            // Lens lines are indented, including the pieces after embedded newlines.
            h.lens().forEach { println("   " + it.replace("\n", "\n   ")) }
            h.spoken().drop(said).forEach { println("   🔊 $it") }
            said = h.spoken().size
            // Screenshot files are named by the two-digit step index, so they sort in step order.
            shots?.let { shot(h.a.window.decorView, File(it, "%02d.png".format(n))) }
        }
    }

    /**
     * The decor view is forced to exactly 640×400, laid out, drawn into an ARGB bitmap and written
     * as PNG, where the quality value of 100 has no effect.
     */
    private fun shot(v: View, f: File) {
        v.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 640, 400)
        val b = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
