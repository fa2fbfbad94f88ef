package raldelio.camunda8

/**
 * Holds the task, decision and expand handlers, each stored in a map keyed by topic.
 */
class Registry {
    /**
     * A topic may be a key in several maps; topics lists it once, because combining the key sets
     * drops duplicates.
     */
    val taskHandlers = mutableMapOf<String, TaskHandler>()
    val decisionHandlers = mutableMapOf<String, DecisionHandler>()
    val expandHandlers = mutableMapOf<String, ExpandHandler>()

    /**
     * This method returns a list of topics that are registered in this registry.
     * It combines all topics from task handlers, decision handlers and expand handlers.
     *
     * @return A list of topics registered in this registry.
     */
    val topics: List<String>
        get() = taskHandlers.keys.plus(decisionHandlers.keys).plus(expandHandlers.keys).toList()
}
