/*
 * Compiles a workflow to BPMN processes, decorates and serialises each one as "<key>.bpmn",
 * deploys them all in one client call, then begins a run handle and hands it to the tracker.
 * buildRegistry collects the root sub-flow and every sub-flow nested inside a fan-out. It then
 * maps topic strings to task, decision and expansion handlers, binding each to the factory of the
 * sub-flow that owns it.
 */
package raldelio.camunda8

import java.io.ByteArrayOutputStream

import org.camunda.bpm.model.bpmn.Bpmn

import raldelio.core.BpmnCompiler
import raldelio.core.Conditional
import raldelio.core.ControllableBackend
import raldelio.core.Execute
import raldelio.core.FanOut
import raldelio.core.Loop
import raldelio.core.Parallel
import raldelio.core.RunConfig
import raldelio.core.RunHandle
import raldelio.core.RunTracker
import raldelio.core.Sequence
import raldelio.core.Step
import raldelio.core.SubFlow
import raldelio.core.Task
import raldelio.core.WorkItemBase
import raldelio.core.Workflow

/**
 * Camunda 8 backend. Compiles the workflow to BPMN, decorates it with [Camunda8Dialect],
 * deploys it through [Camunda8Client] and starts a [Camunda8Run] over the deployed processes.
 */
class Camunda8Backend(
  base: String = "http://localhost:8080",
  token: String? = null,
  private val client: Camunda8Client = Camunda8Client(base, token)
) : ControllableBackend {

  override val control = RunTracker("camunda8")

  override suspend fun <W : WorkItemBase> run(workflow: Workflow<W>, config: RunConfig): RunHandle {
    val processes = BpmnCompiler.compile(workflow)
    client.deploy(processes.map { p ->
      Camunda8Dialect.decorate(p.model, p.serviceTasks)
      val out = ByteArrayOutputStream(); Bpmn.writeModelToStream(out, p.model)
      "${p.key}.bpmn" to out.toByteArray()
    })
    val handle = Camunda8Run(
      workflow, config, client, buildRegistry(workflow),
      processes.map { it.key }
    )
    // If begin throws, track is never reached, so only runs that started are tracked.
    handle.begin()
    control.track(workflow, handle, handle)
    return handle
  }
}

@Suppress("UNCHECKED_CAST")
internal fun buildRegistry(workflow: Workflow<*>): Registry {
  val r = Registry()
  val all = mutableListOf<SubFlow<*>>()
  gather(workflow.root, all)
  for (sf in all) {
    for ((topic, pred) in sf.decisions) {
      // "decision_check" gives id "check"; a topic without the prefix keeps its whole name.
      val id = topic.removePrefix("decision_")
      // A topic repeated in a later sub-flow overwrites the earlier handler.
      r.decisionHandlers[topic] = DecisionHandler(id, pred as (WorkItemBase) -> Boolean, sf.factory)
    }
    collectFromStep(sf.step, sf.factory, r)
  }
  return r
}

@Suppress("UNCHECKED_CAST")
private fun collectFromStep(step: Step<*>, factory: (MutableMap<String, Any?>) -> WorkItemBase, r: Registry) {
  when (step) {
    is Execute -> {
      val task = step.task as Task<WorkItemBase>
      r.taskHandlers[task.topic] = TaskHandler(task, factory)
    }
    is Sequence -> step.steps.forEach { collectFromStep(it, factory, r) }
    is Conditional -> {
      collectFromStep(step.onTrue, factory, r)
      step.onFalse?.let { collectFromStep(it, factory, r) }
    }
    is Loop -> collectFromStep(step.body, factory, r)
    is Parallel -> step.branches.forEach { collectFromStep(it, factory, r) }
    is FanOut<*, *> -> {
      val fanOut = step as FanOut<WorkItemBase, WorkItemBase>
      // A fan-out with id "items" is stored under "expand_items". Its body is not walked here;
      // gather lists that body separately, so its tasks get the body's own factory.
      r.expandHandlers["expand_" + fanOut.id] = ExpandHandler(fanOut.id, fanOut.expand, factory)
    }
  }
}

private fun gather(sub: SubFlow<*>, acc: MutableList<SubFlow<*>>) {
  acc += sub
  // Depth-first, so a parent sub-flow always precedes the sub-flows nested in its fan-outs.
  walkFanOuts(sub.step) { gather(it.body, acc) }
}

private fun walkFanOuts(step: Step<*>, action: (FanOut<*, *>) -> Unit) {
  when (step) {
    is FanOut<*, *> -> action(step)
    is Sequence -> step.steps.forEach { walkFanOuts(it, action) }
    is Conditional -> { walkFanOuts(step.onTrue, action); step.onFalse?.let { walkFanOuts(it, action) } }
    is Loop -> walkFanOuts(step.body, action)
    is Parallel -> step.branches.forEach { walkFanOuts(it, action) }
    is Execute -> {}
  }
}
