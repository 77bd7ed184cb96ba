package com.garritec.act

import com.garritec.kit.Deed

/**
 * Wish(소원) — 적어둔 부탁 줄을 기록으로 모아 두고, 저장 형식으로 쓰고 읽으며,
 * Deed로 풀어 보여줄 줄과 읽어줄 말을 만든다.
 */
object Wish {
    /** 간직하는 기록 수의 상한. */
    const val MAX = 20

    /** 적어둔 기록 한 줄 — 시각, Deed 줄, 성공 여부, 메시지. */
    data class Past(val at: Long, val line: String, val ok: Boolean, val msg: String)

    /** 길게 눌러 말없이 고르는 부탁. */
    val QUICK = listOf(
        "일정에 넣어줘",
        "연락처에 넣어줘",
        "이 와이파이에 붙여줘",
        "여기 가는 길 알려줘",
        "이 글 복사해줘",
        "이 주소 열어줘",
        "이 번호로 전화",
    )

    /** 적어두기 — 직전 줄을 앞에 두고 상한에서 끊는다. */
    fun add(all: List<Past>, past: Past): List<Past> = (listOf(past) + all).take(MAX)

    /** 저장 형식 — 기록마다 한 줄, 칸은 탭. 칸 안의 탭·줄바꿈은 공백으로
     *  접는다. */
    fun write(all: List<Past>): String = all.joinToString("\n") { p ->
        listOf(
            p.at,
            if (p.ok) 1 else 0,
            p.msg.replace('\t', ' ').replace('\n', ' '),
            p.line.replace('\t', ' ').replace('\n', ' '),
        ).joinToString("\t")
    }

    /** write의 형식을 읽는다 — 칸이 모자라거나 시각이 숫자가 아닌 줄은 건너뛴다. */
    fun read(s: String?): List<Past> = (s ?: "").split('\n').mapNotNull { ln ->
        val p = ln.split('\t')
        if (p.size >= 4 && p[3].isNotBlank())
            p[0].toLongOrNull()?.let { at -> Past(at, p[3], p[1] == "1", p[2]) }
        else null
    }

    /** 기록 한 줄을 Deed로 풀어 보여줄 줄로 — 풀지 못하면 null. */
    fun row(p: Past): String? = when (val pr = Deed.parse(p.line)) {
        is Deed.Parsed.Ok -> (if (p.ok) "✓ " else "✗ ") + Deed.line(pr.deed)
        is Deed.Parsed.No -> null
    }

    /** 경과 시간을 분·시간·일 단위로 — 1분 밑은 빈 글. */
    fun ago(ms: Long): String = when {
        ms < 60_000L -> ""
        ms < 3_600_000L -> "${ms / 60_000}분"
        ms < 86_400_000L -> "${ms / 3_600_000}시간"
        else -> "${ms / 86_400_000}일"
    }

    /** 카드를 말로 — 비어 있지 않은 칸만 한 호흡으로 잇는다. */
    fun speak(card: Deed.Card): String = listOf(card.head, card.big, card.title, card.warn)
        .filter { it.isNotBlank() }.joinToString(". ") + ". 끄덕이면 합니다."
}
