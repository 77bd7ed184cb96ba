/*
 * Runs a capture-and-command flow on the lens: a tap takes a photo, speech recognition collects a
 * spoken request, Mind turns the photo and request into a Deed.One card, and a nod sends the card
 * to the phone while a head shake discards it. The `stage` field is the single state machine. Most
 * callbacks check it before acting, so a late result from an abandoned step changes nothing. The
 * fields jpeg, said, deed, msg and why carry data from step to step. Sends are kept as history
 * under "past" in SharedPreferences, and draw() renders the screen from the stage and these
 * fields.
 */
package com.garritec.act

import android.Manifest
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import com.garritec.kit.Deed
import com.garritec.kit.Ears
import com.garritec.kit.Eye
import com.garritec.kit.Head
import com.garritec.kit.Lens
import com.garritec.kit.LensActivity
import com.garritec.kit.Mind
import com.garritec.kit.Nod
import com.garritec.kit.Phone
import com.garritec.kit.Voice
import java.time.LocalDateTime

/**
 * 보고 시키기: take a photo, say what to do with it, then confirm the card
 * with a nod (or shake it off) and send it to the phone.
 */
class MainActivity : LensActivity() {

    /**
     * A normal run goes IDLE, SHOT, HEAR, THINK, CARD, SEND, DONE. fail() can move any step to
     * FAIL.
     */
    enum class Stage { IDLE, SHOT, HEAR, THINK, CARD, SEND, DONE, FAIL }

    /**
     * Lazy, because getSharedPreferences needs the context that is attached only after
     * construction.
     */
    private val keep: SharedPreferences by lazy { getSharedPreferences("act", MODE_PRIVATE) }
    private lateinit var eye: Eye
    private lateinit var ears: Ears
    private lateinit var mind: Mind
    private lateinit var phone: Phone
    private lateinit var head: Head
    private lateinit var voice: Voice
    /**
     * Null when the ToneGenerator constructor threw; beep() then does nothing.
     */
    private var tone: ToneGenerator? = null

    internal var stage = Stage.IDLE
    internal var camOk = false
    /**
     * Photo from the latest shot. show() clears it, so a re-dictation sends no image.
     */
    private var jpeg: ByteArray? = null
    internal var said = ""
    internal var deed: Deed.One? = null
    internal var msg = ""
    private var why = ""
    private var past: List<Wish.Past> = emptyList()
    /**
     * Replaced with a fresh watcher on every show(), so head motion from before the card does not
     * count as a nod.
     */
    private var nod = Nod.Watch()
    private var fixing = false   // re-dictating the current card
    private var linked: Boolean? = null  // null: no HUD connector
    private var back: Runnable? = null  // scheduled clear after DONE; begin() stops it

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        eye = Eye(this); ears = Ears(this); mind = Mind(this); phone = Phone(this)
        head = Head(this); voice = Voice(this)
        tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull()
        past = Wish.read(keep.getString("past", null))
        linked = phone.linked()
        // Polls the phone link every 5 s but redraws only in IDLE. Other stages pick up the new
        // value on their next draw.
        every(5000) {
            val now = phone.linked()
            if (now != linked) { linked = now; if (stage == Stage.IDLE) redraw() }
        }
        draw()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume because onPause stops the camera and clears camOk.
        need(Manifest.permission.CAMERA) { granted ->
            if (!granted) fail("카메라 권한이 없으면 볼 수 없습니다")
            else eye.start(ready = { camOk = true }, failed = { fail(it) })
        }
        // Head samples are ignored outside CARD and while `busy` is set.
        head.start { hs, lin ->
            if (stage != Stage.CARD || busy) return@start
            when (nod.feed(lin, hs.yaw, hs.pitch)) {
                Nod.Sign.YES -> go()
                Nod.Sign.NO -> drop()
                else -> {}
            }
        }
    }

    override fun onPause() {
        eye.stop(); camOk = false; head.stop(); ears.stop(); mind.cancel()
        // A send already in flight is left to finish. Any other step is abandoned and its photo
        // dropped.
        if (stage != Stage.SEND && stage != Stage.DONE) { stage = Stage.IDLE; jpeg = null }
        super.onPause()
    }

    override fun onDestroy() { phone.cancel(); voice.shut(); tone?.release(); super.onDestroy() }

    // ── plumbing ──

    private fun beep(t: Int) { runCatching { tone?.startTone(t, 140) } }

    /**
     * deed is kept, so a tap in FAIL can resend the same card.
     */
    internal fun fail(reason: String) {
        stage = Stage.FAIL; why = reason; jpeg = null; redraw()
    }

    /** A press: take the photo, then listen (or use the given request). */
    private fun begin(forced: String? = null) {
        // camOk becomes true only through eye.start's ready callback.
        if (!camOk) { fail("카메라가 아직 준비되지 않았습니다. 잠시 뒤 다시"); return }
        // Cancels the pending DONE-to-IDLE reset so it cannot wipe this new run.
        stop(back)
        stage = Stage.SHOT; said = ""; deed = null; fixing = false; draw()
        // The stage check drops a photo or failure that arrives after back() reset the flow.
        eye.shot({ j ->
            if (stage != Stage.SHOT) return@shot
            jpeg = j; beep(ToneGenerator.TONE_PROP_BEEP); forced?.let { said = it; think(); return@shot }
            listen()
        }, { if (stage == Stage.SHOT) fail(it) })
    }

    private fun listen() {
        stage = Stage.HEAR; draw()
        need(Manifest.permission.RECORD_AUDIO) { granted ->
            if (!granted || !ears.available) { think(); return@need }
            ears.once("ko-KR", object : Ears.To {
                override fun hearing(line: String) { said = line; redraw() }
                // The stage check drops a result that arrives after a tap already moved on to
                // THINK, or after back() reset the flow.
                override fun heard(line: String) { if (stage == Stage.HEAR) { said = line; think() } }
                override fun failed(reason: String) { if (stage == Stage.HEAR) think() }
            })
        }
    }

    internal fun think() {
        ears.stop()
        val old = deed  // the card being fixed
        // While fixing, show() has already cleared the photo, so only a fresh run requires one.
        if (!fixing && jpeg == null) { fail("사진이 없습니다. 다시 탭해 주세요"); return }
        stage = Stage.THINK; draw()
        val today = LocalDateTime.now()
        val system = Deed.system(Deed.today(today))
        // A fix builds the request from the old card plus the spoken correction. A fresh run uses
        // the request alone.
        val user = if (fixing && old != null) Deed.fix(old, said) else Deed.ask(said)
        mind.ask(system, user, if (fixing) null else jpeg, 420, 4600, true, object : Mind.To {
            override fun done(whole: String) {
                when (val res = Deed.parse(whole)) {
                    is Deed.Parsed.Ok -> show(res.deed)
                    is Deed.Parsed.No ->
                        if (fixing && old != null) { msg = res.why; show(old) } else fail(res.why)
                }
            }
            override fun failed(reason: String) { fail(reason) }
        })
    }

    internal fun show(d: Deed.One) {
        // msg is not cleared here, so a correction's failure reason from think() survives onto the
        // card.
        deed = d; fixing = false; jpeg = null; stage = Stage.CARD; nod = Nod.Watch()
        voice.say(Wish.speak(Deed.card(d, LocalDateTime.now())))
        draw()
    }

    // ── gestures ──

    private fun go() {
        val d = deed ?: return
        if (stage != Stage.CARD) return
        voice.hush(); beep(ToneGenerator.TONE_PROP_ACK)
        stage = Stage.SEND; draw()
        phone.send(d) { ok, detail ->
            val row = Wish.Past(System.currentTimeMillis(), Deed.write(d), ok, detail)
            // The history row is stored whether the send succeeded or failed.
            past = Wish.add(past, row); keep.edit().putString("past", Wish.write(past)).apply()
            msg = detail
            if (ok) {
                stage = Stage.DONE; voice.say(detail)
                // After 6 s the screen returns to IDLE, but only if nothing moved the stage away
                // from DONE.
                back = later(6000) { if (stage == Stage.DONE) { stage = Stage.IDLE; msg = ""; redraw() } }
            }
            else { stage = Stage.FAIL; why = detail; beep(ToneGenerator.TONE_PROP_NACK) }
            redraw()
        }
    }

    private fun drop() {
        if (stage != Stage.CARD) return
        voice.hush(); beep(ToneGenerator.TONE_PROP_NACK)
        stage = Stage.IDLE; deed = null; msg = ""; draw()
    }

    override fun tap() = when (stage) {
        Stage.IDLE, Stage.DONE -> begin()
        Stage.HEAR -> think()                  // 말 끝내기
        // A tap on the card starts re-dictation of the same card instead of a new photo.
        Stage.CARD -> { fixing = true; said = ""; msg = ""; voice.hush(); listenFix() }
        // A FAIL with a deed first goes back to CARD, because go() acts only in that stage.
        // Without a deed the run starts over.
        Stage.FAIL -> if (deed != null) { stage = Stage.CARD; go() } else begin()
        else -> {}  // SHOT/THINK/SEND: wait it out
    }

    /** Re-dictates the current card by voice. */
    private fun listenFix() {
        need(Manifest.permission.RECORD_AUDIO) { granted ->
            if (!granted || !ears.available) {
                // Stays in CARD and shows the reason, since stage is not changed.
                fixing = false; msg = "받아 적기가 없어 말로 고칠 수 없습니다"; draw(); return@need
            }
            stage = Stage.HEAR; draw()
            ears.once("ko-KR", object : Ears.To {
                override fun hearing(line: String) { said = line; redraw() }
                override fun heard(line: String) {
                    if (stage != Stage.HEAR) return
                    said = line
                    // A blank answer re-shows the unchanged card, and show() resets fixing.
                    if (line.isBlank()) this@MainActivity.deed?.let { show(it) }
                    else think()
                }
                override fun failed(reason: String) {
                    if (stage == Stage.HEAR) this@MainActivity.deed?.let { show(it) }
                }
            })
        }
    }

    override fun next() { if (stage == Stage.CARD) go() }

    override fun prev() { if (stage == Stage.CARD) drop() }

    /**
     * Returns true when the press was handled. In IDLE it returns false, leaving the press to the
     * default handling.
     */
    override fun back(): Boolean = when (stage) {
        Stage.IDLE -> false
        Stage.SEND -> true   // already sending; keep it on screen
        else -> {
            ears.stop(); mind.cancel(); voice.hush(); stage = Stage.IDLE
            deed = null; jpeg = null; msg = ""; draw(); true
        }
    }

    override fun hold() {
        // The quick menu opens only in the resting stages, so it cannot interrupt a capture or a
        // send.
        if (stage !in listOf(Stage.IDLE, Stage.FAIL, Stage.DONE)) return
        val rows = mutableListOf<Pair<String, () -> Unit>>()
        for (q in Wish.QUICK) rows.add("보고: $q" to { begin(q) })
        // Clearing removes the stored key as well as the list in memory.
        if (past.isNotEmpty()) rows.add("지난 일 지우기" to { past = emptyList(); keep.edit().remove("past").apply(); draw() })
        tools("보고 시키기", head, rows)
    }

    // ── draw ──

    override fun draw() {
        val now = System.currentTimeMillis()
        val pairLine = when (linked) {
            true -> "휴대폰 ✓"
            false -> "휴대폰 기다리는 중"
            null -> "HUD 커넥터 없음"
        }
        when (stage) {
            Stage.IDLE -> {
                // Shows at most 4 recent entries with their age. Rows for which Wish.row gives
                // null are skipped.
                val recent = past.mapNotNull { p -> Wish.row(p)?.let { Lens.row(it, Wish.ago(now - p.at)) } }.take(4)
                val rows = recent.ifEmpty { listOf(
                    "포스터 → \"일정에 넣어줘\"",
                    "명함 → \"연락처에\"",
                    "와이파이 안내문 → \"붙여줘\"",
                    "간판 → \"가는 길\"",
                ) }
                // When linked is null, the footer carries pairing instructions instead of the hold
                // hint.
                val footer = if (linked == null)
                    "휴대폰과 이어지지 않았습니다. 안경에 'HUD 커넥터', 휴대폰에 'HUD 커넥터 (휴대폰)'을 넣고, 안경 HUD 커넥터에 뜨는 QR 을 휴대폰 앱으로 찍어 짝지어 주세요 (apps.example 앱 모두 보기)"
                else "길게: 말없이 고르기"
                paint(
                    "◆ 보고 시키기 · $pairLine",
                    "보고 탭, 그리고 말하세요",
                    rows,
                    footer,
                    linked == null
                )
            }
            Stage.SHOT -> paint("◆ 보고 시키기", "찍는 중…", "", "움직이지 마세요")
            Stage.HEAR -> paint("◆ 보고 시키기 · 듣는 중",
                if (fixing) "어떻게 고칠까요?" else "무엇을 할까요?",
                if (said.isEmpty()) {
                    if (fixing) "\"일곱 시가 아니라 여덟 시\"\n\"장소는 빼줘\""
                    else "\"일정에 넣어줘\" · \"연락처에\"\n\"붙여줘\" · \"가는 길\" · \"복사\""
                } else said,
                if (fixing) "말이 없으면 그대로 둡니다" else "말이 없으면 알아서 정합니다 · 탭: 바로")
            Stage.THINK -> paint("◆ 보고 시키기", if (fixing) "고치는 중…" else "무엇을 할지 정하는 중…",
                if (said.isNotBlank()) "\"$said\"" else "", "뒤로 가기: 그만")
            Stage.CARD -> {
                // A CARD stage without a deed draws nothing.
                val d = deed ?: return
                val c = Deed.card(d, LocalDateTime.now())
                // The card's warning wins over msg. For example, an empty warn with msg "x" shows
                // "x", and the header gets no suffix when both are empty.
                val toast = listOf(c.warn, msg).firstOrNull { it.isNotEmpty() }.orEmpty()
                val head = "▲ 시킬 일 · ${c.head}" + if (toast.isNotEmpty()) " · $toast" else ""
                paint(head, c.title, c.lines.map { Lens.clip(it) },
                    "끄덕: 한다 · 가로젓기: 그만 · 탭: 말로 고치기", dim = true, big = c.big)
            }
            // The pairing line is shown while sending, but the periodic link check redraws only in
            // IDLE.
            Stage.SEND -> paint("◆ 보고 시키기", "휴대폰에 보내는 중…", deed?.let { Deed.line(it) } ?: "",
                pairLine, "→")
            Stage.DONE -> paint("◆ 했습니다", msg, deed?.let { Deed.line(it) } ?: "",
                "탭: 다음 것 보기", "✓")
            Stage.FAIL -> paint("▲ 보고 시키기", why,
                deed?.let { Deed.line(it) } ?: "",
                if (deed != null) "탭: 다시 보내기 · 뒤로 가기: 그만" else "탭: 다시", dim = true)
        }
    }
}
