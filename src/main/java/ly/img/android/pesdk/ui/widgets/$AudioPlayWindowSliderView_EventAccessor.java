/*
 * Routes state event names to the slider: presentation or start time changes call updateView, an
 * overlay selection calls updateSource, and other names do nothing.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/** Calls the {@code @OnEvent} methods of AudioPlayWindowSliderView. */
public class $AudioPlayWindowSliderView_EventAccessor implements EventAccessorInterface {
  @Override
  public void dispatch(Object target, String event) {
    // Any other target throws a ClassCastException.
    AudioPlayWindowSliderView view = (AudioPlayWindowSliderView) target;
    if (event.equals("VideoState.PRESENTATION_TIME") || event.equals("AudioOverlaySettings.START_TIME")) view.updateView();
    if (event.equals("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED")) view.updateSource();
  }
}
