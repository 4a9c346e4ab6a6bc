package ly.img.android.pesdk.backend.model;

/** Calls the {@code @OnEvent} methods of a target that are named for an event. */
public interface EventAccessorInterface {
  void dispatch(Object target, String event);
}
