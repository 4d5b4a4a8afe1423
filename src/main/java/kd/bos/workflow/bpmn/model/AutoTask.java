package kd.bos.workflow.bpmn.model;

/**
 * A node the engine runs by itself, e.g. generating the bills of an entity from the source bills.
 */
public class AutoTask extends FlowNode {

	private String entityId;

	/**
	 * Id of the entity the node works on.
	 */
	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
}
