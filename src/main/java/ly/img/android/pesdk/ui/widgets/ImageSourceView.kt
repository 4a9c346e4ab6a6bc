/*
 * An ImageView fed from an ImageSource; each call decodes the resource again through the source's
 * bitmap getter.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import ly.img.android.pesdk.backend.decoder.ImageSource

class ImageSourceView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    fun setImageSource(source: ImageSource) = setImageBitmap(source.bitmap)
}
