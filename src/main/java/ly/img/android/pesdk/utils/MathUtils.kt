package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

/**
 * Assumes min <= max.
 */
fun clamp(value: Long, min: Long, max: Long) = if (value < min) min else if (value > max) max else value

/**
 * Truncates: 1500L.convert(MILLISECONDS, SECONDS) is 1.
 */
fun Long.convert(from: TimeUnit, to: TimeUnit) = to.convert(this, from)

/** The smallest power of two that is at least [value] and at least 2. */
fun powerOfTwoNever1AndCeil(value: Int): Int {
    var power = 2
    // For example, 0 and 1 give 2, 3 gives 4, and 1000 gives 1024.
    while (power < value) power *= 2
    return power
}
