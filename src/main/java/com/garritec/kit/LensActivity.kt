/*
 * The base of a lens app. It builds the HUD screen in code (top line, big text, title, rows,
 * footer and a corner mark, light on black), maps the glasses' keys to tap, hold, next, prev and
 * back, runs timers on the main looper until onDestroy, asks for permissions, and opens the quick
 * menu over the screen, where a nod picks and a shake closes.
 */
package com.garritec.kit

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** A lens screen driven by taps, swipes and head gestures. */
abstract class LensActivity : Activity() {

    /** Paints the screen from the app's state. */
    abstract fun draw()
    abstract fun tap()
    abstract fun next()
    abstract fun prev()
    /** False leaves the press to the default (the app closes). */
    abstract fun back(): Boolean
    abstract fun hold()

    private val h = Handler(Looper.getMainLooper())
    private lateinit var page: LinearLayout
    private lateinit var top: TextView
    private lateinit var big: TextView
    private lateinit var title: TextView
    private lateinit var rows: TextView
    private lateinit var foot: TextView
    private lateinit var mark: TextView
    private lateinit var sheet: TextView

    private var menu: List<Pair<String, () -> Unit>>? = null
    private var menuTitle = ""
    private var at = 0
    private var lent: Head? = null
    private var lentTo: ((Head.Pose, Float) -> Unit)? = null
    private val asks = HashMap<String, MutableList<(Boolean) -> Unit>>()
    private val denied = HashSet<String>()

    /** True while the quick menu is open. */
    val busy get() = menu != null

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        fun text(sp: Float, color: Int) = TextView(this).apply { textSize = sp; setTextColor(color) }
        top = text(15f, Color.LTGRAY); big = text(40f, Color.WHITE); title = text(24f, Color.WHITE)
        rows = text(18f, Color.WHITE); foot = text(14f, Color.GRAY); mark = text(28f, Color.GREEN)
        sheet = text(20f, Color.WHITE).apply { setBackgroundColor(Color.BLACK); setPadding(24, 16, 24, 16); visibility = View.GONE }
        val col = listOf(top, big, title, rows, foot)
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 16, 24, 16)
            for (v in col) addView(v)
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(page, FrameLayout.LayoutParams(-1, -1))
            addView(mark, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply { setMargins(0, 16, 24, 0) })
            addView(sheet, FrameLayout.LayoutParams(-1, -1))
        })
    }

    override fun onDestroy() { h.removeCallbacksAndMessages(null); super.onDestroy() }

    // ── screen ──

    /** [whole] shows a long [foot] in full; [dim] sets a card or failure apart. */
    fun paint(top: String, title: String, rows: List<String>, foot: String,
              whole: Boolean = false, dim: Boolean = false, big: String = "") =
        fill(top, big, title, rows, foot, whole, dim, "")

    /** [body] may hold line breaks; [mark] shows in the corner ("→", "✓"). */
    fun paint(top: String, title: String, body: String, foot: String, mark: String = "", dim: Boolean = false) =
        fill(top, "", title, if (body.isEmpty()) emptyList() else body.split('\n'), foot, false, dim, mark)

    private fun fill(t: String, b: String, ti: String, rs: List<String>, f: String, whole: Boolean, dim: Boolean, m: String) {
        page.setBackgroundColor(if (dim) Color.rgb(40, 36, 24) else Color.BLACK)
        top.setTextColor(if (dim) Color.rgb(255, 200, 80) else Color.LTGRAY)
        for ((v, s) in listOf(top to t, big to b, title to ti, rows to rs.joinToString("\n"), foot to f, mark to m)) {
            v.text = s; v.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
        }
        foot.maxLines = if (whole) Int.MAX_VALUE else 1
        foot.ellipsize = if (whole) null else TextUtils.TruncateAt.END
    }

    /** draw() on the UI thread, for callbacks. */
    fun redraw() = runOnUiThread { draw() }

    // ── time ──

    /** Runs [f] every [ms] on the main looper until onDestroy. */
    fun every(ms: Long, f: () -> Unit) {
        h.postDelayed(object : Runnable { override fun run() { f(); h.postDelayed(this, ms) } }, ms)
    }

    /** Runs [f] once after [ms]; the Runnable is for [stop]. */
    fun later(ms: Long, f: () -> Unit): Runnable = Runnable(f).also { h.postDelayed(it, ms) }

    fun stop(r: Runnable?) { r?.let { h.removeCallbacks(it) } }

    // ── permissions ──

    /** [then] gets whether [permission] is granted, asking the user once when it is not. */
    fun need(permission: String, then: (Boolean) -> Unit) {
        when {
            checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED -> then(true)
            permission in denied -> then(false)
            else -> asks.getOrPut(permission) { requestPermissions(arrayOf(permission), 1); mutableListOf() }.add(then)
        }
    }

    override fun onRequestPermissionsResult(code: Int, ps: Array<out String>, rs: IntArray) {
        ps.forEachIndexed { i, p ->
            val ok = rs.getOrNull(i) == PackageManager.PERMISSION_GRANTED
            if (!ok) denied += p
            asks.remove(p)?.forEach { it(ok) }
        }
    }

    // ── quick menu ──

    /** Opens [rows] over the screen; [head]'s nod picks the highlighted row and a shake closes. */
    fun tools(title: String, head: Head, rows: List<Pair<String, () -> Unit>>) {
        if (rows.isEmpty()) return
        menu = rows; menuTitle = title; at = 0
        val w = Nod.Watch()
        lent = head; lentTo = head.on
        head.on = { p, lin ->
            when (w.feed(lin, p.yaw, p.pitch)) { Nod.Sign.YES -> pick(); Nod.Sign.NO -> close(); null -> {} }
        }
        sheet.visibility = View.VISIBLE; list()
    }

    private fun list() {
        val m = menu ?: return
        sheet.text = (listOf("◆ $menuTitle") + m.mapIndexed { i, r -> (if (i == at) "▶ " else "   ") + r.first } +
            "끄덕·탭: 고르기 · 가로젓기·뒤로: 닫기").joinToString("\n")
    }

    private fun close() {
        menu = null; lent?.on = lentTo; lent = null; lentTo = null
        sheet.visibility = View.GONE
    }

    private fun pick() { val r = menu?.getOrNull(at); close(); r?.second?.invoke() }

    // ── keys ──

    private fun center(k: Int) = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER

    override fun onKeyDown(k: Int, e: KeyEvent): Boolean {
        val m = menu
        when (k) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> e.startTracking()
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN -> if (m != null) { at = (at + 1) % m.size; list() } else next()
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP -> if (m != null) { at = (at + m.size - 1) % m.size; list() } else prev()
            KeyEvent.KEYCODE_BACK -> if (m != null) close() else if (!back()) return super.onKeyDown(k, e)
            else -> return super.onKeyDown(k, e)
        }
        return true
    }

    override fun onKeyLongPress(k: Int, e: KeyEvent): Boolean {
        if (!center(k)) return super.onKeyLongPress(k, e)
        if (menu == null) hold()
        return true
    }

    override fun onKeyUp(k: Int, e: KeyEvent): Boolean {
        if (!center(k)) return super.onKeyUp(k, e)
        if (e.isTracking && !e.isCanceled) { if (menu != null) pick() else tap() }
        return true
    }
}
