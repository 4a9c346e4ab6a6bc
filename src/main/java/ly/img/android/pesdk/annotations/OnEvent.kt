package ly.img.android.pesdk.annotations

/** The state events on which the method runs. */
annotation class OnEvent(vararg val value: String)
