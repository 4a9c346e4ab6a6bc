/*
 * Draws an audio overlay's waveform as vertical bars across the view and lets a horizontal drag
 * shift the overlay's start time against a fixed selection window centred in the view. Setting
 * audioSource, on attach or when an overlay is selected, builds PCM data under sourceLock and runs
 * updateWaveForm, which refills wavesCache and maxSampleLoudness under updateLock and then
 * invalidates. onDraw maps time to x through startOffsetInPixel and nanosecondsPerPixel and
 * colours each bar by its position relative to the window and the playback position. onTouchEvent
 * starts a seek on a checkpoint event, moves startInNanoseconds with snapping while dragging, and
 * resets the seek on release.
 */
package ly.img.android.pesdk.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.ColorInt
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.setRecycler
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIView
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.utils.GeneralVolume
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.ReplaceRunnable
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.VectorUtils
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert
import ly.img.android.pesdk.utils.powerOfTwoNever1AndCeil

open class AudioPlayWindowSliderView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImgLyUIView(context, attrs, defStyleAttr) {

    companion object {
        // Styling
        @JvmField
        @ColorInt
        var lineColor: Int = 0xffffffff.toInt()

        @JvmField
        @ColorInt
        var playedLineColor: Int = 0xFF2677FD.toInt()

        @JvmField
        @ColorInt
        var outsideSelectionLineColor: Int = 0xFF606060.toInt()

        /**
         * The trimmed video duration spans this fraction of the width, which sets the time scale;
         * a 900 px view gets a 600 px window.
         */
        @JvmField
        var selectionAreaSizeInPercentage: Float = 2.0f / 3.0f

        @JvmField
        var sampleWidthInDP: Float = 7f

        @JvmField
        var lineWidthInDP: Float = 3f

        /**
         * Converted to milliseconds via uiDensity and millisecondsPerPixel before being passed to
         * VectorUtils as the snap range.
         */
        @JvmField
        var SNAP_RANGE_IN_DP: Float = 10f

        private const val ONE_SECONDS_IN_NANOSECONDS = 1_000_000_000
        private const val ONE_MILLISECONDS_IN_NANOSECONDS = 1_000_000
    }

    // ---- MEMBERS ----
    private var selectionBorderLeft: Bitmap? = null
    private var selectionBorderRight: Bitmap? = null
    private val audioOverlaySettings: AudioOverlaySettings by stateHandlerResolve()
    internal val trimSettings: TrimSettings by stateHandlerResolve()
    internal val videoState: VideoState by stateHandlerResolve()

    // Holds one entry per sample position from convertTimeToSamplePos. It is replaced as a whole
    // in updateWaveForm, and onDraw reads it with getOrNull, so times outside it fall back to 1.
    internal var wavesCache = ShortArray(1)

    // sourceLock guards swapping pcmAudioData; updateLock guards rebuilding wavesCache and
    // maxSampleLoudness.
    private var sourceLock = ReentrantLock()
    internal var updateLock = ReentrantLock()

    // Snap points are in milliseconds: index 0 stays 0 and index 1 is reset on each touch start.
    private val snapPoints = FloatArray(2).apply {
        set(0, 0f) // set start
        set(1, 0f) // set end
    }

    // The snap-system start position captured at touch start; each move is applied relative to it.
    private var seekStartPos: Float = 0f
    private var sourceDuration: Long = 1L
    internal var maxSampleLoudness: Int = 500
    // 1E-7 entries per nanosecond is 100 per second, so 10 ms maps to one cache entry.
    internal var waveSampleRatePerNanosecond: Double = 1E-7
    internal var pcmAudioData: PCMAudioData? = null

    private var currentToolTip: ImgLyTooltip? = null

    private val borderPaint: Paint = Paint().apply {
        isFilterBitmap = true
    }

    private val linePaint = Paint().apply {
        color = 0xffffffff.toInt()
        strokeCap = Paint.Cap.ROUND
        strokeWidth = lineWidthInDP * uiDensity
        isAntiAlias = true
    }


    init {
        // The border bitmaps load on a background thread; onDraw skips each one while it is still
        // null.
        thread {
            selectionBorderLeft = ImageSource.create(R.drawable.imgly_audio_select_left).bitmap
            selectionBorderRight = ImageSource.create(R.drawable.imgly_audio_select_right).bitmap
        }

        // Without this, Android may skip onDraw for this view.
        setWillNotDraw(false)
    }

    private var startInNanoseconds
        get() = audioOverlaySettings.startInNanoseconds
        set(value) {
            // Clamps to [-trim duration, overlay duration]: with a 10 s trim and a 30 s overlay,
            // 40 s is stored as 30 s and -15 s as -10 s.
            audioOverlaySettings.startInNanoseconds = clamp(value,
                    -trimSettings.trimDurationInNanoseconds,
                    audioOverlaySettings.durationInNanoseconds)
        }

    private val audioSelectionAreaSize: Float get() = width * selectionAreaSizeInPercentage

    // Trimmed duration over window width, passed through butMin(10000f); a 10 s trim over 600 px
    // gives about 16,666,667 ns per pixel.
    internal val nanosecondsPerPixel: Float
        get() = (trimSettings.trimDurationInNanoseconds / audioSelectionAreaSize).butMin(10000f)

    private val millisecondsPerPixel: Float get() = nanosecondsPerPixel / ONE_MILLISECONDS_IN_NANOSECONDS

    // Places startInNanoseconds at the window's left edge: with width 900, a 150 px margin and a 2
    // s start at 16.67 ms/px (120 px), time 0 sits at x = 30.
    private val startOffsetInPixel: Float
        get() =
            ((width - width * selectionAreaSizeInPercentage) / 2) - (audioOverlaySettings.startInNanoseconds / nanosecondsPerPixel)


    var audioSource: AudioSource?
        get() = pcmAudioData?.source
        set(value) {
            // Only a different source is processed; a source whose format info is null resets the
            // data and leaves sourceDuration at 1. Either way the waveform is rebuilt.
            sourceLock.withLock {
                if (pcmAudioData?.source != value) {
                    val format = value?.fetchFormatInfo()
                    if (format != null) {
                        pcmAudioData = PCMAudioData(value!!, false)
                        sourceDuration = format.durationInNanoseconds
                    } else {
                        pcmAudioData = null
                        sourceDuration = 1
                    }
                    updateWaveForm()
                }
            }
        }

    @OnEvent("VideoState.PRESENTATION_TIME", "AudioOverlaySettings.START_TIME")
    fun updateView() {
        // postInvalidate can be called off the UI thread, which updateWaveForm relies on when it
        // calls this method.
        postInvalidate()
    }

    @OnEvent("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED")
    fun updateSource() {
        audioSource = audioOverlaySettings.audioOverlay?.audioSource
    }

    private val updateWaveForm: ThreadUtils.ReplaceThreadRunnable = ReplaceRunnable(id = "updateWaveForm") {
        val data = sourceLock.withLock { pcmAudioData }
        if (data != null) {
            val sourceDurationInNanoseconds = data.durationInNanoseconds

            val secondPerSample = (audioOverlaySettings.segment.durationInNanoseconds.toFloat() / data.maxSampleLoudnessVolume) / ONE_SECONDS_IN_NANOSECONDS

            val sampleRate = audioOverlaySettings.segment.sampleRate
            val channelCount = audioOverlaySettings.segment.channelCount

            val offset = audioOverlaySettings.segment.offsetInNanoseconds
            val duration = audioOverlaySettings.segment.durationInNanoseconds
            val windowWidth = (1f / secondPerSample * sourceDurationInNanoseconds / ONE_SECONDS_IN_NANOSECONDS).toInt()

            // Offsets and counts are in interleaved samples: at 44100 Hz stereo, a 1 s offset
            // gives 88200 and a 3 s duration gives 264600.
            val offsetSample = (offset.toFloat() * sampleRate / ONE_SECONDS_IN_NANOSECONDS * channelCount).toInt()
            val sampleCount = ((sampleRate * channelCount).toFloat() * (duration).toFloat() / ONE_SECONDS_IN_NANOSECONDS).toInt()

            // The part count is windowWidth + 1 passed through powerOfTwoNever1AndCeil.
            data.requestWithPartCount(powerOfTwoNever1AndCeil(windowWidth + 1))

            updateLock.withLock {
                // The size follows the source duration: 60 s gives 6000 + 1 entries.
                wavesCache = ShortArray(convertTimeToSamplePos(sourceDurationInNanoseconds) + 1)
                data.fetchMinMaxSamples(wavesCache, offsetSample, sampleCount, true, GeneralVolume.LINEAR, sourceDurationInNanoseconds)
                // The scale is the largest of the peak, 5.1 times the average loudness, and
                // Short.MAX_VALUE / 200 (163). This keeps the divisor in onDraw at least 163 and
                // stops quiet audio from overfilling the window. An empty cache starts from
                // Short.MAX_VALUE.
                maxSampleLoudness = wavesCache.maxOrNull()?.toInt() ?: Short.MAX_VALUE.toInt()
                maxSampleLoudness = max(maxSampleLoudness,
                        (data.averageSamplesLoudness * 5.1).toInt())
                maxSampleLoudness = max(maxSampleLoudness, Short.MAX_VALUE.toInt() / 200)
            }

            updateView()
        }
    }

    private fun obtainSelectionArea(pool: RecyclerMark? = null): MultiRect {
        // The rectangle is the window width by 46 dp, centred in the view. A pool lets the touch
        // handler recycle it with the event; onDraw recycles its own.
        val r = MultiRect.obtainIn(pool, 0f, 0f, audioSelectionAreaSize, uiDensity * 46)
        r.offsetTo((width - r.width) / 2f, (height - r.height) / 2f)
        return r
    }

    private fun convertTimeToSamplePos(time: Long): Int {
        return (time * waveSampleRatePerNanosecond).roundToInt()
    }

    private fun convertPosToTime(posX: Float): Long {
        // This is the inverse of convertTimeToPos; both shift with startOffsetInPixel as the start
        // time changes.
        return ((posX - startOffsetInPixel) * (nanosecondsPerPixel)).roundToLong()
    }

    private fun convertTimeToPos(timeInNanoseconds: Long): Float {
        return startOffsetInPixel + (timeInNanoseconds / (nanosecondsPerPixel))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
        // Everything obtained for this event goes into the pool, which is recycled after the
        // superclass call.
        val pool = RecyclerMark.obtain()
        val event = TransformedMotionEvent.obtain(rawEvent) setRecycler pool

        if (event.isCheckpoint) {
            videoState.startSeek(false)

            // The end snap point is the source duration minus the trim, in milliseconds: a 30 s
            // source with a 10 s trim gives 20000.
            val sourceDurationWithoutTrim = (sourceDuration - trimSettings.trimDurationInNanoseconds) / ONE_MILLISECONDS_IN_NANOSECONDS
            snapPoints[1] = sourceDurationWithoutTrim.toFloat()
            seekStartPos =
                    VectorUtils.mapToSnapSystem((startInNanoseconds / ONE_MILLISECONDS_IN_NANOSECONDS).toFloat(), snapPoints, (SNAP_RANGE_IN_DP) * uiDensity * millisecondsPerPixel, true)

            val toolTip = ImgLyTooltip.showIn(this, "")
            val recyclableSelectionArea = obtainSelectionArea(pool)
            // The tooltip sits at the window's left edge, 28 dp above its centre, with empty text
            // until the first move.
            toolTip.updatePos(recyclableSelectionArea.left, recyclableSelectionArea.centerY() - 28 * uiDensity)
            currentToolTip = toolTip

        } else if (event.isRelease) {
            // On release, the seek position returns to the trim start before seeking stops.
            videoState.setSeekTimeInNano(trimSettings.startTimeInNanoseconds)
            videoState.stopSeek()
            currentToolTip?.remove()
            currentToolTip = null
        } else {
            // Track move
            val trackDiff = event.obtainTransformDifference() setRecycler pool
            // Dragging right lowers the start: 60 px at 16.67 ms/px moves it 1000 ms earlier,
            // snapping near 0 or the end point.
            val snapTime =
                    VectorUtils.mapFromSnapSystem(seekStartPos - trackDiff.xDiff * millisecondsPerPixel, snapPoints, (SNAP_RANGE_IN_DP) * uiDensity * millisecondsPerPixel, true) * ONE_MILLISECONDS_IN_NANOSECONDS

            // The setter applies the clamp, so the tooltip shows the clamped value.
            startInNanoseconds = snapTime.roundToLong()
            currentToolTip?.apply { update(convertTimeToText(startInNanoseconds)) }
        }


        val consume = super.onTouchEvent(rawEvent)

        pool.recycle()

        return consume
    }

    private fun convertTimeToText(timeInNanoseconds: Long): String {
        // The value is split into minutes and seconds of its absolute size, with a "- " prefix for
        // negatives: -75 s shows as "- " plus 1 and 15.
        val timeAbs = Math.abs(timeInNanoseconds.convert(TimeUnit.NANOSECONDS, TimeUnit.SECONDS))
        val minute = timeAbs / 60
        val second = Math.abs(timeAbs - minute * 60)

        return (if (timeInNanoseconds < 0) "- " else "") + resources.getString(R.string.vesdk_audio_trim_duration, minute, second)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching picks up whichever overlay is already selected.
        updateSource()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        @SuppressLint("DrawAllocation")
        val recyclableSelectionArea = obtainSelectionArea()

        if (audioSource != null && nanosecondsPerPixel > 0) {
            val width = width
            // Flatten the loop for performance
            val waveCache = wavesCache
            val waveCenterY = recyclableSelectionArea.centerY()
            // The peak loudness fills half the window height above and below the centre line.
            val scaleY = recyclableSelectionArea.height / 2 / maxSampleLoudness

            // Bars left of this x count as already played.
            val playedAreaEnd = convertTimeToPos(videoState.resultFramePresentationTimeInNano + audioOverlaySettings.startInNanoseconds)
            // The time between bars is 7 dp wide: at density 2 (14 px) and 16.67 ms/px, that is
            // about 233 ms.
            val timePerSampleWidth = (nanosecondsPerPixel * sampleWidthInDP * uiDensity).toLong()

            if (timePerSampleWidth > 0) {
                val startTime = convertPosToTime(0f)
                val endTime = convertPosToTime(width.toFloat())

                // Snapping to multiples of the step keeps bars fixed to audio time while
                // scrolling. Kotlin's % truncates toward zero, so a negative start rounds up.
                var time = startTime - startTime % timePerSampleWidth

                while (time < endTime) {
                    val pos = convertTimeToPos(time)

                    // Being outside the window takes priority over being played.
                    linePaint.color = when {
                        pos < recyclableSelectionArea.left -> outsideSelectionLineColor
                        pos > recyclableSelectionArea.right -> outsideSelectionLineColor
                        pos < playedAreaEnd -> playedLineColor
                        else -> lineColor
                    }

                    // Missing entries draw as a minimal line of loudness 1.
                    val loudness: Short = waveCache.getOrNull(convertTimeToSamplePos(time)) ?: 1
                    val height = loudness * scaleY

                    canvas.drawLine(pos, waveCenterY - height, pos, waveCenterY + height, linePaint)

                    time += timePerSampleWidth
                }
            }
        }

        // The borders are drawn over the bars and centred vertically, with the right one inset by
        // its own width.
        selectionBorderLeft?.let {
            canvas.drawBitmap(it, recyclableSelectionArea.left, (height - it.height) / 2f, borderPaint)
        }
        selectionBorderRight?.let {
            canvas.drawBitmap(it, recyclableSelectionArea.right - it.width, (height - it.height) / 2f, borderPaint)
        }

        recyclableSelectionArea.recycle()
    }
}
