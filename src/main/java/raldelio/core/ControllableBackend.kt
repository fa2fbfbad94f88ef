package raldelio.core

/**
 * A backend that runs workflows and keeps its runs under [control].
 */
interface ControllableBackend {
    val control: RunTracker

    suspend fun <W : WorkItemBase> run(workflow: Workflow<W>, config: RunConfig): RunHandle
}
