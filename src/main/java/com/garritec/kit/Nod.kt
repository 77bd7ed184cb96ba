/*
 * Reads a nod or a head shake from the head's pose. A watcher takes its first calm sample as
 * rest: a clear dip of the pitch that comes back is a nod, a clear swing of the yaw to both sides
 * a shake. While the body moves (large linear acceleration) it starts over.
 */
package com.garritec.kit

/** Nod (yes) or shake (no) from head samples. */
object Nod {
    enum class Sign { YES, NO }

    /** Degrees the pitch must dip, and may still be off when it is back. */
    const val DIP = 12f
    const val BACK = 5f
    /** Degrees the yaw must swing to each side. */
    const val SWING = 12f
    /** Linear acceleration (m/s²) above which the body counts as moving. */
    const val MOVE = 2.5f

    /** One watcher per card, fed every head sample. */
    class Watch {
        private var yaw0 = Float.NaN
        private var pitch0 = 0f
        private var dip = false
        private var left = false
        private var right = false

        /** A sign once one is complete, else null. */
        fun feed(lin: Float, yaw: Float, pitch: Float): Sign? {
            if (lin > MOVE || yaw0.isNaN()) {
                yaw0 = if (lin > MOVE) Float.NaN else yaw; pitch0 = pitch
                dip = false; left = false; right = false
                return null
            }
            val dy = ((yaw - yaw0) % 360f + 540f) % 360f - 180f  // across ±180°
            val dp = pitch - pitch0
            if (dp < -DIP) dip = true
            if (dy < -SWING) left = true
            if (dy > SWING) right = true
            val sign = when {
                dip && dp > -BACK -> Sign.YES
                left && right -> Sign.NO
                else -> return null
            }
            yaw0 = Float.NaN
            return sign
        }
    }
}
