/*
 * Stand-in for the HUD connector app on the glasses and the phone paired with it, other programs:
 * a ContentProvider that the start registers under Phone.AUTH. "linked" answers [linked]; "send"
 * is refused while no phone is linked, else the phone's part is kept in [done] and answered ok
 * with a detail made from the card's kind.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject

class Hud : ContentProvider() {
    companion object {
        /** Whether a phone is paired; the start sets it. */
        @Volatile var linked = true
        /** The cards the phone was handed, oldest first. */
        val done: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        private val did = mapOf(
            "event" to "일정에 넣었습니다", "contact" to "연락처에 넣었습니다", "wifi" to "와이파이를 기억했습니다",
            "alarm" to "알람을 맞췄습니다", "timer" to "타이머를 시작했습니다", "map" to "지도에서 길을 열었습니다",
            "call" to "전화 앱에 번호를 띄웠습니다", "link" to "주소를 열었습니다", "copy" to "글을 복사했습니다",
        )
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
        when (method) {
            "linked" -> putBoolean("linked", linked)
            "send" -> if (!linked) {
                putBoolean("ok", false); putString("detail", "휴대폰이 이어져 있지 않습니다")
            } else {
                val kind = JSONObject(arg.orEmpty()).optString("do")
                done += arg.orEmpty()
                putBoolean("ok", true); putString("detail", "휴대폰: " + (did[kind] ?: "받았습니다"))
            }
        }
    }

    override fun onCreate() = true
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
