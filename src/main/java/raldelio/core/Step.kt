package raldelio.core

import kotlinx.coroutines.flow.Flow

/**
 * One step of a workflow over items of type [W].
 */
sealed class Step<W : WorkItemBase>

/**
 * Runs [task] once.
 */
class Execute<W : WorkItemBase>(val task: Task<W>) : Step<W>()

/**
 * Runs [steps] one after another.
 */
class Sequence<W : WorkItemBase>(val steps: List<Step<W>>) : Step<W>()

/**
 * Runs [onTrue] when [predicate] holds, else [onFalse], if any.
 */
class Conditional<W : WorkItemBase>(
    val id: String,
    val predicate: (W) -> Boolean,
    val onTrue: Step<W>,
    val onFalse: Step<W>? = null,
) : Step<W>()

/**
 * Tests [predicate] first and repeats [body] while it holds.
 */
class Loop<W : WorkItemBase>(val id: String, val predicate: (W) -> Boolean, val body: Step<W>) : Step<W>()

/**
 * Runs [branches] side by side and goes on when all of them have ended.
 */
class Parallel<W : WorkItemBase>(val branches: List<Step<W>>) : Step<W>()

/**
 * Runs [body] once for each item that [expand] emits, and goes on when all of them have ended.
 */
class FanOut<W : WorkItemBase, C : WorkItemBase>(
    val id: String,
    val expand: suspend (W) -> Flow<C>,
    val body: SubFlow<C>,
) : Step<W>()
