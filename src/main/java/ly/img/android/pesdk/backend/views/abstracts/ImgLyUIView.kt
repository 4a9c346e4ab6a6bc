package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** A view of the editor: it takes the state handler of its context and gets its events while attached. */
abstract class ImgLyUIView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {
    /**
     * Pixels per dp.
     */
    protected val uiDensity = resources.displayMetrics.density
    /**
     * Looked up once, from the context given at construction.
     */
    val stateHandler = StateHandler.findInViewContext(context)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Events reach the view only between attach and detach.
        stateHandler.registerSettingsEventListener(this)
    }

    override fun onDetachedFromWindow() {
        stateHandler.unregisterSettingsEventListener(this)
        super.onDetachedFromWindow()
    }

    /** Takes the whole gesture, so that moves and the release follow a down. */
    override fun onTouchEvent(event: MotionEvent) = true
}
