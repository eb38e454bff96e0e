package `in`.mellavo.admon.util

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ExecutorUtil {

    private val backgroundScope = CoroutineScope(Dispatchers.Default)

    /**
     * Executes a suspending task on a background thread.
     */
    fun executeTask(
        runnable: suspend () -> Unit,
        onError: (Exception) -> Unit = {}
    ) {
        backgroundScope.launch {
            try {
                runnable()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Schedules a suspending task to be executed after a delay.
     */
    fun scheduleTask(
        runnable: suspend () -> Unit,
        delayMillis: Long,
        onError: (Exception) -> Unit = {}
    ): Job {
        return backgroundScope.launch {
            try {
                delay(delayMillis)
                runnable()
            } catch (e: Exception) {
                // The kotlinx cancellation exception is this type, so cancelling the returned Job
                // stops the task quietly without reaching onError.
                if (e is CancellationException) return@launch
                onError(e)
            }
        }
    }

    /**
     * Schedules a suspending task to be executed repeatedly, with a fixed delay after each run,
     * in a new Default-dispatcher scope while the coroutine is active.
     */
    fun scheduleRoutineTask(
        runnable: suspend () -> Unit,
        delayMillis: Long,
        onError: (Exception) -> Unit = {}
    ): Job {
        // Each call gets its own scope, so only cancelling the returned Job stops this loop.
        return CoroutineScope(Dispatchers.Default).launch {
            try {
                // The task runs first, then waits. With a 200 ms task and delayMillis of 1000,
                // runs start at 0, 1200 and 2400 ms.
                while (isActive) { // Ensure coroutine can be cancelled!
                    runnable()
                    delay(delayMillis)
                }
            } catch (e: Exception) {
                // Any other exception ends the loop after a single onError call.
                if (e is CancellationException) return@launch
                onError(e)
            }
        }
    }
}
