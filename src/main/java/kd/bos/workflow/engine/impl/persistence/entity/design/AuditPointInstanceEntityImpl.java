/*
 * Writes each setter's value into the property of a wf_auditpointinst object that has the same
 * name in lower case; display is the one exception and goes to isdisplay.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * An audit point instance, stored in t_wf_auditpointinst.
 */
public class AuditPointInstanceEntityImpl extends AbstractEntity implements AuditPointInstanceEntity {

	public AuditPointInstanceEntityImpl() {
		// The wf_auditpointinst entity name decides which ORM metadata the new dynamic object
		// uses.
		super("wf_auditpointinst");
	}

	@Override
	public void setAuditPointSeq(int auditPointSeq) {
		set("auditpointseq", auditPointSeq);
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		set("processinstanceid", processInstanceId);
	}

	@Override
	public void setExecutionId(Long executionId) {
		set("executionid", executionId);
	}

	@Override
	public void setActivityInstanceId(Long activityInstanceId) {
		set("activityinstanceid", activityInstanceId);
	}

	@Override
	public void setTaskId(Long taskId) {
		set("taskid", taskId);
	}

	@Override
	public void setActId(String actId) {
		set("actid", actId);
	}

	@Override
	public void setAssigneeId(Long assigneeId) {
		set("assigneeid", assigneeId);
	}

	/**
	 * The locale string object is stored as is; reading it back through getLocaleString also
	 * accepts other stored forms.
	 */
	@Override
	public void setAssigneeName(ILocaleString assigneeName) {
		set("assigneename", assigneeName);
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		set("entitynumber", entityNumber);
	}

	@Override
	public void setBusinessKey(String businessKey) {
		set("businesskey", businessKey);
	}

	@Override
	public void setType(String type) {
		set("type", type);
	}

	@Override
	public void setCondition(String condition) {
		set("condition", condition);
	}

	/**
	 * The property is isdisplay, not display, and a null Boolean is stored as null.
	 */
	@Override
	public void setDisplay(Boolean display) {
		set("isdisplay", display);
	}

	@Override
	public void setDisplayname(ILocaleString displayname) {
		set("displayname", displayname);
	}

	@Override
	public void setDescription(ILocaleString description) {
		set("description", description);
	}

	@Override
	public void setDescriptionExpression(ILocaleString descriptionExpression) {
		set("descriptionexpression", descriptionExpression);
	}

	@Override
	public void setBusinessRule(String businessRule) {
		set("businessrule", businessRule);
	}

	@Override
	public void setCheckResult(String checkResult) {
		set("checkresult", checkResult);
	}

	@Override
	public void setFailedReason(ILocaleString failedReason) {
		set("failedreason", failedReason);
	}

	@Override
	public void setFailedReasonExpression(ILocaleString failedReasonExpression) {
		set("failedreasonexpression", failedReasonExpression);
	}

	/**
	 * These three primitive flags are autoboxed, so unlike display they can never be stored as
	 * null.
	 */
	@Override
	public void setImmediately(boolean immediately) {
		set("immediately", immediately);
	}

	@Override
	public void setNeedMark(boolean needMark) {
		set("needmark", needMark);
	}

	@Override
	public void setNeedReason(boolean needReason) {
		set("needreason", needReason);
	}
}
