/*
 * Parses a 16-bit PCM WAV file once, on the first fetch call, from the whole file read into a
 * little-endian buffer, and keeps its format, interleaved samples and INFO tags. RIFF chunks are
 * walked in order. A file without PCM format, 16 bits or a data chunk gives a null format, no tags
 * and no samples.
 */
package ly.img.android.pesdk.backend.decoder

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A 16-bit PCM WAV file: its format, its interleaved samples and the title and artist of its INFO chunk. */
data class AudioSource(val file: File) {
    class FormatInfo(val sampleRate: Int, val channelCount: Int, val durationInNanoseconds: Long)

    private class Wav(val format: FormatInfo, val samples: ShortArray, val tags: Map<String, String>)

    /**
     * Parsed once. Any exception while reading or parsing, such as a missing file or a chunk size
     * past the end of the buffer, makes it null.
     */
    private val wav by lazy {
        try {
            read(ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN))
        } catch (e: Exception) {
            null
        }
    }

    /** Null for a file that is no 16-bit PCM WAV. */
    fun fetchFormatInfo() = wav?.format

    fun fetchSamples() = wav?.samples ?: ShortArray(0)

    fun fetchTitle() = wav?.tags?.get("INAM")

    fun fetchArtist() = wav?.tags?.get("IART")

    private fun read(buffer: ByteBuffer): Wav? {
        val riff = buffer.tag()
        buffer.int
        if (riff != "RIFF" || buffer.tag() != "WAVE") return null
        var channels = 0
        var rate = 0
        var bits = 0
        var samples: ShortArray? = null
        val tags = HashMap<String, String>()
        while (buffer.remaining() >= 8) {
            val id = buffer.tag()
            val size = buffer.int
            val chunk = buffer.slice().order(ByteOrder.LITTLE_ENDIAN).limit(size) as ByteBuffer
            when (id) {
                "fmt " -> if (chunk.short.toInt() == 1) {
                    channels = chunk.short.toInt()
                    rate = chunk.int
                    // Bits per sample sit at byte 14 of the fmt body, after format, channels,
                    // sample rate, byte rate and block align.
                    bits = chunk.getShort(14).toInt()
                }
                "data" -> samples = ShortArray(size / 2).also { chunk.asShortBuffer().get(it) }
                "LIST" -> if (chunk.tag() == "INFO") while (chunk.remaining() >= 8) {
                    val key = chunk.tag()
                    val text = ByteArray(chunk.int).also { chunk.get(it) }
                    tags[key] = String(text).trimEnd('\u0000')
                    if (text.size % 2 == 1 && chunk.hasRemaining()) chunk.get()
                }
            }
            // An odd-sized chunk carries one pad byte, so a chunk of size 5 advances the position
            // by 6.
            buffer.position(buffer.position() + size + size % 2)
        }
        if (channels < 1 || rate < 1 || bits != 16 || samples == null) return null
        // The duration is whole frames over the rate: 64000 stereo samples at 8000 Hz are 32000
        // frames, which gives 4_000_000_000 ns.
        return Wav(FormatInfo(rate, channels, samples.size / channels * 1_000_000_000L / rate), samples, tags)
    }

    private fun ByteBuffer.tag() = String(ByteArray(4).also { get(it) }, Charsets.US_ASCII)
}
