package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** What the video player, outside this module, is told and tells. */
class VideoState : StateObservable() {
    /**
     * Only this property fires an event; the seek fields below don't.
     */
    var resultFramePresentationTimeInNano by event(0L, "VideoState.PRESENTATION_TIME")
    var isSeeking = false
    var seekTimeInNanoseconds = 0L

    fun startSeek(playing: Boolean) {
        isSeeking = true
    }

    fun setSeekTimeInNano(time: Long) {
        seekTimeInNanoseconds = time
    }

    fun stopSeek() {
        isSeeking = false
    }
}
