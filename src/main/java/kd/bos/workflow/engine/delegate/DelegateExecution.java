/*
 * Exposes to delegate code an execution's ids, business key and current activity or flow element,
 * plus transient variables beside the inherited variable lookup.
 */
package kd.bos.workflow.engine.delegate;

import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * An execution as delegates see it.
 */
public interface DelegateExecution extends VariableScope {

	Long getId();

	Long getProcessInstanceId();

	Long getProcessDefinitionId();

	String getBusinessKey();

	String getCurrentActivityId();

	Long getCurrentActInstId();

	FlowElement getCurrentFlowElement();

	Object getTransientVariable(String variableName);

	void removeTransientVariable(String variableName);
}
