/*
 * Reads the user and delegate ids and writes the delegate, owner, trust names and display flag of
 * a wf_hiparticipant object. Each goes through the property of the same lower-case name, except
 * display.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A history participant link, stored in t_wf_hiparticipant (the columns of t_wf_participant).
 */
public class HistoricIdentityLinkEntityImpl extends AbstractEntity implements HistoricIdentityLinkEntity {

	public HistoricIdentityLinkEntityImpl() {
		super("wf_hiparticipant");
	}

	@Override
	public Long getUserId() {
		return getLong("userid");
	}

	@Override
	public Long getDelegateId() {
		return getLong("delegateid");
	}

	@Override
	public void setDelegateId(Long delegateId) {
		set("delegateid", delegateId);
	}

	@Override
	public void setOwnerId(Long ownerId) {
		set("ownerid", ownerId);
	}

	@Override
	public void setTrustName(ILocaleString trustName) {
		set("trustname", trustName);
	}

	@Override
	public void setTrustNameFormat(ILocaleString trustNameFormat) {
		set("trustnameformat", trustNameFormat);
	}

	/**
	 * Stored under isdisplay; a null Boolean is written as null.
	 */
	@Override
	public void setDisplay(Boolean display) {
		set("isdisplay", display);
	}
}
