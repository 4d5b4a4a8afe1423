package kd.bos.workflow.bpmn.model;

/**
 * Takes the first outgoing flow whose condition holds, else the default flow.
 */
public class ExclusiveGateway extends FlowNode {

	/**
	 * A flow id, not the SequenceFlow itself; null until set.
	 */
	private String defaultFlow;

	/**
	 * Id of the flow taken when no condition holds.
	 */
	public String getDefaultFlow() {
		return defaultFlow;
	}

	public void setDefaultFlow(String defaultFlow) {
		this.defaultFlow = defaultFlow;
	}
}
