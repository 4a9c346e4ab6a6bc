package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** The audio track laid under the video and where it starts. */
class AudioOverlaySettings : StateObservable() {
    /**
     * The event names must equal the strings the event accessors compare against.
     */
    var startInNanoseconds by event(0L, "AudioOverlaySettings.START_TIME")
    var audioOverlay by event<AudioTrackAsset?>(null, "AudioOverlaySettings.AUDIO_OVERLAY_SELECTED")

    /** The part of the overlay's audio that is used: all of it. */
    val segment get() = Segment(audioOverlay?.audioSource?.fetchFormatInfo())
    /**
     * A new Segment on every read, built from the current overlay.
     */
    val durationInNanoseconds get() = segment.durationInNanoseconds

    /**
     * All zero with no overlay or an unreadable file. Offset is always 0 because the whole audio
     * is used.
     */
    class Segment(format: AudioSource.FormatInfo?) {
        val offsetInNanoseconds = 0L
        val durationInNanoseconds = format?.durationInNanoseconds ?: 0L
        val sampleRate = format?.sampleRate ?: 0
        val channelCount = format?.channelCount ?: 0
    }
}
