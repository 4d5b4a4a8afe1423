package kd.bos.workflow.api;

/**
 * The state of one running process of a bill: its instance, the node it waits at and who handles
 * it.
 */
public class BizProcessStatus {

	/**
	 * A bill in several running processes gets one status per instance, so the service returns a
	 * list per business key.
	 */
	private Long processInstanceId;
	private String currentNodeName;
	/**
	 * Holds the handlers of the current node as display text, not user ids.
	 */
	private String participantName;
	private String processStatus;

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getCurrentNodeName() {
		return currentNodeName;
	}

	public void setCurrentNodeName(String currentNodeName) {
		this.currentNodeName = currentNodeName;
	}

	public String getParticipantName() {
		return participantName;
	}

	public void setParticipantName(String participantName) {
		this.participantName = participantName;
	}

	public String getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(String processStatus) {
		this.processStatus = processStatus;
	}
}
