package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** The trimmed part of the video, as the video editor sets it. */
class TrimSettings : StateObservable() {
    /**
     * Plain fields, in nanoseconds; changing them fires no event.
     */
    var startTimeInNanoseconds = 0L
    var trimDurationInNanoseconds = 0L
}
