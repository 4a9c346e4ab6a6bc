package ly.img.android.pesdk.utils

/**
 * The snap system widens each snap point into a zone of twice the snap range, so that a drag
 * stays on the point while it is within that zone.
 */
object VectorUtils {
    fun mapToSnapSystem(value: Float, snapPoints: FloatArray, snapRange: Float, snap: Boolean): Float {
        if (!snap) return value
        // Sorted, so the order of snapPoints doesn't matter. With points 0 and 2000 and range 100:
        // 1000 maps to 1200, and 2000 maps to 2300.
        snapPoints.sorted().forEachIndexed { i, point ->
            if (value < point) return value + 2 * snapRange * i
            // A point maps to the middle of its zone: 0 maps to 100.
            if (value == point) return value + snapRange * (2 * i + 1)
        }
        return value + 2 * snapRange * snapPoints.size
    }

    fun mapFromSnapSystem(value: Float, snapPoints: FloatArray, snapRange: Float, snap: Boolean): Float {
        if (!snap) return value
        snapPoints.sorted().forEachIndexed { i, point ->
            if (value < point + 2 * snapRange * i) return value - 2 * snapRange * i
            // Anything within a zone maps back to its point: 0 to 200 gives 0.
            if (value <= point + 2 * snapRange * (i + 1)) return point
        }
        return value - 2 * snapRange * snapPoints.size
    }
}
