package fr.evbeno.ludovive.gesture

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import fr.evbeno.ludovive.play.FlipGate
import kotlin.math.sqrt

/**
 * Accelerometer gestures: face-down when the phone is turned face down (FlipGate's rule) and, while
 * a target device is set, shake toward it when the phone is shaken.
 */
class AndroidSensorGestureSource(context: Context) : GestureSignalSource {
    override val transport = GestureTransport.Sensors
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val normalizer = GestureNormalizer()
    private var sessionCode = ""
    private var localDeviceId = ""
    private var emit: (CanonicalGestureEvent) -> Unit = {}
    private var targetDeviceId: String? = null
    private var flip = FlipGate()
    private var lastShake = 0L

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val (x, y, z) = event.values
            val time = event.timestamp / 1_000_000
            // z / g is the share of gravity along the screen normal. A fired gate is replaced, so
            // the next flip needs the phone face up again first.
            if (flip.sample(z / SensorManager.GRAVITY_EARTH, time)) {
                flip = FlipGate()
                emit(normalizer.faceDown(sessionCode, localDeviceId, 0.78f))
            }
            val target = targetDeviceId ?: return
            // A shake is a jolt above 2.5 g; jolts within a second of the last shake belong to it.
            if (sqrt(x * x + y * y + z * z) > 2.5f * SensorManager.GRAVITY_EARTH && time - lastShake > 1_000) {
                lastShake = time
                emit(normalizer.shakePhones(sessionCode, localDeviceId, target, 0.82f))
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /** A null id stops shake gestures. */
    fun setTargetDevice(deviceId: String?) {
        targetDeviceId = deviceId
    }

    /** Without an accelerometer nothing is emitted. Events are emitted on the main thread. */
    override fun start(sessionCode: String, localDeviceId: String, emit: (CanonicalGestureEvent) -> Unit) {
        stop()
        this.sessionCode = sessionCode
        this.localDeviceId = localDeviceId
        this.emit = emit
        flip = FlipGate()
        manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    override fun stop() {
        manager.unregisterListener(listener)
    }
}
