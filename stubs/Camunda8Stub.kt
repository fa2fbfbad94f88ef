/*
 * A stand-in for a Camunda 8 cluster's REST API (v2), in memory, with only the calls that Camunda8Client makes:
 * Camunda 8 itself is under its vendor's own terms and can't be had here.
 */
package raldelio.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.camunda.bpm.model.bpmn.Bpmn
import org.camunda.bpm.model.bpmn.instance.ExclusiveGateway
import org.camunda.bpm.model.bpmn.instance.FlowNode
import org.camunda.bpm.model.bpmn.instance.ParallelGateway
import org.camunda.bpm.model.bpmn.instance.Process
import org.camunda.bpm.model.bpmn.instance.ServiceTask
import org.camunda.bpm.model.bpmn.instance.StartEvent
import org.camunda.feel.api.FeelEngineBuilder
import raldelio.camunda8.ActivateJobsRequest
import raldelio.camunda8.CompleteJobRequest
import raldelio.camunda8.CreateInstanceRequest
import raldelio.camunda8.FailJobRequest
import raldelio.camunda8.SearchRequest
import raldelio.camunda8.toJson
import raldelio.camunda8.valuesOf

/** Starts the stand-in on [port] (0: any free one) and answers the port it listens on. */
fun startCamunda8Stub(port: Int): Int {
    class Instance(val key: String, val processId: String, val variables: MutableMap<String, Any?>, val joins: MutableMap<String, Int> = mutableMapOf())
    class Job(val key: String, val type: String, val instance: Instance, val task: FlowNode, var retries: Int = 3, var activated: Boolean = false)
    val processes = mutableMapOf<String, Process>()
    val instances = mutableListOf<Instance>()
    val jobs = linkedMapOf<String, Job>()
    var lastKey = 0L
    val feel = FeelEngineBuilder.forJava().build()

    fun enter(instance: Instance, node: FlowNode) {
        val next = when (node) {
            is ServiceTask -> {
                val definition = node.extensionElements.domElement
                    .getChildElementsByNameNs("http://camunda.org/schema/zeebe/1.0", "taskDefinition").first()
                val key = (++lastKey).toString()
                jobs[key] = Job(key, definition.getAttribute("type"), instance, node)
                emptyList()
            }
            is ExclusiveGateway -> listOf(node.outgoing.firstOrNull {
                val condition = it.conditionExpression?.textContent ?: return@firstOrNull false
                // This stub takes any outgoing flow without a condition as the fallback and throws
                // when there is none. Camunda 8 falls back only to the gateway's marked default
                // flow and raises an incident when no condition holds.
                feel.evaluateExpression(condition.removePrefix("="), instance.variables).result() == true
            } ?: node.outgoing.first { it.conditionExpression == null })
            is ParallelGateway ->
                if (instance.joins.merge(node.id, 1, Int::plus)!! < node.incoming.size) emptyList()
                else node.outgoing.also { instance.joins.remove(node.id) }
            else -> node.outgoing
        }
        next.forEach { enter(instance, it.target) }
    }

    val server = embeddedServer(CIO, port) {
        routing {
            post("/v2/deployments") {
                val files = mutableListOf<ByteArray>()
                call.receiveMultipart().forEachPart { if (it is PartData.FileItem) files += it.provider().toByteArray() }
                val models = try {
                    files.map { Bpmn.readModelFromStream(it.inputStream()) }
                } catch (e: Exception) {
                    return@post call.respond(HttpStatusCode.BadRequest)
                }
                synchronized(jobs) {
                    models.flatMap { it.getModelElementsByType(Process::class.java) }.filter { it.isExecutable }.associateByTo(processes) { it.id }
                }
                call.respondText("{}", ContentType.Application.Json)
            }
            post("/v2/process-instances") {
                val body = body<CreateInstanceRequest>()
                val key = synchronized(jobs) {
                    processes[body.processDefinitionId]?.let { process ->
                        val instance = Instance((++lastKey).toString(), process.id, valuesOf(body.variables))
                        instances += instance
                        enter(instance, process.flowElements.filterIsInstance<StartEvent>().first())
                        instance.key
                    }
                }
                if (key == null) call.respond(HttpStatusCode.NotFound) else json(mapOf("processInstanceKey" to key))
            }
            post("/v2/process-instances/search") {
                val filter = body<SearchRequest>().filter
                val count = synchronized(jobs) {
                    // An instance is active while it has a job, an incident's included.
                    val active = jobs.values.map { it.instance }.toSet()
                    // This stub answers only totalItems and ignores paging, while Camunda 8's
                    // search also returns the matching items.
                    instances.count { it.processId == filter.processDefinitionId && filter.state == if (it in active) "ACTIVE" else "COMPLETED" }
                }
                json(mapOf("page" to mapOf("totalItems" to count)))
            }
            post("/v2/jobs/activation") {
                val body = body<ActivateJobsRequest>()
                val activated = synchronized(jobs) {
                    // The stub ignores the request's timeout, so an activated job stays out until
                    // it is failed. Camunda 8 offers a job again once its activation timeout has
                    // passed.
                    jobs.values.filter { it.type == body.type && !it.activated && it.retries > 0 }.take(body.maxJobsToActivate).map {
                        it.activated = true
                        mapOf(
                            "jobKey" to it.key, "type" to it.type, "processInstanceKey" to it.instance.key,
                            "retries" to it.retries, "variables" to HashMap(it.instance.variables),
                        )
                    }
                }
                json(mapOf("jobs" to activated))
            }
            post("/v2/jobs/{jobKey}/completion") {
                val variables = valuesOf(body<CompleteJobRequest>().variables)
                val job = synchronized(jobs) {
                    jobs.remove(call.parameters["jobKey"])?.apply {
                        instance.variables.putAll(variables)
                        task.outgoing.forEach { enter(instance, it.target) }
                    }
                }
                call.respond(if (job == null) HttpStatusCode.NotFound else HttpStatusCode.NoContent)
            }
            post("/v2/jobs/{jobKey}/failure") {
                val retries = body<FailJobRequest>().retries
                val job = synchronized(jobs) {
                    jobs[call.parameters["jobKey"]]?.apply {
                        this.retries = retries
                        activated = false
                    }
                }
                call.respond(if (job == null) HttpStatusCode.NotFound else HttpStatusCode.NoContent)
            }
        }
    }.start(wait = false)
    return runBlocking { server.engine.resolvedConnectors().first().port }
}

private suspend inline fun <reified T> RoutingContext.body(): T = Json.decodeFromString(call.receiveText())

private suspend fun RoutingContext.json(value: Any?) = call.respondText(toJson(value).toString(), ContentType.Application.Json)

fun main(args: Array<String>) {
    println("Camunda 8 stand-in on port " + startCamunda8Stub(args.firstOrNull()?.toInt() ?: 8080))
    Thread.currentThread().join()
}
