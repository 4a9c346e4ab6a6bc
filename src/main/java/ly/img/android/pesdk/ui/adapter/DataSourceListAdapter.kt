/*
 * Binds each row in two steps: first synchronously through the holder's bindData, then with data
 * made on a background thread and posted back to the main thread. Each holder that is created
 * keeps a reference back to the adapter and is listed here, so a change of selection can restyle
 * every row at once. Clicks go through the holder to onItemClickListener.
 */
package ly.img.android.pesdk.ui.adapter

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import kotlin.concurrent.thread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem

/** Shows items in a ListView through the view holder class that each names; one item is selected. */
class DataSourceListAdapter(private val items: List<AudioTrackItem>) : BaseAdapter() {
    var onItemClickListener: ((AudioTrackItem) -> Unit)? = null
    /**
     * Compared by reference, since AudioTrackItem does not override equals.
     */
    private var selection: AudioTrackItem? = null
    /**
     * Grows by one for each inflated view; reused views keep the holder they already have.
     */
    private val holders = ArrayList<DataSourceViewHolder<AudioTrackItem, Any>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    @Suppress("UNCHECKED_CAST")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(item.layout, parent, false).also {
            // The holder class needs a public constructor that takes the View.
            it.tag = item.viewHolderClass.getConstructor(View::class.java).newInstance(it)
            holders += (it.tag as DataSourceViewHolder<AudioTrackItem, Any>).also { holder -> holder.adapter = this }
        }
        val holder = view.tag as DataSourceViewHolder<AudioTrackItem, Any>
        holder.data = item
        holder.bindData(item)
        holder.setSelectedState(item == selection)
        thread {
            holder.createAsyncData(item)?.let {
                // A new thread runs for every bind. A reused view may show another item by the
                // time the result arrives, so a stale result is dropped.
                mainHandler.post { if (holder.data == item) holder.bindData(item, it) }
            }
        }
        return view
    }

    abstract class DataSourceViewHolder<D, A>(view: View) {
        val stateHandler = StateHandler.findInViewContext(view.context)
        val uiDensity = view.resources.displayMetrics.density
        internal lateinit var adapter: DataSourceListAdapter
        internal var data: D? = null

        /** Runs off the main thread; a non-null result is bound by [bindData] on the main thread. */
        open fun createAsyncData(data: D): A? = null

        abstract fun bindData(data: D)

        open fun bindData(data: D, async: A) {}

        open fun setSelectedState(selected: Boolean) {}

        fun dispatchOnItemClick() {
            adapter.onItemClickListener?.invoke(data as AudioTrackItem)
        }

        fun dispatchSelection() {
            // The clicked item becomes the selection, and every listed holder restyles, not only
            // the visible rows.
            adapter.selection = data as AudioTrackItem
            adapter.holders.forEach { it.setSelectedState(it.data == adapter.selection) }
        }
    }
}
