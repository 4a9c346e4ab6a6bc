/*
 * Tests the audio overlay parts under Robolectric with WAV files written on the fly: track rows
 * and their async binding, the slider's waveform and drag, event routing, snapping and range
 * loudness. The helpers write WAVs, pump the main looper until background work posts back, and
 * touch in window coordinates.
 */
package ly.img.android.pesdk

import android.app.Activity
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.*
import android.widget.*
import java.io.File
import java.nio.*
import kotlin.concurrent.withLock
import kotlin.math.sin
import ly.img.android.pesdk.backend.decoder.*
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.*
import ly.img.android.pesdk.backend.model.state.manager.*
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.widgets.AudioPlayWindowSliderView
import ly.img.android.pesdk.utils.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Writes target/[name]: half silence, then a tone in every channel; [tags]: title, artist. */
fun writeWav(name: String, channels: Int, seconds: Int = 4, rate: Int = 8000, vararg tags: String): File {
    // Each tag gets a closing NUL and is padded to an even length, matching the reader's pad rule;
    // "Rise" becomes 6 bytes.
    val info = tags.map { (it + "\u0000").toByteArray().let { text -> text.copyOf(text.size + text.size % 2) } }
    // 12 bytes for the LIST id, its size and INFO, plus 8 header bytes per tag.
    val infoSize = if (tags.isEmpty()) 0 else 12 + info.sumOf { 8 + it.size }
    val count = seconds * rate * channels
    // The 44 bytes cover the RIFF header, the 16-byte fmt chunk with its header, and the data
    // chunk header.
    val wav = ByteBuffer.allocate(44 + infoSize + count * 2).order(ByteOrder.LITTLE_ENDIAN)
    wav.put("RIFF".toByteArray()).putInt(wav.capacity() - 8).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
        .putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
    // The xxxx placeholder, 8 bytes before the position after INFO, is overwritten with the list
    // size counted from INFO on.
    if (tags.isNotEmpty()) wav.put("LISTxxxxINFO".toByteArray()).putInt(wav.position() - 8, infoSize - 8)
    // The first tag is the title and the second the artist; a third tag would be out of range.
    info.forEachIndexed { i, text -> wav.put(listOf("INAM", "IART")[i].toByteArray()).putInt(text.size).put(text) }
    wav.put("data".toByteArray()).putInt(count * 2)
    // The first half of the interleaved samples is silence, so in stereo both channels carry the
    // tone for the second half, peaking near 20000.
    for (i in 0 until count) wav.putShort(if (i < count / 2) 0 else (20000 * sin(i * 0.3)).toInt().toShort())
    return File("target", name).apply { writeBytes(wav.array()) }
}

fun idleUntil(done: () -> Boolean) {
    // Up to 500 rounds, about five seconds of sleeps, because adapter and slider work runs on
    // other threads and posts back.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

/**
 * Actions 0, 1 and 2 are down, up and move, and the coordinates are window coordinates.
 */
fun Activity.touch(action: Int, x: Float, y: Float) = window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

/** The host's part: two tracks in a list, the slider below, and a tap that chooses the track. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioCompositionExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val state = StateHandler(activity)
        val assets = state.getSettingsModel(AssetConfig::class.java).getAssetMap(AudioTrackAsset::class.java)
        assets["rise"] = AudioTrackAsset("rise", AudioSource(writeWav("rise.wav", 1, 4, 8000, "Rise", "The Examples")))
        assets["stereo"] = AudioTrackAsset("stereo", AudioSource(writeWav("stereo.wav", 2)), "Stereo Rise", "Two Channels")
        state.getSettingsModel(TrimSettings::class.java).trimDurationInNanoseconds = 2_000_000_000L
        state.getSettingsModel(VideoState::class.java).resultFramePresentationTimeInNano = 400_000_000L
        val overlay = state.getSettingsModel(AudioOverlaySettings::class.java)
        val list = ListView(activity)
        list.adapter = DataSourceListAdapter(assets.keys.sorted().map { AudioTrackItem(it) }).apply {
            onItemClickListener = { overlay.audioOverlay = assets[it.id] }
        }
        val slider = AudioPlayWindowSliderView(activity)
        activity.setContentView(LinearLayout(activity).apply { orientation = 1; setBackgroundColor(0xFF202020.toInt()); addView(list, -1, 300); addView(slider, -1, 120) })
        // Row 1's duration is filled only by the async bind posted from its background thread.
        idleUntil { list.childCount == 2 && list.getChildAt(1).text(R.id.duration).isNotEmpty() }
        list.getChildAt(1).performClick()
        idleUntil { slider.wavesCache.size > 1 }
        for (row in (0..1).map { list.getChildAt(it) }) println(listOf(R.id.label, R.id.artist, R.id.duration).map { row.text(it) } + row.isSelected)

        println("start before: ${overlay.startInNanoseconds} ns")
        // Mid-height of the 120-pixel slider, in window coordinates.
        val y = IntArray(2).also { slider.getLocationInWindow(it) }[1] + 60f
        // Drags left from x 250 to 90: a down, then moves every 20 pixels, then an up.
        for (x in 250 downTo 90 step 20) activity.touch(if (x == 250) 0 else if (x == 90) 1 else 2, x.toFloat(), y)
        println("start after: ${overlay.startInNanoseconds} ns")

        val screen = activity.window.decorView.let { root -> Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) } }
        File("target/example.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioCompositionTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, state and
     * models.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val state = StateHandler(activity)
    private val overlay = model<AudioOverlaySettings>()
    private val video = model<VideoState>()

    private inline fun <reified T : StateObservable> model() = state.getSettingsModel(T::class.java)

    @Test
    fun trackRowsShowTheirAssetsAndSelectOnTap() {
        val assets = model<AssetConfig>().getAssetMap(AudioTrackAsset::class.java)
        val cover = ImageSource.create(R.drawable.imgly_audio_select_left)
        // Mono, 125 s at 100 Hz, so its duration shows as 2:05; it has a given title and cover but
        // no artist.
        assets["a"] = AudioTrackAsset("a", AudioSource(writeWav("a.wav", 1, 125, 100)), "Set", cover = cover)
        assets["b"] = AudioTrackAsset("b", AudioSource(writeWav("b.wav", 2, 4, 8000, "Title", "Artist")))
        val list = ListView(activity)
        val clicks = ArrayList<String>()
        val adapter = DataSourceListAdapter(listOf("a", "b", "none").map { AudioTrackItem(it) })
        list.adapter = adapter.apply { onItemClickListener = { clicks += it.id + list.getChildAt(1).isSelected } }
        val texts = { row: View -> listOf(R.id.label, R.id.artist, R.id.duration).map { row.text(it) } }
        // A row bound synchronously, outside the list, has no duration yet; that text comes only
        // from the async bind.
        assertEquals(listOf("Set", "", ""), texts(adapter.getView(0, null, list)))

        activity.setContentView(list)
        idleUntil { list.childCount == 3 && (0..1).all { list.getChildAt(it).text(R.id.duration) != "" } }
        val rows = (0..2).map { list.getChildAt(it) }
        // Row a shows its given title and 2:05, row b its file's tags and 0:04, and row none
        // nothing.
        assertEquals(listOf("Set", "", "2:05", "Title", "Artist", "0:04", "", "", ""), rows.flatMap(texts))
        // Row a's image is its 6-pixel-wide cover; the rows without a cover show a 64-pixel-wide
        // image.
        assertEquals(listOf(6, 64, 64), rows.map { (it.findViewById<ImageView>(R.id.image)!!.drawable as BitmapDrawable).bitmap.width })

        rows[1].performClick()
        rows[0].performClick()
        // Each entry records whether row b was selected at click time. The listener runs before
        // the click's own selection, so b's click sees false and a's sees true.
        assertEquals(listOf("bfalse", "atrue"), clicks)
        assertEquals(listOf(true, false, false, true, false, false), rows.map { it.isSelected } + rows.map { it.findViewById<View>(R.id.play_pause_icon)!!.isEnabled })
    }

    @Test
    fun sliderDrawsTheWaveformAndDragsTheStart() {
        model<TrimSettings>().apply { trimDurationInNanoseconds = 2_000_000_000; startTimeInNanoseconds = 300_000_000 }
        video.resultFramePresentationTimeInNano = 250_000_000
        val slider = AudioPlayWindowSliderView(activity)
        activity.setContentView(slider, ViewGroup.LayoutParams(300, 120))
        val bitmap = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888)
        val draw = { slider.updateLock.withLock { slider.draw(Canvas(bitmap.apply { eraseColor(0) })) } }
        // The area spans x 50 to 250 at 10 ms a pixel; with a start of 1 s the tone begins at x 150.
        fun bar(from: Int, to: Int) = (from..to).map { x ->
            (36..84).count { Color.alpha(bitmap.getPixel(x, it)) > 200 } to bitmap.getPixel(x, 60)
        }.maxBy { it.first * 256 + Color.alpha(it.second) }
        for (channels in 1..2) {
            val cache = slider.wavesCache
            overlay.audioOverlay = AudioTrackAsset("", AudioSource(writeWav("slider$channels.wav", channels)))
            overlay.startInNanoseconds = 1_000_000_000
            // Redraws on every poll until the cache object changes and the amber pixel at (52, 34)
            // appears.
            idleUntil { draw(); slider.wavesCache !== cache && bitmap.getPixel(52, 34) == 0xFFFFC107.toInt() }
            draw()
            // Four column ranges: two over silence and two over the tone, the last one beyond the
            // area's right edge at x 250.
            val bars = listOf(bar(57, 72), bar(80, 145), bar(155, 240), bar(256, 299))
            // Colours at mid-height: blue in columns 57 to 72, white inside the area, and grey
            // beyond it; (247, 34) is amber.
            assertEquals(listOf(0xFF2677FD.toInt(), -1, -1, 0xFF606060.toInt(), 0xFFFFC107.toInt()), bars.map { it.second } + bitmap.getPixel(247, 34))
            // Silence gives columns with fewer than 6 opaque pixels, and the tone gives taller
            // ones.
            assertEquals(listOf(true, true, false, false), bars.map { it.first < 6 })
        }

        val origin = IntArray(2).also { slider.getLocationInWindow(it) }
        val root = activity.window.decorView as ViewGroup
        // Each step is an action and an x relative to the slider's left edge, from a down at 150
        // to an up at 600.
        val steps = listOf(0 to 150, 2 to 100, 2 to 40, 2 to -200, 2 to 400, 2 to 600, 1 to 600).map { (action, x) ->
            activity.touch(action, origin[0] + x.toFloat(), origin[1] + 60f)
            // Tooltip labels are added as TextViews directly under the window's root view.
            val tooltip = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().map { it.text }
            "${overlay.startInNanoseconds / 1_000_000} $tooltip ${video.isSeeking}"
        }
        // Dragging left raises the start, which stops at 4000 ms here. Dragging right takes it
        // negative, down to -2000 ms, shown with a leading minus. The up removes the tooltip and
        // ends seeking.
        assertEquals(listOf("1000 [] true", "1500 [0:01] true", "2000 [0:02] true", "4000 [0:04] true",
            "-1300 [- 0:01] true", "-2000 [- 0:02] true", "-2000 [] false"), steps)
        // The seek ends at the trim start of 300 ms set above.
        assertEquals(300_000_000L, video.seekTimeInNanoseconds)

        val data = slider.pcmAudioData
        slider.audioSource = AudioSource(File("target/slider2.wav"))
        // An equal AudioSource, which is compared by file since it is a data class, keeps the
        // loaded data.
        assertSame(data, slider.pcmAudioData)
        slider.audioSource = AudioSource(File("pom.xml"))
        assertNull(slider.pcmAudioData)
    }

    @Test
    fun stateEventsReachTheSliderThroughTheTable() {
        val slider = AudioPlayWindowSliderView(activity)
        // An anonymous subclass, which the final assertion shows gets no overlay event.
        val unlisted = object : AudioPlayWindowSliderView(activity) {}
        activity.setContentView(LinearLayout(activity).apply { addView(slider); addView(unlisted) })
        // One looper pass, then the invalidation flag is cleared so the check below sees only the
        // redraw the event causes.
        idleUntil { shadowOf(slider).run { clearWasInvalidated(); true } }
        video.resultFramePresentationTimeInNano = 1
        idleUntil { shadowOf(slider).wasInvalidated() }
        overlay.audioOverlay = AudioTrackAsset("", AudioSource(writeWav("route.wav", 1)))
        // The overlay selection sets the slider's source to the asset's, while the anonymous
        // subclass keeps null.
        assertEquals(listOf(overlay.audioOverlay!!.audioSource, null), listOf(slider.audioSource, unlisted.audioSource))
    }

    @Test
    fun snappingAndItsInverse() {
        val points = floatArrayOf(2000f, 0f)
        val to = { v: Float -> VectorUtils.mapToSnapSystem(v, points, 100f, true) }
        val from = { v: Float -> VectorUtils.mapFromSnapSystem(v, points, 100f, true) }
        // A value on a point moves to the middle of its 200-wide zone: 0 maps to 100, and 2000,
        // shifted by the first zone, maps to 2300.
        assertEquals(listOf(100f, 2300f), listOf(to(0f), to(2000f)))
        // Anything from 0 to 200 maps back to 0, and anything from 2200 to 2400 maps back to 2000.
        assertEquals(listOf(0f, 0f, 0f, 2000f, 2000f), listOf(0f, 150f, 200f, 2200f, 2400f).map(from))
        // Values off the points survive the round trip: 1 maps to 201 and back to 1.
        for (v in listOf(-50f, 1f, 1999f, 2001f, 3000f)) assertEquals(v, from(to(v)), 0.01f)
        assertEquals(listOf(2, 2, 2, 4, 8, 1024), listOf(0, 1, 2, 3, 5, 1000).map(::powerOfTwoNever1AndCeil))
    }

    @Test
    fun loudnessOfARange() {
        // 400 mono samples at 100 Hz, of which the first 200 are silence.
        val source = AudioSource(writeWav("range.wav", 1, 4, 100))
        val quarters = source.fetchSamples().map { Math.abs(it.toInt()).toShort() }.chunked(100).map { it.max() }
        val data = PCMAudioData(source, false)
        // Parts of 50 samples, so each output over 100 samples reads two parts.
        data.requestWithPartCount(8)
        val dest = ShortArray(4)
        // 400 samples fill all 4 outputs over 4 s, each holding one quarter's peak; the silent
        // quarters give 0.
        data.fetchMinMaxSamples(dest, 0, 400, true, GeneralVolume.LINEAR, 4_000_000_000L)
        assertEquals(listOf<Short>(0, 0) + quarters.drop(2), dest.toList())
        // Samples 200 to 399 last 2 s, half of dest's 4 s, so only the first two outputs change
        // and the rest keep -1.
        data.fetchMinMaxSamples(dest.apply { fill(-1) }, 200, 200, true, GeneralVolume.LINEAR, 4_000_000_000L)
        assertEquals(quarters.drop(2) + listOf<Short>(-1, -1), dest.toList())
    }
}
