package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history copy of a task participant link; it has the id of the runtime link.
 */
public interface HistoricIdentityLinkEntity extends Entity {

	Long getUserId();

	Long getDelegateId();

	void setDelegateId(Long delegateId);

	void setOwnerId(Long ownerId);

	void setTrustName(ILocaleString trustName);

	void setTrustNameFormat(ILocaleString trustNameFormat);

	/**
	 * A Boolean, not a boolean, so the display flag can be stored as null.
	 */
	void setDisplay(Boolean display);
}
