/*
 * Lets a bound client receive the current media length in milliseconds.
 */
package ba.maktaba.piktus.SERVICES.AUDIO_PLAYER

interface AudioServicePlayerCallback {
    fun onDurationChanged(duration: Int)
}
