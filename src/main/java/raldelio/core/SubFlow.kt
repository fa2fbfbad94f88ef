package raldelio.core

/**
 * A [step] over the items that [factory] builds from process variables: a workflow's root or a fan-out's body.
 */
class SubFlow<W : WorkItemBase>(val factory: (MutableMap<String, Any?>) -> W, val step: Step<W>) {
    /** "decision_" + id to predicate, for each Conditional and Loop outside fan-out bodies. */
    val decisions: Map<String, (W) -> Boolean> = buildMap { collect(step) }

    private fun MutableMap<String, (W) -> Boolean>.collect(step: Step<W>) {
        when (step) {
            is Sequence -> step.steps.forEach { collect(it) }
            is Conditional -> {
                put("decision_" + step.id, step.predicate)
                collect(step.onTrue)
                step.onFalse?.let { collect(it) }
            }
            is Loop -> put("decision_" + step.id, step.predicate).also { collect(step.body) }
            is Parallel -> step.branches.forEach { collect(it) }
            else -> {}
        }
    }
}
