/*
 * Runs Camunda8Backend against the in-memory stub: the example workflow end to end, retries and
 * cancellation of a failing task, and the client's answers to refused requests.
 */
package raldelio.camunda8

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import raldelio.core.Execute
import raldelio.core.RunConfig
import raldelio.core.SubFlow
import raldelio.core.Task
import raldelio.core.Workflow
import raldelio.example.Order
import raldelio.example.orders
import raldelio.stubs.startCamunda8Stub

class Camunda8RunTest {
    /**
     * Port 0 picks a free port, and JUnit creates a new instance for each test, so each test gets
     * its own stub.
     */
    private val base = "http://localhost:" + startCamunda8Stub(0)
    private val items = RunConfig(listOf(Order("a", 7, 0), Order("b", 2, 2)))

    /**
     * The counter is shared by both items' jobs, so the first `times` attempts fail, whichever
     * item they belong to.
     */
    private fun failing(name: String, times: Int, attempts: AtomicInteger) =
        Workflow(name, SubFlow(::Order, Execute(Task(name) { if (attempts.incrementAndGet() <= times) error("no") })))

    @Test
    fun `a run takes every step kind and ends by itself`() = runBlocking {
        val log = ConcurrentLinkedQueue<String>()
        withTimeout(30_000) { Camunda8Backend(base).run(orders { log += it }, items).await() }
        // Order a: 7 priced to 14, which is over 10, discounted to 9, then stamped twice. Order b:
        // 2 priced to 4, charged a fee to 5, and with 2 stamps already it skips the loop body.
        val shipped = listOf("a: shipped at 9, 2 stamps, wrapped true, to a", "b: shipped at 5, 2 stamps, wrapped true, to b")
        assertEquals(shipped, listOf("a", "b").map { id -> log.last { it.startsWith(id) } })
        // 2 orders with 2 parcels each give 4 packs.
        assertEquals(4, log.count { it.endsWith("packed") })
    }

    @Test
    fun `a failing task is retried with one retry fewer, until cancelled when it always fails`() = runBlocking {
        val flaky = AtomicInteger()
        withTimeout(30_000) { Camunda8Backend(base).run(failing("flaky", 1, flaky), items).await() }
        // The first attempt fails, with retries going from 3 to 2, and its retry plus the other
        // item's job succeed: 3 attempts.
        assertEquals(3, flaky.get())

        val broken = AtomicInteger()
        val backend = Camunda8Backend(base)
        val handle = backend.run(failing("broken", 9, broken), items)
        assertNull(withTimeoutOrNull(5_000) { handle.await() })
        // Each item's job fails at retries 3, 2 and 1, and at 0 the stub stops handing it out: 2 ×
        // 3 = 6. The instances stay active, so the run does not end on its own.
        assertEquals(6, broken.get())
        backend.control.cancel(handle.id)
        withTimeout(5_000) { handle.await() }
        assertEquals(0, backend.control.runs.size)
    }

    @Test
    fun `the client throws on a refused deployment, and a refused poll answers nothing`() = runBlocking {
        val e = assertThrows<IllegalStateException> { Camunda8Client(base).deploy(listOf("x.bpmn" to byteArrayOf(1))) }
        assertEquals(true, e.message?.contains("400"))
        // Nothing is routed under /none, so every call gets a 404.
        val refused = Camunda8Client("$base/none")
        assertEquals(emptyList<ActivatedJob>(), refused.activateJobs(ActivateJobsRequest("t", "w", 1, 1)))
        assertEquals(0L, refused.instanceCount("orders"))
    }
}
