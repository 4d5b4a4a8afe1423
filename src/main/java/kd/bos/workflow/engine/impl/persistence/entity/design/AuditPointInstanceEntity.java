/*
 * Lists the values an audit point instance is filled with before it is stored. These are where it
 * sits in a running process (instance, execution, activity instance, task, node), its assignee,
 * the bill it checks, the point's type, condition, display texts and business rule, and its check
 * result and failure reason. Only setters are declared, so the values can be read back only
 * through getDynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One audit point of an audit task: a check the approver confirms, or one the engine runs.
 */
public interface AuditPointInstanceEntity extends Entity {

	void setAuditPointSeq(int auditPointSeq);

	void setProcessInstanceId(Long processInstanceId);

	void setExecutionId(Long executionId);

	void setActivityInstanceId(Long activityInstanceId);

	void setTaskId(Long taskId);

	void setActId(String actId);

	void setAssigneeId(Long assigneeId);

	void setAssigneeName(ILocaleString assigneeName);

	void setEntityNumber(String entityNumber);

	void setBusinessKey(String businessKey);

	void setType(String type);

	void setCondition(String condition);

	void setDisplay(Boolean display);

	void setDisplayname(ILocaleString displayname);

	void setDescription(ILocaleString description);

	void setDescriptionExpression(ILocaleString descriptionExpression);

	void setBusinessRule(String businessRule);

	void setCheckResult(String checkResult);

	void setFailedReason(ILocaleString failedReason);

	void setFailedReasonExpression(ILocaleString failedReasonExpression);

	void setImmediately(boolean immediately);

	void setNeedMark(boolean needMark);

	void setNeedReason(boolean needReason);
}
