/*
 * Stand-in for the vision model behind Mind, a server that can't be had here: an HTTP server on
 * 127.0.0.1 at the port and path of the manifest's "mind.url", answering chat-completions
 * requests. It cannot see, so it decides from the words of the request alone: the kind whose word
 * appears, the fields from the words (a date, a time, minutes, a URL, an e-mail, a phone number,
 * the other words as title, name, place or text), and "none" when no kind word is said. A
 * correction turn (Deed.fix) gets the earlier JSON back with "X 말고 Y" / "X가 아니라 Y" applied.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URL

object Model {
    private var server: HttpServer? = null
    /** The last request body. */
    @Volatile var last = ""

    private val kinds = listOf("일정" to "event", "연락처" to "contact", "와이파이" to "wifi", "알람" to "alarm",
        "타이머" to "timer", "길" to "map", "전화" to "call", "주소" to "link", "링크" to "link", "복사" to "copy")
    private val filler = setOf("이", "이거", "여기", "가는", "번호로", "에")

    /** Serves [url] until [stop]. */
    fun start(url: String) {
        if (server != null) return
        val u = URL(url)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", u.port), 0).apply {
            createContext(u.path) { ex ->
                val out = try { answer(String(ex.requestBody.readBytes())).toByteArray() } catch (e: Exception) { null }
                ex.sendResponseHeaders(if (out == null) 400 else 200, out?.size?.toLong() ?: -1)
                out?.let { ex.responseBody.write(it) }
                ex.close()
            }
            start()
        }
    }

    fun stop() { server?.stop(0); server = null }

    private fun answer(body: String): String {
        last = body
        val c = JSONObject(body).getJSONArray("messages").getJSONObject(1).get("content")
        val text = if (c is JSONArray) (0 until c.length()).map { c.getJSONObject(it) }
            .first { it.optString("type") == "text" }.getString("text") else c.toString()
        val msg = JSONObject().put("role", "assistant").put("content", reply(text))
        return JSONObject().put("choices", JSONArray().put(JSONObject().put("message", msg))).toString()
    }

    private fun none(why: String) = JSONObject().put("do", "none").put("why", why).toString()

    /** The JSON that the user's turn asks for. */
    private fun reply(user: String): String {
        Regex("앞서 정한 일: (\\{.*\\})\n고칠 말: \"(.*)\"").find(user)?.let { m ->
            val (old, said) = m.destructured
            val sw = Regex("(.+?)(?: 말고|가 아니라|이 아니라) (.+)").find(said) ?: return old
            return old.replace(sw.groupValues[1].trim(), sw.groupValues[2].trim())
        }
        val said = Regex("한 말: \"(.*)\"").find(user)?.groupValues?.get(1)
            ?: return none("사진만으로는 할 일을 정하지 못했습니다")
        val kind = kinds.firstOrNull { said.contains(it.first) }?.second
            ?: return none("무엇을 할지 말에서 찾지 못했습니다")
        var rest = said
        fun take(re: String) = Regex(re).find(rest)?.value?.also { rest = rest.replaceFirst(it, " ") }
        val url = take("https?://\\S+")
        val email = take("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
        val date = take("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2})?")
        val time = take("\\d{1,2}:\\d{2}")
        val mins = take("\\d+ ?분")?.filter { it.isDigit() }?.toInt()
        val phone = take("\\+?\\d[\\d -]{6,}\\d")
        val words = rest.split(' ').filter { w ->
            w.isNotEmpty() && w !in filler && !w.endsWith("줘") && kinds.none { w.startsWith(it.first) }
        }
        val all = words.joinToString(" ")
        val o = JSONObject().put("do", kind)
        when (kind) {
            "event" -> o.put("title", all).put("start", if (date != null && time != null && 'T' !in date) "${date}T$time" else date)
            "contact" -> o.put("name", all).put("phone", phone).put("email", email)
            "wifi" -> o.put("ssid", words.getOrNull(0)).put("pass", words.getOrNull(1))
            "alarm" -> o.put("time", time).put("label", all)
            "timer" -> o.put("seconds", mins?.let { it * 60 }).put("label", all)
            "map" -> o.put("place", all)
            "call" -> o.put("phone", phone)
            "link" -> o.put("url", url)
            "copy" -> o.put("text", all)
        }
        return o.toString()
    }
}
