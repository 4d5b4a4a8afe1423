/*
 * A mutable holder for one approval record line: the setters fill the fields, and the
 * IApprovalRecordItem getters return them unchanged, with no checks or defaults.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.Date;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * One line of a bill's approval record.
 */
public class ApprovalRecordItem implements IApprovalRecordItem {

	/**
	 * Boxed, so it stays null until setTaskId is called.
	 */
	private Long taskId;
	private String assignee;
	private String activityName;
	private String result;
	private String message;
	/**
	 * The getter and setter pass the same Date object through, so a caller that changes it changes
	 * this record too.
	 */
	private Date time;

	@Override
	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	@Override
	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	@Override
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
