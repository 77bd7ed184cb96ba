/*
 * What the app does, run through MainActivity: the kit's real classes on Robolectric, with the
 * stand-ins of stubs/ for the model, the HUD connector and the camera.
 */
package com.garritec.act

import android.speech.RecognizerIntent
import android.view.KeyEvent
import com.garritec.act.MainActivity.Stage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.Hud
import stubs.Model
import stubs.ShotCamera
import java.util.Base64

/**
 * Each test builds its own Host, which grants permissions, starts Model, registers Hud and sets up
 * MainActivity before the test acts as the wearer; ShotCamera serves the camera for every test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShotCamera::class])
class FlowTest {
    /**
     * Set at the start of each test; lens() and card() read it, so they work only after a Host
     * exists.
     */
    private lateinit var h: Host
    /**
     * Joins the texts with line breaks so that contains() can match anywhere on the lens and a
     * failed assertion prints the whole screen.
     */
    private fun lens() = h.lens().joinToString("\n")
    /**
     * One tap starts the photo and the listening, the final result delivers said, and the flow
     * must stop on a card.
     */
    private fun card(said: String) { h.tap(); h.say(said); assertEquals(Stage.CARD, h.a.stage) }
    /**
     * A history row made 300,000 ms earlier, which the idle screen shows with the age "5분".
     */
    private val row = "${System.currentTimeMillis() - 300_000}\t1\t휴대폰: x\t{\"do\":\"map\",\"place\":\"강남역\"}"

    /**
     * Hud.done keeps what the connector received across Hosts, so it is cleared after each test
     * for single() and isEmpty() to count this test only.
     */
    @After fun done() { Hud.done.clear() }

    @Test fun idleShowsPairingAndHistory() {
        h = Host(phone = "none", past = row)
        assertTrue(lens(), lens().contains("HUD 커넥터 없음") && lens().contains("QR 을 휴대폰 앱으로 찍어 짝지어 주세요"))
        assertTrue(lens().contains("✓ 길 찾기 · 강남역 5분"))
        // pass(5) runs five seconds of main-looper time, so the lens redraws after the link
        // changes.
        h.link("waiting"); h.pass(5)
        assertTrue(lens().contains("휴대폰 기다리는 중") && lens().contains("길게: 말없이 고르기"))
        h.link("linked"); h.pass(5)
        assertTrue(lens().contains("휴대폰 ✓"))
    }

    @Test fun tapShootsHearsDecidesAndSpeaks() {
        // end = false delivers only the partial result, all words but the last, so the card text
        // comes later.
        h = Host(); h.tap(); h.say("타이머 5분 라면", end = false)
        assertTrue(lens().contains("타이머 5분"))
        h.say("타이머 5분 라면")
        assertTrue(lens().contains("5:00") && lens().contains("라면"))
        assertEquals("타이머. 5:00. 라면. 끄덕이면 합니다.", h.spoken().last())
        val jpeg = ShotCamera::class.java.getResourceAsStream("/shot.jpg")!!.readBytes()
        // Model.last is the request body as org.json writes it, which escapes each "/" as "\/", so
        // the expected data URL is escaped the same way.
        assertTrue(Model.last.contains("data:image\\/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg).replace("/", "\\/")))
        val heard = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent
        assertEquals("ko-KR", heard.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    @Test fun nodSendsShowsDoneAndKeepsHistory() {
        h = Host(); card("일정 2026-12-24T19:00 송년회")
        // At lin 4, above Nod.MOVE (2.5), the watcher restarts on every sample, so the dip is
        // never read as a nod.
        h.head(nod = true, lin = 4f)
        assertEquals(Stage.CARD, h.a.stage)
        // The pitch dips to -20°, past DIP (12°), and returns to 0°, within BACK (5°), so the sign
        // is YES.
        h.head(nod = true)
        assertEquals(Stage.DONE, h.a.stage)
        assertTrue(Hud.done.single().contains("\"title\":\"송년회\""))
        assertTrue(lens().contains("휴대폰: 일정에 넣었습니다"))
        assertEquals("휴대폰: 일정에 넣었습니다", h.spoken().last())
        h.pass(6)
        assertEquals(Stage.IDLE, h.a.stage)
        assertTrue(lens().contains("✓ 일정 · 송년회"))
    }

    @Test fun shakeOrSwipeBackDrops() {
        h = Host(); card("길 강남역")
        // The yaw goes 175°, 185°, 193° (read as -167°), then down to 157°; across ±180° that is
        // +18° and -18°, both past SWING, so the sign is NO.
        h.head(nod = false)
        assertEquals(Stage.IDLE, h.a.stage)
        card("길 강남역"); h.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(Stage.IDLE, h.a.stage)
        assertTrue(Hud.done.isEmpty())
    }

    @Test fun tapOnCardCorrectsByVoice() {
        h = Host(); card("일정 2026-12-24T19:00 송년회")
        h.tap(); h.say("송년회 말고 신년회")
        assertTrue(lens().contains("신년회"))
        // An empty final result leaves the card as it was.
        h.tap(); h.say("")
        assertEquals(Stage.CARD, h.a.stage); assertTrue(lens().contains("신년회"))
        h.tap(); h.say("2026-12-24 말고 내일")
        assertTrue(lens().contains("12/24 (목)") && lens().contains("날짜를 읽지 못했습니다"))
    }

    @Test fun tapWhileListeningDecidesAtOnce() {
        // The second tap decides from the partial text heard so far.
        h = Host(); h.tap(); h.say("길 강남역 가자", end = false); h.tap()
        assertEquals(Stage.CARD, h.a.stage); assertTrue(lens().contains("강남역"))
    }

    @Test fun noMicPicksFromPhotoAlone() {
        h = Host(deny = setOf("mic")); h.tap()
        assertTrue(Model.last.contains("말은 없었다") && Model.last.contains("base64,"))
        assertTrue(lens().contains("사진만으로는 할 일을 정하지 못했습니다"))
    }

    @Test fun backCancelsButNotWhileSending() {
        h = Host(); h.tap(); h.say("길 강남역", end = false)
        // wait = false leaves the ask under way when back arrives; the sleep gives a late answer
        // time to come, and the stage must stay IDLE.
        h.key(KeyEvent.KEYCODE_DPAD_CENTER, wait = false); h.key(KeyEvent.KEYCODE_BACK)
        Thread.sleep(500); h.settle()
        assertEquals(Stage.IDLE, h.a.stage); assertFalse(h.a.isFinishing)
        card("길 강남역")
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT, wait = false); h.key(KeyEvent.KEYCODE_BACK, wait = false)
        assertEquals(Stage.SEND, h.a.stage)
        // During SEND the back press changes nothing; two presses after it are needed before one
        // falls through and finishes the activity.
        h.settle(); h.key(KeyEvent.KEYCODE_BACK); h.key(KeyEvent.KEYCODE_BACK)
        assertTrue(h.a.isFinishing)
    }

    @Test fun holdOpensQuickMenu() {
        // long = true sends a repeat with FLAG_LONG_PRESS, which reaches onKeyLongPress and
        // hold().
        h = Host(past = row); h.key(KeyEvent.KEYCODE_DPAD_CENTER, long = true)
        assertTrue(h.a.busy && lens().contains("▶ 보고: 일정에 넣어줘"))
        h.head(nod = false)
        assertFalse(h.a.busy)
        // Next moves the highlight to the second row; the nod picks it, and the model is asked
        // with that row's words and the photo, with no recognizer started.
        h.key(KeyEvent.KEYCODE_DPAD_CENTER, long = true); h.key(KeyEvent.KEYCODE_DPAD_RIGHT); h.head(nod = true)
        assertTrue(Model.last.contains("한 말: \\\"연락처에 넣어줘\\\"") && Model.last.contains("base64,"))
        assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Prev from the first row wraps to the last: (0 + size - 1) % size.
        h.key(KeyEvent.KEYCODE_DPAD_CENTER, long = true); h.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(lens().contains("▶ 지난 일 지우기"))
        h.tap(); h.key(KeyEvent.KEYCODE_BACK)
        assertFalse(lens().contains("강남역")); assertTrue(lens().contains("포스터"))
    }

    @Test fun cameraFailuresShow() {
        h = Host(deny = setOf("camera"))
        assertTrue(lens().contains("카메라 권한이 없으면 볼 수 없습니다"))
        h.tap()
        assertTrue(lens().contains("카메라가 아직 준비되지 않았습니다"))
    }

    @Test fun modelFailuresShow() {
        h = Host(); h.tap(); h.say("안녕")
        assertTrue(lens().contains("무엇을 할지 말에서 찾지 못했습니다"))
        h.tap(); h.say("타이머 라면")
        assertTrue(lens().contains("얼마 동안인지 읽지 못했습니다"))
        // With Model stopped, the next post cannot connect.
        Model.stop()  // the next Host starts it again
        h.tap(); h.say("길 강남역")
        assertTrue(lens().contains("모델에 연결하지 못했습니다"))
    }

    @Test fun failedSendIsKeptAndTapResends() {
        h = Host(phone = "waiting"); card("전화 010-2222-3333"); h.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(Stage.FAIL, h.a.stage); assertTrue(lens().contains("휴대폰이 이어져 있지 않습니다"))
        // The failed send is still kept in history, marked not ok.
        assertTrue(Wish.read(h.a.getSharedPreferences("act", 0).getString("past", null)).single().let { !it.ok })
        h.link("linked"); h.tap()
        assertEquals(Stage.DONE, h.a.stage); assertTrue(Hud.done.single().contains("010-2222-3333"))
    }
}
