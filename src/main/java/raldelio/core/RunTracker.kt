package raldelio.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the runs of one [backend] under their ids, so that they can be listed and cancelled.
 */
class RunTracker(val backend: String) {
    private val tracked = ConcurrentHashMap<String, Pair<String, RunControl>>()

    val runs: Map<String, String>
        get() = tracked.mapValues { it.value.first }

    fun track(workflow: Workflow<*>, handle: RunHandle, control: RunControl) {
        tracked[handle.id] = workflow.name to control
    }

    fun cancel(id: String) {
        tracked.remove(id)?.second?.cancel()
    }
}
