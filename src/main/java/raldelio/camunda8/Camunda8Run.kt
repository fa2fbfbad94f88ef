/*
 * Runs a compiled workflow through Camunda8Client. begin starts one root instance for each config
 * item, runs one polling coroutine for each registry topic, and starts a watcher that cancels the
 * shared scope once the root process counts no instances. handle turns a job's variables into a
 * map and runs the matching task, decision or fan-out on it. It then completes the job with the
 * resulting variables, or fails it with one retry fewer. toJson and toValue convert between Kotlin
 * values and JSON in both directions.
 */
package raldelio.camunda8

import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.longOrNull
import raldelio.core.BpmnCompiler
import raldelio.core.RunConfig
import raldelio.core.RunControl
import raldelio.core.RunHandle
import raldelio.core.WorkItemBase
import raldelio.core.Workflow

/**
 * A run on Camunda 8: its root instances, and a worker for each registered topic.
 */
class Camunda8Run<W : WorkItemBase>(
    private val workflow: Workflow<W>,
    private val config: RunConfig,
    private val client: Camunda8Client,
    private val registry: Registry,
    private val processKeys: List<String>,
) : RunHandle, RunControl {
    override val id = UUID.randomUUID().toString()
    /**
     * With a SupervisorJob, one failed child does not cancel the pollers or the other handlers.
     * Because this job never completes on its own, await returns only after scope.cancel, called
     * by the watcher or by cancel().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun begin() {
        // The first key is taken as the root process, which is where BpmnCompiler.compile puts it.
        // An empty list throws here.
        val root = processKeys.first()
        config.items.forEach { client.createInstance(root, toJson(it.values) as JsonObject) }
        for (topic in registry.topics) {
            scope.launch {
                while (true) {
                    val jobs = client.activateJobs(ActivateJobsRequest(topic, "raldelio", 60_000, 32))
                    if (jobs.isEmpty()) delay(100)
                    // Each job gets its own coroutine, so a fan-out job that waits for its bodies
                    // does not hold up this topic's polling.
                    jobs.forEach { scope.launch { handle(it) } }
                }
            }
        }
        scope.launch {
            // Every root instance was created before this check, so a count of 0 means all of them
            // have ended. Cancelling the scope then also stops the pollers and any handler still
            // running.
            while (client.instanceCount(root) > 0) delay(100)
            scope.cancel()
        }
    }

    private suspend fun handle(job: ActivatedJob) {
        val values = valuesOf(job.variables)
        val task = registry.taskHandlers[job.type]
        val decision = registry.decisionHandlers[job.type]
        try {
            val result: Map<String, Any?> = when {
                task != null -> {
                    // This copy is shallow. For example, price on {id:a, total:7, stamps:0} sets
                    // total to 14, so only {total:14} is sent. A nested map changed in place still
                    // equals its copy and is not sent.
                    val before = HashMap(values)
                    task.task.action(task.factory(values))
                    // Only what the action changed or added, so that parallel branches keep each other's changes.
                    values.filter { (k, v) -> k !in before || before[k] != v }
                }
                decision != null -> mapOf(decision.id to decision.predicate(decision.factory(values)))
                else -> {
                    val fanOut = registry.expandHandlers.getValue(job.type)
                    val body = BpmnCompiler.bodyKey(workflow.name, fanOut.id)
                    fanOut.expand(fanOut.factory(values)).collect { client.createInstance(body, toJson(it.values) as JsonObject) }
                    // The count covers every instance of the body process, so this job ends only
                    // when the bodies started by all parents in the run have ended. The fan-out
                    // sends no variables back.
                    while (client.instanceCount(body) > 0) delay(100)
                    emptyMap()
                }
            }
            client.completeJob(job.jobKey, CompleteJobRequest(toJson(result) as JsonObject))
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled run does not fail its jobs. Any other
            // exception fails the job with one retry fewer, for example 3 becomes 2.
            if (e is CancellationException) throw e
            client.failJob(job.jobKey, FailJobRequest(job.retries - 1, e.message))
        }
    }

    override suspend fun await() = scope.coroutineContext.job.join()

    override fun cancel() = scope.cancel()
}

internal fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
    is Iterable<*> -> JsonArray(value.map(::toJson))
    else -> JsonPrimitive(value.toString())
}

/**
 * A whole JSON number becomes a Long and any other number a Double, so 2 reads back as 2L and 2.5
 * as 2.5. A quoted "2" stays a String.
 */
internal fun toValue(json: JsonElement): Any? = when (json) {
    is JsonNull -> null
    is JsonPrimitive -> if (json.isString) json.content else json.booleanOrNull ?: json.longOrNull ?: json.double
    is JsonArray -> json.map(::toValue)
    is JsonObject -> valuesOf(json)
}

internal fun valuesOf(json: JsonObject): MutableMap<String, Any?> = json.mapValuesTo(mutableMapOf()) { toValue(it.value) }
