/*
 * Rectangles are taken from and recycled into one shared last-in, first-out pool, so a rectangle
 * must not be used after it is recycled.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

class MultiRect private constructor() : RectF(), Recyclable {
    val width get() = width()
    val height get() = height()

    override fun recycle() {
        pool.addLast(this)
    }

    companion object {
        private val pool = ArrayDeque<MultiRect>()

        /** Takes a rectangle from the pool; a [mark] returns it when recycled. */
        fun obtainIn(mark: RecyclerMark?, left: Float, top: Float, right: Float, bottom: Float) =
            (pool.removeLastOrNull() ?: MultiRect()).also {
                it.set(left, top, right, bottom)
                // Without a mark, the caller must recycle the rectangle itself.
                mark?.held?.add(it)
            }
    }
}
