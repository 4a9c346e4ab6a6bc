package ly.img.android.pesdk.ui.widgets

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** A label laid over the window of a view, placed in the view's coordinates. */
class ImgLyTooltip private constructor(private val view: View) {
    private val label = TextView(view.context).apply {
        // Black at 0xE0 alpha, with white text (-1 is 0xFFFFFFFF).
        setBackgroundColor(0xE0000000.toInt())
        setTextColor(-1)
    }

    /** Puts the label's bottom left corner at ([x], [y]). */
    fun updatePos(x: Float, y: Float) {
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        // Unspecified in both directions, which gives the text's natural height to lift the label
        // above y.
        label.measure(0, 0)
        // The view's window position is added because the label lives in the root view.
        label.x = location[0] + x
        label.y = location[1] + y - label.measuredHeight
    }

    fun update(text: String) {
        label.text = text
    }

    /**
     * Removes from the same root that showIn added to.
     */
    fun remove() = (view.rootView as ViewGroup).removeView(label)

    companion object {
        // -2 is WRAP_CONTENT for both width and height.
        fun showIn(view: View, text: String) = ImgLyTooltip(view).also {
            it.update(text)
            (view.rootView as ViewGroup).addView(it.label, -2, -2)
        }
    }
}
