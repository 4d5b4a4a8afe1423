/*
 * Reads and writes an operation log entry as named properties of the "wf_operationlog" entity.
 * Each setter writes one property and each getter reads one back through the base class's typed
 * readers. The class keeps no state of its own, so a value is whatever was last set or loaded.
 * Only some properties can be read back; the rest have setters only.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * An operation log entry, stored in t_wf_operationlog; its creation date is set by the database.
 */
public class OperationLogEntityImpl extends AbstractEntity implements OperationLogEntity {

	/**
	 * Binds the entry to the "wf_operationlog" entity; every accessor below uses property names of
	 * that entity.
	 */
	public OperationLogEntityImpl() {
		super("wf_operationlog");
	}

	@Override
	public String getType() {
		return getString("type");
	}

	@Override
	public void setType(String type) {
		set("type", type);
	}

	@Override
	public void setTaskId(Long taskId) {
		set("taskid", taskId);
	}

	@Override
	public void setProcInstId(Long procInstId) {
		set("procinstid", procInstId);
	}

	@Override
	public void setProcDefId(Long procDefId) {
		set("procdefid", procDefId);
	}

	@Override
	public void setBusinessKey(String businessKey) {
		set("businesskey", businessKey);
	}

	@Override
	public void setBillNo(String billNo) {
		set("billno", billNo);
	}

	@Override
	public void setActivityId(String activityId) {
		set("activityid", activityId);
	}

	@Override
	public void setActivityName(ILocaleString activityName) {
		set("activityname", activityName);
	}

	@Override
	public Long getOwnerId() {
		return getLong("ownerid");
	}

	@Override
	public void setOwnerId(Long ownerId) {
		set("ownerid", ownerId);
	}

	@Override
	public void setOwner(ILocaleString owner) {
		set("owner", owner);
	}

	@Override
	public String getAssigneeId() {
		// Returned as stored, without splitting, so a caller that needs single ids has to split on
		// commas itself.
		return getString("assigneeid");
	}

	@Override
	public void setAssigneeId(String assigneeId) {
		set("assigneeid", assigneeId);
	}

	@Override
	public void setAssignee(ILocaleString assignee) {
		set("assignee", assignee);
	}

	@Override
	public ILocaleString getOpinion() {
		return getLocaleString("opinion");
	}

	@Override
	public ILocaleString getNOpinion() {
		// Reads a property separate from getOpinion. A reader that needs the opinion text of any
		// entry has to fall back to getOpinion when this one is empty.
		return getLocaleString("nopinion");
	}

	@Override
	public Date getCreateDate() {
		// Read only: no setter in this class writes "createdate".
		return getDate("createdate");
	}
}
