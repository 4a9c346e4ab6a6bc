/*
 * Keeps a float at or above a floor; NaN passes through unchanged.
 */
package ly.img.android.pesdk.kotlin_extension

fun Float.butMin(min: Float) = if (this < min) min else this
