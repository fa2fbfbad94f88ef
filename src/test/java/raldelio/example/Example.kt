/*
 * Defines the example workflow used by the tests and by main. An Order keeps its fields in the
 * shared values map. orders uses each step kind: it prices, then discounts or charges a fee,
 * stamps up to two, wraps and labels in parallel, packs two parcels, and ships.
 */
package raldelio.example

import kotlin.system.exitProcess
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.runBlocking
import raldelio.camunda8.Camunda8Backend
import raldelio.core.Conditional
import raldelio.core.Execute
import raldelio.core.FanOut
import raldelio.core.Loop
import raldelio.core.Parallel
import raldelio.core.RunConfig
import raldelio.core.Sequence
import raldelio.core.SubFlow
import raldelio.core.Task
import raldelio.core.WorkItemBase
import raldelio.core.Workflow

/**
 * The example's work item: an order, or one parcel of it.
 */
class Order(values: MutableMap<String, Any?>) : WorkItemBase(values) {
    /**
     * Reads cast the map entry to the field's type, so number fields are Long, which is what
     * toValue gives for whole JSON numbers; a missing key throws.
     */
    var id: String by values
    var total: Long by values
    var stamps: Long by values

    constructor(id: String, total: Long, stamps: Long) : this(mutableMapOf("id" to id, "total" to total, "stamps" to stamps))
}

private fun task(topic: String, action: suspend (Order) -> Unit) = Execute(Task(topic, action))

/** The example's workflow; its tasks tell [log] what they did. */
fun orders(log: (String) -> Unit) = Workflow("orders", SubFlow(::Order, Sequence(listOf(
    task("price") { it.total *= 2; log("${it.id}: priced") },
    Conditional(
        "large", { it.total > 10 },
        task("discount") { it.total -= 5; log("${it.id}: discounted") },
        task("fee") { it.total += 1; log("${it.id}: charged a fee") },
    ),
    Loop("unstamped", { it.stamps < 2 }, task("stamp") { it.stamps += 1; log("${it.id}: stamped") }),
    Parallel(listOf(
        task("wrap") { it.values["wrapped"] = true; log("${it.id}: wrapped") },
        task("label") { it.values["label"] = "to " + it.id; log("${it.id}: labelled") },
    )),
    FanOut(
        "parcels", { o: Order -> (1..2).map { Order("${o.id}/$it", 0, 0) }.asFlow() },
        SubFlow(::Order, task("pack") { log("${it.id}: packed") }),
    ),
    task("ship") { log("${it.id}: shipped at ${it.total}, ${it.stamps} stamps, wrapped ${it.values["wrapped"]}, ${it.values["label"]}") },
))))

fun main() {
    runBlocking {
        // Uses CAMUNDA_URL when it is set, else a local cluster on port 8080.
        val backend = Camunda8Backend(System.getenv("CAMUNDA_URL") ?: "http://localhost:8080")
        backend.run(orders(::println), RunConfig(listOf(Order("a", 7, 0), Order("b", 2, 2)))).await()
    }
    exitProcess(0)
}
