/*
 * Adds to each service task named in the map a zeebe:taskDefinition element whose type attribute
 * is the job type mapped to that task's element id. It first creates the task's extensionElements
 * when the task has none.
 */
package raldelio.camunda8

import org.camunda.bpm.model.bpmn.BpmnModelInstance
import org.camunda.bpm.model.bpmn.instance.ExtensionElements
import org.camunda.bpm.model.bpmn.instance.ServiceTask

/**
 * Gives service tasks the zeebe:taskDefinition that holds their job type.
 */
object Camunda8Dialect {
    fun decorate(model: BpmnModelInstance, serviceTasks: Map<String, String>) {
        for ((id, type) in serviceTasks) {
            val task = model.getModelElementById<ServiceTask>(id)
            val extensions = task.extensionElements ?: model.newInstance(ExtensionElements::class.java).also { task.extensionElements = it }
            extensions.addExtensionElement("http://camunda.org/schema/zeebe/1.0", "taskDefinition").setAttributeValue("type", type)
        }
    }
}
