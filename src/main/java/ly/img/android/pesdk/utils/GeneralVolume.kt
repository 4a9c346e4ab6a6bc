package ly.img.android.pesdk.utils

/** How a sample's magnitude is turned into a loudness. */
enum class GeneralVolume(val convert: (Int) -> Int) {
    /**
     * Unchanged magnitude. The caller caps the result at Short.MAX_VALUE.
     */
    LINEAR({ it })
}
