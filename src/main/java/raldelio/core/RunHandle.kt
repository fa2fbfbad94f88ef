package raldelio.core

/**
 * A started run; [await] returns when it has ended or was cancelled.
 */
interface RunHandle {
    val id: String

    suspend fun await()
}
