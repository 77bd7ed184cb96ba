/*
 * The model client. ask posts one chat-completions request (the system text, then the user text
 * with the photo as a JPEG data URL) to the endpoint that the manifest's "mind.url" meta-data
 * names, off the main thread, and answers on the main thread. cancel drops the call under way.
 */
package com.garritec.kit

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Base64

/** Asks the model and hands back its reply text. */
class Mind(private val a: Context) {
    /** What one ask hands back. */
    interface To {
        fun done(whole: String)
        fun failed(reason: String)
    }

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var call = 0
    @Volatile private var conn: HttpURLConnection? = null

    /**
     * Asks with at most [tokens] reply tokens within [ms]; [json] asks for a JSON-only reply.
     * [jpeg], when given, goes with the user text.
     */
    fun ask(system: String, user: String, jpeg: ByteArray?, tokens: Int, ms: Int, json: Boolean, to: To) {
        cancel()
        val n = call
        val meta = a.packageManager.getApplicationInfo(a.packageName, PackageManager.GET_META_DATA).metaData
        val parts = listOf(mapOf("type" to "text", "text" to user)) + listOfNotNull(jpeg?.let {
            mapOf("type" to "image_url", "image_url" to mapOf("url" to "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(it)))
        })
        val body = Json.write(mapOf(
            "model" to meta?.getString("mind.model"), "max_tokens" to tokens,
            "messages" to listOf(mapOf("role" to "system", "content" to system), mapOf("role" to "user", "content" to parts)),
        ) + if (json) mapOf("response_format" to mapOf("type" to "json_object")) else emptyMap())
        Thread {
            val (ok, text) = try { true to post(meta?.getString("mind.url").orEmpty(), body, ms) }
            catch (e: SocketTimeoutException) { false to "모델이 제때 답하지 않았습니다" }
            catch (e: Exception) { false to (e.message?.takeIf { it.startsWith("모델") } ?: "모델에 연결하지 못했습니다") }
            main.post { if (n == call) if (ok) to.done(text) else to.failed(text) }
        }.start()
    }

    /** Stops the call under way; nothing of it is answered. */
    fun cancel() { call++; conn?.disconnect() }

    /** The reply's message text, or an exception whose message is the reason. */
    private fun post(url: String, body: String, ms: Int): String {
        val c = URL(url).openConnection() as HttpURLConnection
        conn = c
        c.connectTimeout = ms; c.readTimeout = ms; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        if (c.responseCode !in 200..299) throw Exception("모델 오류입니다 (${c.responseCode})")
        val o = Json.obj(c.inputStream.use { String(it.readBytes()) })
        val m = ((o?.get("choices") as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("message") as? Map<*, *>
        return (m?.get("content") as? String)?.takeIf { it.isNotBlank() } ?: throw Exception("모델 답에 글이 없습니다")
    }
}
