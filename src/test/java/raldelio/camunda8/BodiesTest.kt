/*
 * Checks default Json handling of request and search bodies: null and default fields are left out,
 * absent fields take their defaults, and totalItems holds counts larger than Int.
 */
package raldelio.camunda8

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import raldelio.camunda7.CamundaValue
import raldelio.camunda7.StartInstanceRequest

class BodiesTest {
    @Test
    fun `nulls and defaults are left out, missing fields get defaults, counts go beyond Int`() {
        assertEquals("""{"retries":2}""", Json.encodeToString(FailJobRequest(2)))
        assertEquals("""{"variables":{"a":{"value":1}}}""", Json.encodeToString(StartInstanceRequest(mapOf("a" to CamundaValue(JsonPrimitive(1))))))
        assertEquals(0, Json.decodeFromString<SearchResponse>("{}").page.totalItems)
        // 3,000,000,000 is more than Int's maximum of 2,147,483,647, so this only passes if
        // totalItems is a Long.
        assertEquals(3_000_000_000, Json.decodeFromString<SearchResponse>("""{"page":{"totalItems":3000000000}}""").page.totalItems)
    }
}
