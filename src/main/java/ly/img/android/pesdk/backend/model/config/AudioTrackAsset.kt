package ly.img.android.pesdk.backend.model.config

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource

/** An audio track of the editor; title, artist and cover, where given, win over the file's. */
class AudioTrackAsset(
    val id: String,
    val audioSource: AudioSource,
    val title: String? = null,
    val artist: String? = null,
    val cover: ImageSource? = null
) {
    /**
     * Empty when neither the asset nor the file gives one.
     */
    fun fetchTitle() = title ?: audioSource.fetchTitle() ?: ""

    fun fetchArtist() = artist ?: audioSource.fetchArtist() ?: ""

    /**
     * Whole seconds, truncated: 125.9 s gives 125. Gives 0 for an unreadable file.
     */
    fun fetchDuration() = ((audioSource.fetchFormatInfo()?.durationInNanoseconds ?: 0L) / 1_000_000_000L).toInt()

    fun fetchCover() = cover?.bitmap
}
