/*
 * The glasses' camera, on android.hardware.Camera: start opens it with a running preview, shot
 * hands over one JPEG and starts the preview again, stop releases it. Failures come back as a
 * short reason for the lens.
 */
package com.garritec.kit

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera

/** Takes photos for the lens. */
@Suppress("DEPRECATION")
class Eye(a: Context) {
    private var cam: Camera? = null

    /** Opens the camera; [ready] once the preview runs, else [failed]. */
    fun start(ready: () -> Unit, failed: (String) -> Unit) {
        stop()
        try {
            val c = Camera.open() ?: return failed("카메라가 없습니다")
            cam = c
            c.setPreviewTexture(SurfaceTexture(0))
            c.startPreview()
        } catch (e: Exception) { stop(); return failed("카메라를 열지 못했습니다") }
        ready()
    }

    /** One JPEG to [ok], or a reason to [failed]. */
    fun shot(ok: (ByteArray) -> Unit, failed: (String) -> Unit) {
        val c = cam ?: return failed("카메라가 켜져 있지 않습니다")
        try {
            c.takePicture(null, null) { jpeg, _ ->
                runCatching { c.startPreview() }
                if (jpeg == null || jpeg.isEmpty()) failed("사진을 찍지 못했습니다") else ok(jpeg)
            }
        } catch (e: Exception) { failed("사진을 찍지 못했습니다") }
    }

    fun stop() { cam?.release(); cam = null }
}
