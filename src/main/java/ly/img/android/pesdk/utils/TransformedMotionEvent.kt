/*
 * Wraps a copy of a touch event and measures its x against the x of the last down that obtain saw.
 * That x is held in one field shared by every instance, so a down must pass through obtain before
 * the moves measured from it.
 */
package ly.img.android.pesdk.utils

import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Recyclable

/** A touch event that knows its movement since the last down (the checkpoint). */
class TransformedMotionEvent private constructor(private val event: MotionEvent) : Recyclable {
    val isCheckpoint get() = event.actionMasked == MotionEvent.ACTION_DOWN
    val isRelease get() = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL

    fun obtainTransformDifference() = TransformDifference(event.x - checkpointX)

    override fun recycle() = event.recycle()

    class TransformDifference(val xDiff: Float) : Recyclable {
        override fun recycle() = Unit
    }

    companion object {
        private var checkpointX = 0f

        fun obtain(event: MotionEvent) = TransformedMotionEvent(MotionEvent.obtain(event)).also {
            if (it.isCheckpoint) checkpointX = event.x
        }
    }
}
