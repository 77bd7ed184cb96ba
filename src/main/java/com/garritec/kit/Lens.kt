/*
 * Text helpers for the lens, whose lines hold about W characters: a clipped line, wrapped lines,
 * a clock for durations and a history row with its age at the right.
 */
package com.garritec.kit

/** Plain text fitted to the lens line. */
object Lens {
    /** Characters on one lens line. */
    const val W = 36

    /** [s] on one line of at most [w] characters, cut with "…". */
    fun clip(s: String, w: Int = W): String = if (s.length <= w) s else s.take(w - 1) + "…"

    /** [s] broken at spaces into lines of at most [w]; a longer word is cut, line breaks stay. */
    fun wrap(s: String, w: Int = W): List<String> = s.split('\n').flatMap { para ->
        val out = mutableListOf<String>()
        var ln = ""
        for (word in para.split(' ').filter { it.isNotEmpty() }.flatMap { it.chunked(w) }) {
            if (ln.isEmpty()) ln = word
            else if (ln.length + 1 + word.length <= w) ln += " $word"
            else { out += ln; ln = word }
        }
        out + ln
    }

    /** 300 → "5:00", 3600 → "1:00:00". */
    fun clock(seconds: Long): String {
        val (h, m, s) = Triple(seconds / 3600, seconds / 60 % 60, seconds % 60)
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** A history row: [text] clipped so that [right] still fits beside it. */
    fun row(text: String, right: String): String =
        if (right.isEmpty()) clip(text) else clip(text, W - right.length - 1) + " " + right
}
