package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A log entry of an operation on a task, e.g. a delegation or a transfer, from its owner to its
 * assignees.
 */
public interface OperationLogEntity extends Entity {

	String getType();

	void setType(String type);

	void setTaskId(Long taskId);

	void setProcInstId(Long procInstId);

	void setProcDefId(Long procDefId);

	void setBusinessKey(String businessKey);

	void setBillNo(String billNo);

	void setActivityId(String activityId);

	void setActivityName(ILocaleString activityName);

	/**
	 * The user the operation moved the task from; getAssigneeId lists the users it went to.
	 */
	Long getOwnerId();

	void setOwnerId(Long ownerId);

	void setOwner(ILocaleString owner);

	/**
	 * The assignee ids, comma-separated.
	 */
	String getAssigneeId();

	void setAssigneeId(String assigneeId);

	void setAssignee(ILocaleString assignee);

	ILocaleString getOpinion();

	/**
	 * The opinion in its newer form; empty in older entries, which have only getOpinion().
	 */
	ILocaleString getNOpinion();

	/**
	 * Filled in by the database, so the entry has no setter for it.
	 */
	Date getCreateDate();
}
