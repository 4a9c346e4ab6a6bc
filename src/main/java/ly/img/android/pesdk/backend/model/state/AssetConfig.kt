package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.ConcurrentHashMap
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** The assets of the editor, by class and id. */
class AssetConfig : StateObservable() {
    private val maps = ConcurrentHashMap<Class<*>, MutableMap<String, *>>()

    /**
     * The cast holds because each map is created only for its own class key.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getAssetMap(type: Class<T>) =
        maps.getOrPut(type) { ConcurrentHashMap<String, T>() } as MutableMap<String, T>
}
