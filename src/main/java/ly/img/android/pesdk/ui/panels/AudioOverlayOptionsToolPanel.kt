package ly.img.android.pesdk.ui.panels

import ly.img.android.pesdk.backend.model.EventAccessorInterface

/** A panel of the editor, known here only by its place in the event table: it has no @OnEvent method. */
class AudioOverlayOptionsToolPanel

/**
 * Any event dispatched to it is ignored.
 */
class `$AudioOverlayOptionsToolPanel_EventAccessor` : EventAccessorInterface {
    override fun dispatch(target: Any, event: String) = Unit
}
