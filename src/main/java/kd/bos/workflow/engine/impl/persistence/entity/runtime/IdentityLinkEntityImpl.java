/*
 * Reads and writes a task participant link as named properties of "wf_participant". Each accessor
 * maps to one property, and the class keeps no state beyond the base class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A participant link, stored in t_wf_participant; its history copy in t_wf_hiparticipant has the same id.
 */
public class IdentityLinkEntityImpl extends AbstractEntity implements IdentityLinkEntity {

	public IdentityLinkEntityImpl() {
		super("wf_participant");
	}

	@Override
	public void setTaskId(Long taskId) {
		set("taskid", taskId);
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		set("processinstanceid", processInstanceId);
	}

	@Override
	public Long getUserId() {
		return getLong("userid");
	}

	@Override
	public void setUserId(Long userId) {
		set("userid", userId);
	}

	@Override
	public String getType() {
		return getString("type");
	}

	@Override
	public void setType(String type) {
		set("type", type);
	}

	/**
	 * Write only: no getter in this class reads "delegateid" or "ownerid" back.
	 */
	@Override
	public void setDelegateId(Long delegateId) {
		set("delegateid", delegateId);
	}

	@Override
	public void setOwnerId(Long ownerId) {
		set("ownerid", ownerId);
	}

	@Override
	public ILocaleString getTrustName() {
		// A separate locale property from the format variant below; setting one does not change
		// the other.
		return getLocaleString("trustname");
	}

	@Override
	public void setTrustName(ILocaleString trustName) {
		set("trustname", trustName);
	}

	@Override
	public ILocaleString getTrustNameFormat() {
		return getLocaleString("trustnameformat");
	}

	@Override
	public void setTrustNameFormat(ILocaleString trustNameFormat) {
		set("trustnameformat", trustNameFormat);
	}

	@Override
	public Boolean isDisplay() {
		// Uses the nullable Boolean reader, so an unset flag comes back as null rather than false.
		// addUserIdentityLink in TaskEntityImpl sets it to TRUE on every new link.
		return getBooleanObject("isdisplay");
	}

	@Override
	public void setDisplay(Boolean display) {
		set("isdisplay", display);
	}
}
