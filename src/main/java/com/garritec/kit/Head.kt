/*
 * The head's motion from the glasses' sensors: the (game) rotation vector gives where the wearer
 * looks, as yaw (compass heading) and pitch (up is positive) in degrees, and the linear
 * acceleration gives how hard the body moves. Samples arrive on the main thread.
 */
package com.garritec.kit

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/** Head pose and body motion, for Nod. */
class Head(a: Context) : SensorEventListener {
    /** Where the wearer looks, in degrees. */
    class Pose(val yaw: Float, val pitch: Float)

    private val sm = a.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /** Who gets the samples; LensActivity.tools borrows it while its menu is open. */
    internal var on: ((Pose, Float) -> Unit)? = null
    private var lin = 0f
    private val rot = FloatArray(9)

    /** Sends every rotation sample to [l] with the latest linear acceleration. */
    fun start(l: (Pose, Float) -> Unit) {
        sm.unregisterListener(this); on = l
        val turn = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            ?: sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        for (s in listOfNotNull(turn, sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)))
            sm.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() { sm.unregisterListener(this); on = null }

    override fun onSensorChanged(e: SensorEvent) {
        val v = e.values
        if (e.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) { lin = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]); return }
        SensorManager.getRotationMatrixFromVector(rot, v)
        // The glasses look along the device's -Z: that direction in world axes (east, north, up).
        val (x, y, z) = Triple(-rot[2], -rot[5], -rot[8])
        val deg = (180 / Math.PI).toFloat()
        on?.invoke(Pose(atan2(x, y) * deg, asin(z.coerceIn(-1f, 1f)) * deg), lin)
    }

    override fun onAccuracyChanged(s: Sensor, acc: Int) {}
}
