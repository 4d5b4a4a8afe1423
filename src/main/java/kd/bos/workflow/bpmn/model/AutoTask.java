package kd.bos.workflow.bpmn.model;

/**
 * A node the engine runs by itself, e.g. generating the bills of an entity from the source bills.
 */
public class AutoTask extends FlowNode {

	/**
	 * Both fields stay null until set.
	 */
	private String entityId;
	/**
	 * Held as a plain string. Nothing here limits it to "save", "submit" or "audit".
	 */
	private String afterOperation;

	/**
	 * Id of the entity the node works on.
	 */
	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/**
	 * The operation run on the bills the node generates: "save", "submit" or "audit".
	 */
	public String getAfterOperation() {
		return afterOperation;
	}

	public void setAfterOperation(String afterOperation) {
		this.afterOperation = afterOperation;
	}
}
