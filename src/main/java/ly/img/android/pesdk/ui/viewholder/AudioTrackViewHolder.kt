/*
 * Shows one audio track as a list row in two steps, both looking the asset up by the item in the
 * AudioTrackAsset map from AssetConfig. The one-argument bindData fills title, artist and any
 * thumbnail at once. createAsyncData then builds an ArtistInfo with duration and cover, which the
 * two-argument bindData applies. Selection highlights the content holder and enables the
 * play/pause icon.
 */
package ly.img.android.pesdk.ui.viewholder

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.widgets.ImageSourceView

import kotlin.math.floor
import kotlin.math.roundToInt

@Keep
class AudioTrackViewHolder @Keep constructor(view: View) :
    DataSourceListAdapter.DataSourceViewHolder<AudioTrackItem, AudioTrackViewHolder.ArtistInfo>(view), View.OnClickListener {
    /**
     * Decoded only on first use, at 64 density-scaled pixels square, e.g. 128×128 at density 2.0.
     */
    private val defaultCover by lazy {
        ImageSource.create(R.drawable.imgly_placeholder_album_cover)
            .getBitmap((64 * uiDensity).roundToInt(), (64 * uiDensity).roundToInt(), true)
    }
    private val assetConfig = stateHandler.getSettingsModel(AssetConfig::class.java)

    /**
     * Any of these lookups may return null, so every use is null-safe and a layout lacking a view
     * skips that part.
     */
    private val imageView = view.findViewById<ImageSourceView?>(R.id.image)
    private val labelView = view.findViewById<TextView?>(R.id.label)
    private val artistView = view.findViewById<TextView?>(R.id.artist)
    private val durationView = view.findViewById<TextView?>(R.id.duration)
    private val playPauseIconView = view.findViewById<View?>(R.id.play_pause_icon)
    /**
     * Only this holder receives clicks, not the whole row.
     */
    private val contentHolder = view.findViewById<View?>(R.id.contentHolder)?.also {
        it.setOnClickListener(this)
    }

    override fun createAsyncData(data: AudioTrackItem): ArtistInfo? {
        val asset = data.getData(assetConfig.getAssetMap(AudioTrackAsset::class.java))

        if (asset != null) {
            return ArtistInfo(
                title = asset.fetchTitle(),
                artist = asset.fetchArtist(),
                durationInSeconds = asset.fetchDuration(),
                cover = if (!data.hasThumbnail() && imageView != null) {
                    asset.fetchCover() ?: defaultCover
                } else {
                    null
                }
            )
        } else {
            // Without a matching asset no ArtistInfo is produced.
            return null
        }
    }


    override fun bindData(data: AudioTrackItem) {
        val asset = data.getData(assetConfig.getAssetMap(AudioTrackAsset::class.java))

        // Empty text stops a reused row from keeping an old title when the asset is missing.
        labelView?.text = asset?.title ?: ""
        artistView?.text = asset?.artist ?: ""

        // Items with a thumbnail get it here, and the others get their cover in the later bind.
        if (data.hasThumbnail()) {
            data.thumbnailSource?.let {
                imageView?.setImageSource(it)
            }
        }

    }

    override fun bindData(data: AudioTrackItem, artistInfo: ArtistInfo) {
        super.bindData(data, artistInfo)

        labelView?.text = artistInfo.title
        artistView?.text = artistInfo.artist

        durationView?.let {
            val totalSeconds = artistInfo.durationInSeconds

            // Splits whole seconds into minutes and leftover seconds, e.g. 135 gives 2 and 15.
            val min = floor(totalSeconds / 60f).toLong()
            val sec = (totalSeconds - min * 60f).toLong()
            it.text = it.resources.getString(R.string.vesdk_audio_composition_track_time, min, sec)
        }

        // A null cover leaves whatever image the first bind set.
        artistInfo.cover?.let {
            imageView?.setImageBitmap(it)
        }
    }

    data class ArtistInfo(
        val title: String,
        val artist: String,
        val durationInSeconds: Int,
        val cover: Bitmap?)

    override fun setSelectedState(selected: Boolean) {
        contentHolder?.isSelected = selected
        playPauseIconView?.isEnabled = selected
    }

    override fun onClick(view: View) {
        // The click is dispatched before the selection.
        dispatchOnItemClick()
        dispatchSelection()
    }
}
