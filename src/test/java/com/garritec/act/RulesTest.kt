/*
 * The rules under the flow: Deed's parsing, card and line, Wish's history format, Nod, Json and
 * Lens, each group with the cases whose branches differ.
 */
package com.garritec.act

import com.garritec.kit.Deed
import com.garritec.kit.Json
import com.garritec.kit.Lens
import com.garritec.kit.Nod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDateTime

class RulesTest {
    /**
     * Each helper casts the parse outcome, so a case that lands on the other outcome fails with a
     * ClassCastException rather than a wrong value.
     */
    private fun ok(s: String) = (Deed.parse(s) as Deed.Parsed.Ok).deed
    private fun no(s: String) = (Deed.parse(s) as Deed.Parsed.No).why
    /**
     * A fixed clock for Deed.card, so the past-date and far-date warnings below give the same
     * result whatever day the tests run.
     */
    private val now = LocalDateTime.of(2026, 12, 18, 12, 0)

    /**
     * Each case stops at a different refusal and checks its reason text. A "none" answer passes
     * its own why straight through. An eleven-character SSID, a seven-character password and a
     * zero-second timer are each refused.
     */
    @Test fun parseRefusesWithItsReason() {
        assertEquals("답을 알아듣지 못했습니다", no("잘 모르겠어요"))
        assertEquals("흐림", no("""{"do":"none","why":"흐림"}"""))
        assertEquals("할 일을 정하지 못했습니다", no("""{"title":"x"}"""))
        assertEquals("할 수 없는 일입니다: fly", no("""{"do":"fly"}"""))
        assertEquals("날짜를 읽지 못했습니다", no("""{"do":"event"}"""))
        assertEquals("무슨 일정인지 알 수 없습니다", no("""{"do":"event","start":"2026-12-24"}"""))
        assertEquals("이름을 읽지 못했습니다", no("""{"do":"contact","phone":"010"}"""))
        assertEquals("전화번호도 메일도 읽지 못했습니다", no("""{"do":"contact","name":"김","email":"a@b"}"""))
        assertEquals("와이파이 이름을 읽지 못했습니다", no("""{"do":"wifi","ssid":"가나다라마바사아자차카"}"""))
        assertEquals("비밀번호가 여덟 자보다 짧거나 너무 깁니다. 다시 봐 주세요", no("""{"do":"wifi","ssid":"a","pass":"1234567"}"""))
        assertEquals("없는 시각입니다", no("""{"do":"alarm","time":"25:90"}"""))
        assertEquals("몇 시인지 읽지 못했습니다", no("""{"do":"alarm","time":"일곱 시"}"""))
        assertEquals("타이머는 하루까지입니다", no("""{"do":"timer","seconds":0}"""))
        assertEquals("얼마 동안인지 읽지 못했습니다", no("""{"do":"timer"}"""))
        assertEquals("어디인지 읽지 못했습니다", no("""{"do":"map","place":" "}"""))
        assertEquals("전화번호를 읽지 못했습니다", no("""{"do":"call","phone":"--12"}"""))
        assertEquals("열 수 있는 주소가 아닙니다", no("""{"do":"link","url":"ftp://a.b"}"""))
        assertEquals("옮길 글이 없습니다", no("""{"do":"copy"}"""))
    }

    /**
     * The JSON is found inside a prefix and code fence, the kind name "Calendar" is taken for
     * EVENT, the title is trimmed and single-digit date parts are zero-padded.
     */
    @Test fun parseCleansFieldsAndTakesAliases() {
        val e = ok("답: ```{\"do\":\"Calendar\",\"title\":\" 송년회 \",\"start\":\"2026-1-5T9:00\",\"end\":\"2026-01-05T08:00\"}```")
        // The end is earlier than the start, so it is dropped from the fields entirely.
        assertEquals(Deed.One(Deed.Kind.EVENT, mapOf("title" to "송년회", "start" to "2026-01-05T09:00")), e)
        assertEquals("2026-01-06T01:00", ok("""{"do":"event","title":"a","start":"2026-01-05T23:00","end":"2026-01-06T01:00"}""")["end"])
        // A date-only start with a timed end leaves end reading as an empty string, while the end
        // on the next day just above is kept.
        assertEquals("", ok("""{"do":"event","title":"a","start":"2026-01-05","end":"2026-01-06T01:00"}""")["end"])
        val c = ok("""{"do":"연락처","name":"김","phone":"Tel. 010 - 1234-5678","email":"bad mail"}""")
        // The "Tel. " prefix is cut from the phone number and the malformed email is left out.
        assertEquals(mapOf("name" to "김", "phone" to "010 - 1234-5678"), c.f)
        assertEquals("pw123456", ok("""{"do":"wifi","ssid":"cafe","password":"pw123456"}""")["pass"])
        assertEquals("07:05", ok("""{"do":"알람","time":"7:05 am"}""")["time"])
        // Minutes are turned into whole seconds: 1.5 × 60 gives "90".
        assertEquals("90", ok("""{"do":"timer","minutes":1.5}""")["seconds"])
        assertEquals(Deed.Kind.MAP, ok("""{"do":"길","place":"역"}""").kind)
    }

    @Test fun cardAndLineShowTheDeed() {
        val ev = ok("""{"do":"event","title":"회의","start":"2026-12-24T00:05","end":"2026-12-24T12:30","place":"2층"}""")
        // Times come out on a twelve-hour clock, so 00:05 shows as 12:05 in the morning, and the
        // place follows as the next line.
        assertEquals(Deed.Card("일정", "12/24 (목)", "회의", listOf("오전 12:05 ~ 오후 12:30", "2층"), ""), Deed.card(ev, now))
        assertEquals("이미 지난 날짜입니다", Deed.card(ok("""{"do":"event","title":"a","start":"2026-12-17"}"""), now).warn)
        // A date-only start on the same day as now gives an all-day first line and no past
        // warning.
        assertEquals("하루 종일", Deed.card(ok("""{"do":"event","title":"a","start":"2026-12-18"}"""), now).lines[0])
        val far = Deed.card(ok("""{"do":"event","title":"a","start":"2029-01-01"}"""), now)
        // A start more than two years after now warns, and the year is added as the last line.
        assertEquals("이 년 넘게 남은 날짜입니다" to "2029년", far.warn to far.lines.last())
        // The password is masked except for its last four characters.
        assertEquals("비밀번호 ••••5678", Deed.card(ok("""{"do":"wifi","ssid":"a","pass":"12345678"}"""), now).title)
        assertEquals("비밀번호 없음", Deed.card(ok("""{"do":"wifi","ssid":"a"}"""), now).title)
        // A punycode host, a raw IP address and user info before the host each raise the same
        // warning.
        for (u in listOf("https://xn--9n2b.com", "http://10.0.0.1/x", "https://me@bank.com"))
            assertEquals("주소가 낯섭니다. 맞는지 보세요", Deed.card(ok("""{"do":"link","url":"$u"}"""), now).warn)
        val link = Deed.card(ok("""{"do":"link","url":"https://Shop.example.com:8080/a"}"""), now)
        // The title is the host in lower case, without port or path, and no warning is raised.
        assertEquals("shop.example.com" to "", link.title to link.warn)
        assertEquals("5:00", Deed.card(ok("""{"do":"timer","seconds":300}"""), now).big)
        // Copy text is split at newlines into card lines.
        assertEquals(listOf("오늘 회의는 세 시", "합니다"), Deed.card(ok("{\"do\":\"copy\",\"text\":\"오늘 회의는 세 시\\n합니다\"}"), now).lines)
        // The one-line form joins the newline and collapses the run of spaces into single spaces.
        assertEquals("복사 · 가 나 다", Deed.line(ok("{\"do\":\"copy\",\"text\":\"가\\n나   다\"}")))
        assertEquals("타이머 · 1:00:00", Deed.line(ok("""{"do":"timer","seconds":3600}""")))
    }

    @Test fun wishKeepsHistory() {
        // The message holds a tab and a newline, which are the separators of the written format.
        val p = Wish.Past(1000, "{\"do\":\"map\",\"place\":\"역\"}", false, "안\t됨\n")
        // After the written record come two bad lines: one with a non-numeric time and one with
        // only three fields. Both are skipped on read.
        val all = Wish.read(Wish.write(listOf(p)) + "\nx\t1\tm\t{}\n5\t1\tm\n")
        // Tab and newline in the message come back as spaces.
        assertEquals(listOf(p.copy(msg = "안 됨 ")), all)
        assertEquals(Wish.MAX, (1..30).fold(emptyList<Wish.Past>()) { l, i -> Wish.add(l, p.copy(at = i.toLong())) }.size)
        // Add puts the newest entry first.
        assertEquals(30L, Wish.add(List(20) { p }, p.copy(at = 30)).first().at)
        assertEquals("✗ 길 찾기 · 역", Wish.row(p))
        // A map record without a place gives no row.
        assertNull(Wish.row(p.copy(line = "{\"do\":\"map\"}")))
        // Under a minute gives nothing. Otherwise the largest whole unit is used: 300 000 ms is 5
        // minutes, 7 200 000 ms is 2 hours and 259 200 000 ms is 3 days.
        assertEquals(listOf("", "5분", "2시간", "3일"), listOf(59_000L, 300_000L, 7_200_000L, 259_200_000L).map { Wish.ago(it) })
    }

    @Test fun nodTellsNodFromShakeAndWalking() {
        // Each sample is fed with one shared linear value, and the last non-null sign is kept.
        fun run(lin: Float, vararg yp: Pair<Float, Float>): Nod.Sign? {
            val w = Nod.Watch(); var s: Nod.Sign? = null
            for ((y, p) in yp) s = w.feed(lin, y, p) ?: s
            return s
        }
        // Pitch dips 15 degrees and comes back near level.
        val nod = arrayOf(0f to 0f, 0f to -15f, 0f to -2f)
        // Yaw swings back and forth across the ±180 boundary.
        val shake = arrayOf(175f to 0f, -170f to 0f, 160f to 0f)
        assertEquals(Nod.Sign.YES, run(0.3f, *nod))
        assertEquals(Nod.Sign.NO, run(0.3f, *shake))
        // A linear value of 4 holds back both signs.
        assertNull(run(4f, *nod)); assertNull(run(4f, *shake))
        // Pitch that stays at -9 instead of coming back gives no sign.
        assertNull(run(0.3f, 0f to 0f, 0f to -15f, 0f to -9f))
    }

    @Test fun jsonAndLens() {
        // Numbers come back as Double, and nested arrays, objects and null are kept.
        assertEquals(mapOf("n" to 300.0, "a" to listOf(1.0, mapOf("b" to null)), "s" to "x"), Json.obj("""{"n":300,"a":[1,{"b":null}],"s":"x"}"""))
        // A non-object top level and malformed text both give null.
        assertNull(Json.obj("[1]")); assertNull(Json.obj("{nope"))
        assertEquals(mapOf("do" to "copy", "text" to "\"a\""), Json.obj(Json.write(mapOf("do" to "copy", "text" to "\"a\""))))
        // Forty characters are cut to 35 plus an ellipsis.
        assertEquals("12345678901234567890123456789012345…", Lens.clip("1234567890".repeat(4)))
        // At width 6, words are joined up to the width, a seven-letter word splits into 6 + 1, and
        // the blank line stays as "".
        assertEquals(listOf("aa bb", "cccccc", "c", "", "d"), Lens.wrap("aa bb ccccccc\n\nd", 6))
        assertEquals("5:00" to "1:00:00", Lens.clock(300) to Lens.clock(3600))
        // A long left side is cut so the row with its right part is exactly Lens.W long.
        assertEquals(Lens.W, Lens.row("가".repeat(40), "12분").length)
        // With an empty right part the text is returned unpadded.
        assertEquals("짧은 줄", Lens.row("짧은 줄", ""))
    }
}
