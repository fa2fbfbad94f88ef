/*
 * Wraps a workflow engine's REST endpoints under the "/v2" path as suspend calls over one shared
 * Ktor client. Each call posts a request, adds a bearer header when a token is set, and sends or
 * reads JSON through the same serializer settings. Deploy, instance creation, job completion and
 * job failure throw IllegalStateException with the status and response text on a non-success
 * status. Job activation and instance counting instead return an empty list or zero. The client
 * should be released with close when done.
 */
package raldelio.camunda8

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class Camunda8Client(
    base: String = "http://localhost:8080",
    private val token: String? = null,
) {
    private val v2 = "$base/v2"
    /**
     * Unknown response fields are skipped instead of failing decoding, and null request properties
     * are left out of the JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /**
     * Content negotiation uses the same Json instance for setBody and body, so both directions
     * share these settings.
     */
    private val http = HttpClient(CIO) { install(ContentNegotiation) { json(json) } }

    private fun HttpRequestBuilder.auth() {
        // With a null token no Authorization header is sent.
        token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    suspend fun deploy(resources: List<Pair<String, ByteArray>>) {
        val resp = http.post("$v2/deployments") {
            auth()
            setBody(MultiPartFormDataContent(formData {
                // Each pair becomes its own part named "resources", and the pair's name is given
                // as the part's filename.
                resources.forEach { (name, bytes) ->
                    val headers = Headers.build {
                        append(HttpHeaders.ContentType, ContentType.Application.OctetStream.toString())
                        append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
                    }
                    append("resources", bytes, headers)
                }
            }))
        }
        // The response text is read only on failure, to put it in the exception message.
        if (!resp.status.isSuccess()) error("deploy failed: ${resp.status} ${resp.bodyAsText()}")
    }

    suspend fun createInstance(processDefinitionId: String, variables: JsonObject) {
        val resp = http.post("$v2/process-instances") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(CreateInstanceRequest(processDefinitionId, variables))
        }
        if (!resp.status.isSuccess()) error("createInstance failed: ${resp.status} ${resp.bodyAsText()}")
    }

    suspend fun activateJobs(request: ActivateJobsRequest): List<ActivatedJob> {
        val resp = http.post("$v2/jobs/activation") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // A failed activation looks the same as one that found no jobs.
        if (!resp.status.isSuccess()) return emptyList()
        return resp.body<ActivateJobsResponse>().jobs
    }

    suspend fun completeJob(jobKey: String, request: CompleteJobRequest) {
        val resp = http.post("$v2/jobs/$jobKey/completion") {
            auth(); contentType(ContentType.Application.Json); setBody(request)
        }
        if (!resp.status.isSuccess()) error("completeJob failed: ${resp.status} ${resp.bodyAsText()}")
    }

    suspend fun failJob(jobKey: String, request: FailJobRequest) {
        val resp = http.post("$v2/jobs/$jobKey/failure") {
            auth(); contentType(ContentType.Application.Json); setBody(request)
        }
        if (!resp.status.isSuccess()) error("failJob failed: ${resp.status} ${resp.bodyAsText()}")
    }

    suspend fun instanceCount(processDefinitionId: String): Long {
        val resp = http.post("$v2/process-instances/search") {
            auth(); contentType(ContentType.Application.Json)
            // Only instances in state "ACTIVE" for this definition id are matched.
            setBody(SearchRequest(SearchFilter(processDefinitionId, "ACTIVE")))
        }
        if (!resp.status.isSuccess()) return 0
        // The count is the page's totalItems, not the number of items returned in this response.
        return resp.body<SearchResponse>().page.totalItems
    }

    /**
     * Closes the client that every method shares.
     */
    fun close() = http.close()
}
