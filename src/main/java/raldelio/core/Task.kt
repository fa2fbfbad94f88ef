package raldelio.core

/**
 * A unit of work whose job type is its [topic]; [action] changes the item in place.
 */
class Task<W : WorkItemBase>(val topic: String, val action: suspend (W) -> Unit)
