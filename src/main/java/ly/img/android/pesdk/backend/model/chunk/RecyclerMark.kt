package ly.img.android.pesdk.backend.model.chunk

/** An object that goes back to its pool when recycled. */
interface Recyclable {
    fun recycle()
}

/** Holds pooled objects so that one [recycle] returns them all. */
class RecyclerMark private constructor() : Recyclable {
    val held = ArrayList<Recyclable>()

    override fun recycle() {
        held.forEach { it.recycle() }
        // Cleared so that recycling the mark again doesn't return the objects twice; the mark can
        // be reused.
        held.clear()
    }

    companion object {
        fun obtain() = RecyclerMark()
    }
}

/**
 * Returns the receiver, so it can be chained on obtain.
 */
infix fun <T : Recyclable> T.setRecycler(mark: RecyclerMark): T = also { mark.held += it }
