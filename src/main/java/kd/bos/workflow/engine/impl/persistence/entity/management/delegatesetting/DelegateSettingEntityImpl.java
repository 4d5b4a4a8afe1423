/*
 * Reads the assignor, trustee, delegate expression and receive-to-do flag of a wf_delegatesetting
 * object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A delegation, stored in t_wf_delegatesetting.
 */
public class DelegateSettingEntityImpl extends AbstractEntity implements DelegateSettingEntity {

	public DelegateSettingEntityImpl() {
		super("wf_delegatesetting");
	}

	@Override
	public Long getAssignorId() {
		return getLong("assignorid");
	}

	@Override
	public Long getTrusteeId() {
		return getLong("trusteeid");
	}

	@Override
	public String getDelegateExpression() {
		return getString("delegateexpression");
	}

	@Override
	public Boolean isReceiveTodoTask() {
		// Goes through getBooleanObject, so an unset flag is returned as null.
		return getBooleanObject("receivetodotask");
	}
}
