/*
 * Turns a source's samples into absolute magnitudes, groups them into parts that each hold their
 * peak, and answers range queries from those parts. requestWithPartCount must run before
 * fetchMinMaxSamples, or every written output is zero.
 */
package ly.img.android.pesdk.utils

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import ly.img.android.pesdk.backend.decoder.AudioSource

/** The samples of an audio source and their loudness; [preload] reads them at once. */
class PCMAudioData(val source: AudioSource, preload: Boolean) {
    /**
     * Throws for a source that is not a 16-bit PCM WAV.
     */
    private val format = source.fetchFormatInfo()!!
    private val magnitudes by lazy { source.fetchSamples().let { samples -> IntArray(samples.size) { abs(samples[it].toInt()) } } }
    private var partSize = 1
    private var parts = IntArray(0)

    init {
        if (preload) magnitudes
    }

    val durationInNanoseconds get() = format.durationInNanoseconds
    val maxSampleLoudnessVolume by lazy { magnitudes.maxOrNull() ?: 0 }
    val averageSamplesLoudness by lazy { magnitudes.average() }

    /** Summarises the samples into [partCount] parts, each holding its loudest sample's magnitude. */
    fun requestWithPartCount(partCount: Int) {
        // Ceiling division: 400 samples and 8 parts give parts of 50 samples. A part count of zero
        // throws.
        partSize = max(1, (magnitudes.size + partCount - 1) / partCount)
        parts = IntArray((magnitudes.size + partSize - 1) / partSize) {
            part -> (part * partSize until min(magnitudes.size, (part + 1) * partSize)).maxOf { magnitudes[it] }
        }
    }

    /** Lays the loudness of the samples in the range over [dest], which spans [destDurationInNanoseconds]. */
    fun fetchMinMaxSamples(dest: ShortArray, offsetSample: Int, sampleCount: Int, useMax: Boolean, volume: GeneralVolume, destDurationInNanoseconds: Long) {
        val rangeInNanoseconds = sampleCount * 1e9 / (format.sampleRate * format.channelCount)
        // Only as much of dest is written as the range's time fills: 200 mono samples at 100 Hz
        // last 2 s, half of a 4 s dest of 4 slots, so 2 slots are written.
        val used = min(dest.size.toDouble(), dest.size * rangeInNanoseconds / destDurationInNanoseconds).toInt()
        for (i in 0 until used) {
            val first = ((offsetSample + sampleCount.toLong() * i / used) / partSize).toInt()
            val end = ((offsetSample + sampleCount.toLong() * (i + 1) / used + partSize - 1) / partSize).toInt()
            var loudness = -1
            // At least one part is read. With useMax false, a part that is not greater replaces
            // the value, which gives the minimum. A value of -1 left over means no part existed,
            // and it becomes 0.
            for (part in first until min(max(end, first + 1), parts.size)) {
                if (loudness < 0 || (parts[part] > loudness) == useMax) loudness = parts[part]
            }
            dest[i] = min(volume.convert(max(loudness, 0)), Short.MAX_VALUE.toInt()).toShort()
        }
    }
}
