package fr.evbeno.ludovive.play

// Fires once when z goes from face-up (> 0.65) to face-down (<= -0.65) and stays there for 400 ms.
class FlipGate {
    private var neutral = false
    private var since: Long? = null
    private var consumed = false
    fun sample(z: Float, time: Long): Boolean {
        if (!z.isFinite() || consumed) return false
        // A face-up reading must come first, so a device that starts face-down never fires.
        if (z > .65f) { neutral = true; since = null }
        // Any reading above -0.65 restarts the timer, so the 400 ms must be continuous.
        if (!neutral || z > -.65f) { since = null; return false }
        val start = since ?: time.also { since = it }; if (time - start < 400) return false
        consumed = true; return true
    }
}
