package raldelio.core

/**
 * Stops a started run.
 */
interface RunControl {
    fun cancel()
}
