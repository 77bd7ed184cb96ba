/*
 * Stand-in for the glasses' camera, a device: a Robolectric shadow of android.hardware.Camera
 * whose takePicture hands over the bytes of a small plain JPEG, stubs/shot.jpg, or the file that
 * -Dshot names.
 */
package stubs

import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.File

@Suppress("DEPRECATION")
@Implements(Camera::class)
class ShotCamera : ShadowCamera() {
    @RealObject private lateinit var cam: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val bytes = System.getProperty("shot")?.let { File(it).readBytes() }
            ?: ShotCamera::class.java.getResourceAsStream("/shot.jpg")!!.use { it.readBytes() }
        shutter?.onShutter()
        jpeg?.onPictureTaken(bytes, cam)
    }
}
