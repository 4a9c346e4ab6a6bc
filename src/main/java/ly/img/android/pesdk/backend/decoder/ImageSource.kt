package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** An image resource of the application, decoded when asked for. */
class ImageSource private constructor(private val resId: Int) {
    /**
     * Decodes again on every read; null when the resource can't be decoded.
     */
    val bitmap: Bitmap? get() = BitmapFactory.decodeResource(context.resources, resId)

    fun getBitmap(width: Int, height: Int, filter: Boolean) =
        bitmap?.let { Bitmap.createScaledBitmap(it, width, height, filter) }

    /**
     * context must be set before any bitmap is read, or the lateinit read throws.
     */
    companion object {
        /** The application's context, set when a state handler is made. */
        internal lateinit var context: Context

        fun create(resId: Int) = ImageSource(resId)
    }
}
