/*
 * Collects distinct elements and hands them in batches to cb from a fixed-delay task on the
 * universe's delayed executor. The first add starts the task, which then runs every 100 ms inside
 * a thread session. Every field is read and changed under the one lock. The task stops itself
 * after a long idle stretch, and the next add restarts it.
 */
package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.fw.log.LogMgr
import eu.velvevo.core.executor.IDelayedExecutor
import eu.velvevo.core.service.executor.ISvcExecutor
import eu.velvevo.core.universe.IUniverse
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class TasksQueue<E>(val universe: IUniverse, val cb: (List<E>)->Unit) {

    val executor:IDelayedExecutor
    val lock = ReentrantLock()
    var scheduler:ScheduledFuture<*>? = null
    /**
     * A set, so batch order is not the add order and repeats collapse.
     */
    val queue = HashSet<E>()

    /**nb d'activations du drainer avec queue vide */
    var noActivity=0

    init{
        val svcExec = universe.getService("executor") as ISvcExecutor
        executor = svcExec.getDelayedExecutor();
    }

    fun add(e:E):Boolean {
        lock.withLock {
            if(noActivity != 0) {
                noActivity = 0
            }
            if(scheduler == null) {
                scheduler = executor.executeWithFixedDelay(100,
                    100, TimeUnit.MILLISECONDS,
                    universe.wrapThreadSession({ drainAll() }, null)
                )
            }
            // Returns false when the element is already waiting for the next batch.
            return queue.add(e)
        }
    }

    /**
     * Sees only elements not yet handed to cb.
     */
    fun contains(e:E) = lock.withLock { queue.contains(e) }


    private fun drainAll() {
        var batch: List<E>? = null
        lock.withLock {
            // Draining waits for a run with no add since the previous run, because add resets the
            // count. A lone add is drained on the second run, about 200 ms later, while adds
            // arriving every 100 ms keep deferring cb.
            if(noActivity != 0) {
                // Past 1000 idle runs, roughly 100 s, the task is cancelled without interruption,
                // and scheduler is cleared only if that cancel succeeded.
                if(noActivity > 1000) {
                    if (scheduler?.cancel(false) == true) {
                        scheduler = null
                    }
                } else if(!queue.isEmpty()) {
                    // cb gets a copy once the lock is released: an add made under the workspace
                    // lock (a listener) must not wait for a cb that reads the workspace.
                    batch = ArrayList(queue)
                    queue.clear()
                }
            }
            noActivity++
        }
        // cb runs outside the lock, and its exceptions are logged rather than passed to the
        // executor.
        batch?.let {
            try {
                cb(it)
            } catch (e:Exception) {
                LogMgr.publishException(e)
            }
        }
    }

    /**
     * Pending elements stay queued, and a later add starts a new task.
     */
    fun stop() {
        lock.withLock {
            scheduler?.let { scheduler ->
                scheduler.cancel(false)
                this.scheduler = null
            }
        }
    }

}
