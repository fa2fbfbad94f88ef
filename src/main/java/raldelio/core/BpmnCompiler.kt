/*
 * Turns a workflow's step tree into BPMN models with the Camunda model builder. emit appends each
 * step after the current node and returns the node where flow goes on, while recording each
 * service task's id and job type. Each fan-out body is compiled afterwards into its own process.
 */
package raldelio.core

import org.camunda.bpm.model.bpmn.Bpmn
import org.camunda.bpm.model.bpmn.BpmnModelInstance
import org.camunda.bpm.model.bpmn.builder.AbstractFlowNodeBuilder

/**
 * Compiles a workflow to executable BPMN: the root process first, then one for each fan-out body.
 */
object BpmnCompiler {
    /**
     * A compiled process; [serviceTasks] maps each service task's element id to its job type.
     */
    class Process(val key: String, val model: BpmnModelInstance, val serviceTasks: Map<String, String>)

    fun compile(workflow: Workflow<*>): List<Process> = compile(workflow.name, workflow.root, workflow.name)

    /**
     * For example, bodyKey("orders", "parcels") gives "orders_parcels", the key that Camunda8Run
     * uses to start body instances.
     */
    fun bodyKey(name: String, fanOutId: String) = name + "_" + fanOutId

    private fun compile(key: String, sub: SubFlow<*>, name: String): List<Process> {
        val serviceTasks = linkedMapOf<String, String>()
        val fanOuts = mutableListOf<FanOut<*, *>>()
        var count = 0
        fun AbstractFlowNodeBuilder<*, *>.task(id: String, type: String = id) = serviceTask(id).also { serviceTasks[id] = type }
        fun emit(from: AbstractFlowNodeBuilder<*, *>, step: Step<*>): AbstractFlowNodeBuilder<*, *> = when (step) {
            is Execute -> from.task("task_${count++}", step.task.topic)
            is Sequence -> step.steps.fold(from, ::emit)
            is Conditional -> {
                // The decision task of type decision_id sets the variable that the FEEL conditions
                // read; for id "large" the two flows test "=large" and "=not(large)".
                val yes = from.task("decision_" + step.id).exclusiveGateway("split_" + step.id).condition(null, "=" + step.id)
                emit(yes, step.onTrue).exclusiveGateway("merge_" + step.id)
                // Without onFalse, the false flow goes straight from the split to the merge.
                val no = from.moveToNode("split_" + step.id).condition(null, "=not(${step.id})")
                (step.onFalse?.let { emit(no, it) } ?: no).connectTo("merge_" + step.id)
            }
            is Loop -> {
                // The loop gateway is entered both from before the loop and from the end of the
                // body, and the decision runs before every test, so the predicate is checked ahead
                // of the first pass.
                val body = from.exclusiveGateway("loop_" + step.id).task("decision_" + step.id)
                    .exclusiveGateway("test_" + step.id).condition(null, "=" + step.id)
                emit(body, step.body).connectTo("loop_" + step.id)
                from.moveToNode("test_" + step.id).condition(null, "=not(${step.id})")
            }
            is Parallel -> {
                val n = count++
                from.parallelGateway("fork_$n")
                step.branches.forEachIndexed { i, branch ->
                    val end = emit(from.moveToNode("fork_$n"), branch)
                    // The first branch creates the join and the rest connect to it, so a Parallel
                    // step needs at least one branch.
                    if (i == 0) end.parallelGateway("join_$n") else end.connectTo("join_$n")
                }
                from.moveToNode("join_$n")
            }
            is FanOut<*, *> -> from.task("expand_" + step.id).also { fanOuts += step }
        }
        val model = emit(Bpmn.createExecutableProcess(key).startEvent(), sub.step).endEvent().done()
        // The root comes first, then the bodies depth-first. Every body is keyed with the workflow
        // name rather than its parent's key, so fan-out ids must differ across the whole workflow.
        return listOf(Process(key, model, serviceTasks)) + fanOuts.flatMap { compile(bodyKey(name, it.id), it.body, name) }
    }
}
