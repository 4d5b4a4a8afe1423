/*
 * Bean for the inputs of a new process instance: the definition id, the entity number and the
 * business key, all null until set.
 */
package kd.bos.workflow.engine.process;

/**
 * What is needed to make a process instance for a bill.
 */
public class ProcessInstData {

	private Long processDefinitionId;
	private String entityNumber;
	/**
	 * Stored as text rather than a Long, so a bill's primary key goes in as its string form.
	 */
	private String businessKey;

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}
}
