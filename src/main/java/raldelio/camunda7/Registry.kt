/*
 * Holds task, decision and expand handlers in insertion-ordered maps keyed by topic; topics unions
 * their keys with task keys first, listing a shared name once.
 */
package raldelio.camunda7

class Registry {
    val taskHandlers: MutableMap<String, TaskHandler> = linkedMapOf()
    val decisionHandlers: MutableMap<String, DecisionHandler> = linkedMapOf()
    val expandHandlers: MutableMap<String, ExpandHandler> = linkedMapOf()
    var rootKeyValue: String = ""
    val rootKey: String
        get() = rootKeyValue

    val topics: List<String>
        get() = (taskHandlers.keys + decisionHandlers.keys + expandHandlers.keys).toList()
}
