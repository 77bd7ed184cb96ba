/*
 * Turns a model reply into one checked phone action and renders it back for the user. system, ask
 * and fix build the prompts. fix re-sends an earlier action through write, in the same JSON shape
 * the model answers in. parse cuts the JSON object out of the reply, resolves its verb through
 * KINDS, and keeps only cleaned, non-blank fields for that kind. card and line assume that
 * cleaning has already happened: they read start, time and seconds without guarding, so a One
 * should come from parse.
 */
package com.garritec.kit

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Turns a glasses photo and what was said into one phone action: the prompts
 * that ask the model for it as a single JSON object, the checks on that reply,
 * and the card and line that show the result.
 *
 * A reply that cannot be read or checked becomes [Parsed.No] with a short
 * reason instead of an action.
 */
object Deed {

    // verbs -------------------------------------------------------------

    /** The actions a reply may name: [key] is the JSON "do" value, [say] the Korean label. */
    enum class Kind(val key: String, val say: String) {
        /**
         * The key is what parse accepts under "do", alongside the aliases in KINDS, and what write
         * emits, so renaming a key changes both directions.
         */
        EVENT("event", "일정"),
        CONTACT("contact", "연락처"),
        WIFI("wifi", "와이파이"),
        ALARM("alarm", "알람"),
        TIMER("timer", "타이머"),
        MAP("map", "길 찾기"),
        CALL("call", "전화"),
        LINK("link", "링크"),
        COPY("copy", "복사"),
    }

    /** A validated, app-shaped action.  [f] holds only known, cleaned keys. */
    data class One(val kind: Kind, val f: Map<String, String>) {
        /**
         * Absent keys read as "", and since parse never stores blank values, an empty result means
         * the field was missing.
         */
        operator fun get(k: String) = f[k].orEmpty()
    }

    /** The outcome of reading a reply: an action, or the reason there is none. */
    sealed interface Parsed {
        data class Ok(val deed: One) : Parsed
        data class No(val why: String) : Parsed
    }

    // requesting -------------------------------------------------------

    /**
     * The system prompt: the actions this phone has and the JSON shape of
     * each, answered with one object or a "none" with a reason.
     *
     * [today] is the current date and time, so the model can place dates
     * written without a year.
     */
    fun system(today: String) = """
너는 안경 카메라 사진과 그 사람이 한 말을 보고, 휴대폰이 할 일 하나를 정한다. 반드시 JSON 한 개로만 답하고 설명을 붙이지 않는다.
지금은 $today.
할 수 있는 일과 꼴:
{"do":"event","title":"…","start":"2026-12-14T19:00","end":"2026-12-14T21:00","place":"…"}  일정. 시각이 없으면 start 에 날짜만. 연도가 안 적혀 있으면 오늘 이후 가장 가까운 날
{"do":"contact","name":"…","phone":"…","email":"…","org":"…","role":"…"}  명함
{"do":"wifi","ssid":"…","pass":"…"}  와이파이 안내문
{"do":"alarm","time":"07:30","label":"…"}
{"do":"timer","seconds":300,"label":"…"}
{"do":"map","place":"…"}  가는 길. 가게 이름이나 주소
{"do":"call","phone":"…"}
{"do":"link","url":"https://…"}  적힌 주소나 QR
{"do":"copy","text":"…"}  보이는 글을 그대로 옮김
말이 없으면 사진에 가장 어울리는 일을 고른다(포스터는 event, 명함은 contact, 와이파이 안내는 wifi, 간판은 map).
사진에 보이는 글자만 쓰고 지어내지 않는다. 모르는 칸은 비운다. 정할 수 없으면 {"do":"none","why":"한 줄 까닭"}.
""".trim()

    /**
     * The user turn: the spoken line, trimmed, or, when nothing was said, a
     * request to pick what fits the photo best.
     */
    fun ask(said: String) = if (said.isBlank()) "말은 없었다. 사진에 가장 어울리는 일을 정해 줘."
    else "한 말: \"${said.trim()}\""

    /**
     * The correction turn: the action decided before ([d]) together with
     * the spoken correction [said], asking for one corrected JSON object.
     */
    fun fix(d: One, said: String) =
        "앞서 정한 일: ${write(d)}\n고칠 말: \"${said.trim()}\"\n고친 JSON 하나만 답해."

    // shared primitives ----------------------------------------------------

    /** Date, weekday and time as "yyyy-MM-dd (요일) HH:mm". */
    fun today(now: LocalDateTime): String {
        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so value minus one indexes the
        // seven weekday characters starting at Monday.
        fun day(d: DayOfWeek) = "월화수목금토일"[d.value - 1]
        // For example, 2026-03-05 at 9:07 gives "2026-03-05 (목) 09:07".
        return "%d-%02d-%02d (%s) %02d:%02d".format(
            now.year, now.monthValue, now.dayOfMonth, day(now.dayOfWeek), now.hour, now.minute)
    }

    /**
     * Strings come back trimmed and whole doubles as integers, so 300.0 gives "300". Any other
     * value type, or a missing key, gives "", which the per-kind checks treat as absent.
     */
    private fun str(o: Map<String, Any?>, k: String): String = when (val v = o[k]) {
        is String -> v.trim()
        is Double -> if (v == Math.floor(v)) v.toLong().toString() else v.toString() // tolerate 30 vs 30.0
        else -> ""
    }

    /**
     * "2026-12-14" or "2026-12-14T19:00" → the date and, if given, the time.
     * Null when the text does not start with a valid date.
     */
    fun moment(s: String): Pair<LocalDate, LocalTime?>? {
        // The pattern is anchored only at the start and seconds are matched but dropped, so
        // "2026-12-14 19:00:30+09:00" reads as 2026-12-14 at 19:00 and any trailing text is
        // ignored.
        val m = Regex("""^(\d{4})-(\d{1,2})-(\d{1,2})(?:[T ](\d{1,2}):(\d{2})(?::\d{2})?)?""")
            .find(s.trim()) ?: return null
        // LocalDate.of and LocalTime.of throw on out-of-range parts such as month 13 or hour 24,
        // and the catch turns that into null.
        return try {
            LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()) to
                m.groupValues[4].takeIf { it.isNotEmpty() }?.let {
                    LocalTime.of(m.groupValues[4].toInt(), m.groupValues[5].toInt())
                }
        } catch (e: Exception) { null } // 2026-02-30
    }

    /**
     * Re-pads the parts, so "2026-1-5T9:00" is stored as "2026-01-05T09:00", a form moment reads
     * back unchanged.
     */
    private fun stamp(p: Pair<LocalDate, LocalTime?>): String {
        val d = "%d-%02d-%02d".format(p.first.year, p.first.monthValue, p.first.dayOfMonth)
        val t = p.second?.let { "T%02d:%02d".format(it.hour, it.minute) }.orEmpty()
        return d + t
    }

    /** Digits plus the separators a number is written in — nothing else survives. */
    private fun phone(s: String) = s.filter { it.isDigit() || it == '+' || it == '-' || it == ' ' }
        .trim().replace(Regex("\\s+"), " ")

    /** The lowercased host of an http(s) link, without user info or port; empty if there is none. */
    fun host(url: String): String = Regex("""^https?://([^/?#\s]+)""", RegexOption.IGNORE_CASE)
        .find(url.trim())?.groupValues?.get(1)
        ?.substringAfterLast('@')?.substringBefore(':')?.lowercase().orEmpty()

    // parsing -----------------------------------------------------------

    /**
     * Reply → validated action, or the reason there is none.
     *
     * Takes the outermost JSON object wherever it sits in the reply, looks
     * its "do" up in [KINDS], and keeps only the fields that kind uses,
     * trimmed, length-limited and checked.
     */
    fun parse(reply: String?): Parsed {
        val t = reply.orEmpty()
        // The span runs from the first '{' to the last '}', so prose or code fences around the
        // object are skipped.
        val i = t.indexOf('{'); val j = t.lastIndexOf('}')
        // A reply with no such span, or one Json.obj answers with null, becomes the generic "not
        // understood" reason.
        val o = (if (i >= 0 && j > i) Json.obj(t.substring(i, j + 1)) else null)
            ?: return Parsed.No("답을 알아듣지 못했습니다")

        // Lowercasing lets "Event" match; the Korean aliases have no case.
        val stem = str(o, "do").lowercase()
        // A missing "do" counts as "none". The model's own reason is capped at 60 characters, with
        // a default when it gave none.
        if (stem == "none" || stem.isEmpty()) return Parsed.No(str(o, "why").ifEmpty { "할 일을 정하지 못했습니다" }.take(60))

        // The unknown verb is echoed back, capped at 20 characters.
        val kind = KINDS[stem] ?: return Parsed.No("할 수 없는 일입니다: ${stem.take(20)}")

        val f = LinkedHashMap<String, String>()
        // Blank values are never stored, so the later f[...] == null checks mean the field was
        // missing or blank.
        fun put(k: String, v: String) { if (v.isNotBlank()) f[k] = v }
        fun unreadable(why: String): Parsed = Parsed.No(why)

        when (kind) {
            Kind.EVENT -> {
                val title = str(o, "title").take(80)
                // The start date is checked before the title, so a reply missing both reports the
                // date.
                val start = moment(str(o, "start")) ?: return unreadable("날짜를 읽지 못했습니다")
                if (title.isEmpty()) return unreadable("무슨 일정인지 알 수 없습니다")
                put("title", title); put("start", stamp(start))
                // An end that cannot be read is dropped silently rather than failing the event.
                val end = moment(str(o, "end"))
                val startTime = start.second
                val endTime = end?.second
                // the end is kept only when both times are known and it comes after the start
                if (end != null && startTime != null && endTime != null) {
                    // For example, with start 2026-12-14T19:00, an end of 18:00 the same day is
                    // dropped and 2026-12-15T01:00 is kept.
                    val s = LocalDateTime.of(start.first, startTime)
                    val e = LocalDateTime.of(end.first, endTime)
                    if (e.isAfter(s)) put("end", stamp(end))
                }
                put("place", str(o, "place").take(80))
            }
            Kind.CONTACT -> {
                put("name", str(o, "name").take(40))
                put("phone", phone(str(o, "phone")).take(24))
                val email = str(o, "email")
                // The address must be free of whitespace and have a single '@' with a dot after
                // it. Otherwise it is left out instead of failing the contact.
                if (email.matches(Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$"""))) put("email", email.take(60))
                put("org", str(o, "org").take(40))
                put("role", str(o, "role").take(40))
                // A contact needs a name or an org, and then a phone or an email. The order of
                // these checks decides which reason is shown.
                if (f["name"] == null && f["org"] == null) return unreadable("이름을 읽지 못했습니다")
                if (f["phone"] == null && f["email"] == null) return unreadable("전화번호도 메일도 읽지 못했습니다")
            }
            Kind.WIFI -> {
                val ssid = str(o, "ssid")
                // "password" is accepted when "pass" is empty.
                val pass = str(o, "pass").ifEmpty { str(o, "password") }
                // The SSID limit is counted in UTF-8 bytes, not characters: eleven Hangul
                // syllables take 33 bytes and are rejected.
                if (ssid.isEmpty() || ssid.toByteArray().size > 32)
                    return unreadable("와이파이 이름을 읽지 못했습니다")
                // a WPA passphrase is 8 to 63 characters
                if (pass.isNotEmpty() && pass.length !in 8..63)
                    return unreadable("비밀번호가 여덟 자보다 짧거나 너무 깁니다. 다시 봐 주세요")
                put("ssid", ssid); put("pass", pass)
            }
            Kind.ALARM -> {
                // Anything after the minutes is ignored.
                val m = Regex("""^(\d{1,2}):(\d{2})""").find(str(o, "time"))
                    ?: return unreadable("몇 시인지 읽지 못했습니다")
                val (h, mi) = m.groupValues[1].toInt() to m.groupValues[2].toInt()
                if (h > 23 || mi > 59) return unreadable("없는 시각입니다") // 25:90 is not a time
                // Zero-padding to HH:mm keeps card's LocalTime.parse able to read the value:
                // "7:05" is stored as "07:05".
                put("time", "%02d:%02d".format(h, mi)); put("label", str(o, "label").take(40))
            }
            Kind.TIMER -> {
                // "seconds" wins when it is numeric; otherwise "minutes" is multiplied by 60.
                // Fractions are truncated, so 1.5 minutes gives 90 seconds.
                val secs = str(o, "seconds").toDoubleOrNull()?.toInt()
                    ?: ((str(o, "minutes").toDoubleOrNull() ?: return unreadable("얼마 동안인지 읽지 못했습니다")) * 60).toInt()
                // Zero, negative and over-a-day values are rejected, so the stored value is always
                // 1 to 86400.
                if (secs !in 1..86400) return unreadable("타이머는 하루까지입니다")
                put("seconds", secs.toString()); put("label", str(o, "label").take(40))
            }
            Kind.MAP -> {
                put("place", str(o, "place").take(80))
                if (f["place"] == null) return unreadable("어디인지 읽지 못했습니다")
            }
            Kind.CALL -> {
                val p = phone(str(o, "phone"))
                // At least three digits must remain after cleaning; separators alone do not count.
                if (p.count { it.isDigit() } < 3) return unreadable("전화번호를 읽지 못했습니다")
                put("phone", p.take(24))
            }
            Kind.LINK -> {
                val url = str(o, "url")
                // The URL needs an http or https scheme with a host and must contain no
                // whitespace. It is capped at 500 characters only after these checks pass.
                if (host(url).isEmpty() || url.any { it.isWhitespace() })
                    return unreadable("열 수 있는 주소가 아닙니다")
                put("url", url.take(500))
            }
            Kind.COPY -> {
                put("text", str(o, "text").take(4000))
                if (f["text"] == null) return unreadable("옮길 글이 없습니다")
            }
        }
        // f keeps insertion order, so write emits fields in the order they were put.
        return Parsed.Ok(One(kind, f))
    }

    /**
     * Every key maps to itself, plus aliases. Lookup happens after lowercasing, so any new Latin
     * alias must be lowercase to ever match.
     */
    private val KINDS = Kind.values().associateBy { it.key } + mapOf(
        "calendar" to Kind.EVENT, "schedule" to Kind.EVENT, "일정" to Kind.EVENT,
        "연락처" to Kind.CONTACT, "card" to Kind.CONTACT,
        "와이파이" to Kind.WIFI, "알람" to Kind.ALARM, "타이머" to Kind.TIMER,
        "navigate" to Kind.MAP, "길" to Kind.MAP, "지도" to Kind.MAP,
        "dial" to Kind.CALL, "전화" to Kind.CALL,
        "url" to Kind.LINK, "open" to Kind.LINK, "링크" to Kind.LINK,
        "복사" to Kind.COPY, "text" to Kind.COPY,
    )

    // writing ----------------------------------------------------------

    /** The action as JSON, its kind under "do" followed by its fields. */
    fun write(d: One) = Json.write(mapOf("do" to d.kind.key) + d.f)

    /**
     * The card that shows [d] before it is carried out; [now] decides the
     * past/far warnings for events and whether their year is shown.
     */
    fun card(d: One, now: LocalDateTime): Card = when (d.kind) {
        Kind.EVENT -> {
            // The !! relies on parse having stored a valid start for every event.
            val s = moment(d["start"])!!; val e = moment(d["end"])
            val (date, time) = s
            val dow = "월화수목금토일"[date.dayOfWeek.value - 1]
            val big = "${date.monthValue}/${date.dayOfMonth} ($dow)"
            // A date-only event counts as past only after 23:59 of its day, so today's all-day
            // event is not flagged.
            val past = (time?.let { LocalDateTime.of(date, it) } ?: date.atTime(23, 59)).isBefore(now)
            val far = date.isAfter(now.toLocalDate().plusYears(2))
            // 12-hour clock: 0:05 shows as 오전 12:05, 12:30 as 오후 12:30, 19:00 as 오후 7:00.
            fun clock(t: LocalTime) = (if (t.hour < 12) "오전 " else "오후 ") +
                "${if (t.hour % 12 == 0) 12 else t.hour % 12}" + ":%02d".format(t.minute)
            Card("일정", big, d["title"], listOfNotNull(
                time?.let { clock(it) + (e?.second?.let { et -> " ~ " + clock(et) }.orEmpty()) } ?: "하루 종일",
                d["place"].ifEmpty { null },
                if (date.year != now.year) "${date.year}년" else null,
            ), if (past) "이미 지난 날짜입니다" else if (far) "이 년 넘게 남은 날짜입니다" else "")
        }
        // The big text is the name, or the org when there is no name. The subtitle drops whichever
        // of org and role equals that text, so an org-only card does not repeat the org.
        Kind.CONTACT -> Card("연락처", d["name"].ifEmpty { d["org"] },
            listOf(d["org"], d["role"]).filter { it.isNotEmpty() && it != d["name"].ifEmpty { d["org"] } }.joinToString(" · "),
            listOf(d["phone"], d["email"]).filter { it.isNotEmpty() }, "")
        // All but the last four characters are masked: an eight-character password shows four dots
        // and its last four characters.
        Kind.WIFI -> Card("와이파이", d["ssid"],
            if (d["pass"].isEmpty()) "비밀번호 없음"
            else "비밀번호 ${"•".repeat((d["pass"].length - 4).coerceAtLeast(0))}${d["pass"].takeLast(4)}",
            listOf("휴대폰이 이 와이파이를 기억합니다."), "")
        Kind.ALARM -> Card("알람", LocalTime.parse(d["time"]).let {
            (if (it.hour < 12) "오전 " else "오후 ") + "${if (it.hour % 12 == 0) 12 else it.hour % 12}" + ":%02d".format(it.minute)
        }, d["label"], emptyList(), "")
        Kind.TIMER -> Card("타이머", Lens.clock(d["seconds"].toLong()), d["label"], emptyList(), "")
        Kind.MAP -> Card("길 찾기", "", d["place"], listOf("휴대폰 지도에서 엽니다."), "")
        Kind.CALL -> Card("전화", "", d["phone"], listOf("전화 앱만 엽니다. 걸리지는 않습니다."), "")
        // Warns when the host is punycode in any label, or is only digits and dots. It also warns
        // on user info before an '@', checked on the raw URL because host strips it.
        Kind.LINK -> Card("링크", "", host(d["url"]),
            Lens.wrap(d["url"], Lens.W).take(3),
            if (host(d["url"]).startsWith("xn--") || host(d["url"]).contains(".xn--")
                || host(d["url"]).matches(Regex("""^[\d.]+$""")) || d["url"].substringAfter("://").takeWhile { it !in "/?#" }.contains('@'))
                "주소가 낯섭니다. 맞는지 보세요" else "")
        // The count is in UTF-16 characters, as String.length measures.
        Kind.COPY -> Card("복사", "", "${d["text"].length}자를 휴대폰에 복사",
            Lens.wrap(d["text"]).take(4), "")
    }

    /** A one-line summary of [d]: its label and its main field. */
    fun line(d: One): String = "${d.kind.say} · " + when (d.kind) {
        Kind.EVENT -> d["title"]
        Kind.CONTACT -> d["name"].ifEmpty { d["org"] }
        Kind.WIFI -> d["ssid"]
        Kind.ALARM -> d["time"]
        Kind.TIMER -> Lens.clock(d["seconds"].toLong())
        Kind.MAP -> d["place"]
        Kind.CALL -> d["phone"]
        Kind.LINK -> host(d["url"])
        // Whitespace is collapsed before cutting to 20 characters, so line breaks never reach the
        // summary.
        Kind.COPY -> d["text"].replace(Regex("\\s+"), " ").take(20)
    }

    /**
     * warn is "" when there is nothing to warn about; lines holds extra rows, possibly none.
     */
    data class Card(val head: String, val big: String, val title: String,
                    val lines: List<String>, val warn: String)
}
