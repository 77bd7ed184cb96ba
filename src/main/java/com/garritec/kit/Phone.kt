/*
 * The link to the phone through the HUD connector, another app on the glasses that is paired with
 * its phone app. Both calls go to the connector's ContentProvider: "linked" answers whether a
 * phone is paired, "send" hands it Deed.write's JSON and answers ok and a detail.
 */
package com.garritec.kit

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

/** Sends cards to the phone. */
class Phone(private val a: Context) {
    companion object {
        /** The connector's provider. */
        const val AUTH = "com.garritec.hud.link"
    }

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var call = 0

    /** null: no connector installed, false: no phone paired, true: linked. */
    fun linked(): Boolean? = a.contentResolver.acquireUnstableContentProviderClient(AUTH)?.use { c ->
        runCatching { c.call("linked", null, null)?.getBoolean("linked") }.getOrNull() ?: false
    }

    /** Sends [d] off the main thread; [then] gets the connector's ok and detail on it. */
    fun send(d: Deed.One, then: (Boolean, String) -> Unit) {
        val n = call
        val json = Deed.write(d)
        Thread {
            val b = runCatching { a.contentResolver.call(Uri.parse("content://$AUTH"), "send", json, null) }.getOrNull()
            main.post {
                if (n != call) return@post
                if (b == null) then(false, "HUD 커넥터에 보내지 못했습니다")
                else then(b.getBoolean("ok"), b.getString("detail").orEmpty())
            }
        }.start()
    }

    /** Drops the answers still to come. */
    fun cancel() { call++ }
}
