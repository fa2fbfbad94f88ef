/*
 * Checks BpmnCompiler and buildRegistry on the example workflow: process keys, job types in emit
 * order, condition texts, the number of parallel gateways, and which SubFlow factory each handler
 * gets.
 */
package raldelio.camunda8

import org.camunda.bpm.model.bpmn.instance.ConditionExpression
import org.camunda.bpm.model.bpmn.instance.ParallelGateway
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import raldelio.core.BpmnCompiler
import raldelio.core.FanOut
import raldelio.core.Sequence
import raldelio.example.orders

class CompileTest {
    private val workflow = orders {}

    @Test
    fun `the root and the fan-out body get their processes, with task types, gateways and conditions`() {
        val (root, parcels) = BpmnCompiler.compile(workflow)
        assertEquals(
            "orders [price, decision_large, discount, fee, decision_unstamped, stamp, wrap, label, expand_parcels, ship]",
            "${root.key} ${root.serviceTasks.values}",
        )
        assertEquals("orders_parcels [pack]", "${parcels.key} ${parcels.serviceTasks.values}")
        // The Conditional and the Loop each give one condition and its negation; the single
        // Parallel gives a fork and a join.
        assertEquals(
            "[=large, =not(large), =not(unstamped), =unstamped] 2",
            "${root.model.getModelElementsByType(ConditionExpression::class.java).map { it.textContent }.sorted()} " +
                root.model.getModelElementsByType(ParallelGateway::class.java).size,
        )
    }

    @Test
    fun `each topic is registered with its own subflow's factory and listed once`() {
        val r = buildRegistry(workflow)
        // Index 4 is the FanOut, after price, the Conditional, the Loop and the Parallel.
        val body = ((workflow.root.step as Sequence).steps[4] as FanOut<*, *>).body
        assertSame(body.factory, r.taskHandlers.getValue("pack").factory)
        assertSame(workflow.root.factory, r.decisionHandlers.getValue("decision_large").factory)
        // price is already a task topic, so registering it under expandHandlers as well must leave
        // the count at 11: 10 root types plus pack.
        r.expandHandlers["price"] = r.expandHandlers.getValue("expand_parcels")
        assertEquals(11, r.topics.size)
    }
}
