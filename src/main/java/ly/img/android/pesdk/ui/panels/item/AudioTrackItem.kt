package ly.img.android.pesdk.ui.panels.item

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.viewholder.AudioTrackViewHolder

/** A row of the audio track list: the id of its AudioTrackAsset. */
class AudioTrackItem(val id: String, val thumbnailSource: ImageSource? = null) {
    /**
     * Every item uses the same layout and holder, which the adapter's view reuse relies on.
     */
    val layout get() = R.layout.imgly_list_item_audio_track
    val viewHolderClass get() = AudioTrackViewHolder::class.java

    fun hasThumbnail() = thumbnailSource != null

    /**
     * Null when the map has no asset with this id.
     */
    fun <T> getData(map: Map<String, T>): T? = map[id]
}
