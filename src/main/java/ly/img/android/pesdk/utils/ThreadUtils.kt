package ly.img.android.pesdk.utils

import java.util.concurrent.Executors
import java.util.concurrent.Future

object ThreadUtils {
    /**
     * One daemon thread runs blocks in order, one at a time, and doesn't keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "ThreadUtils").apply { isDaemon = true } }

    /** Calling it runs the block in the background; a call made while a run waits replaces it. */
    class ReplaceThreadRunnable(val id: String, private val block: () -> Unit) {
        private var waiting: Future<*>? = null

        @Synchronized
        operator fun invoke() {
            // cancel(false) drops only a block still queued; a running one finishes.
            waiting?.cancel(false)
            waiting = worker.submit(block)
        }
    }
}

fun ReplaceRunnable(id: String, block: () -> Unit) = ThreadUtils.ReplaceThreadRunnable(id, block)
