/*
 * Mutable bean for a comment that comes from another system: who made it, the decision and the
 * message, plus locators that tie it to a task, a bill or a process instance.
 */
package kd.bos.workflow.engine.task;

/**
 * An approval comment made in a third-party system. One of task id, business key or process
 * instance id locates it.
 */
public class ThirdCommentInfo {

	/**
	 * The comment's own id, separate from the id of the task it belongs to.
	 */
	private Long id;
	private Long taskId;
	private String businesskey;
	/**
	 * No setter checks the locators: all three may stay null or several may be set together, and
	 * nothing here picks among them.
	 */
	private Long processInstanceId;
	private Long userId;
	private String decision;
	private String message;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getBusinesskey() {
		return businesskey;
	}

	public void setBusinesskey(String businesskey) {
		this.businesskey = businesskey;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getDecision() {
		return decision;
	}

	public void setDecision(String decision) {
		this.decision = decision;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
