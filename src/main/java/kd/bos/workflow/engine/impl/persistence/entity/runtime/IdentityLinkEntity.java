package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A user's link to a task: its type says how ("participant", "coordinate", ...). A delegated link
 * names the delegation and the owner, and the assignor's link names its trustees.
 */
public interface IdentityLinkEntity extends Entity {

	void setTaskId(Long taskId);

	void setProcessInstanceId(Long processInstanceId);

	Long getUserId();

	void setUserId(Long userId);

	/**
	 * Compared as an exact string, e.g. "participant" in TaskEntityImpl.getParticipants.
	 */
	String getType();

	void setType(String type);

	void setDelegateId(Long delegateId);

	void setOwnerId(Long ownerId);

	ILocaleString getTrustName();

	void setTrustName(ILocaleString trustName);

	/**
	 * The trustee names in display form, kept apart from getTrustName.
	 */
	ILocaleString getTrustNameFormat();

	void setTrustNameFormat(ILocaleString trustNameFormat);

	/**
	 * Whether the task shows in the user's to-do list; null when not set.
	 */
	Boolean isDisplay();

	void setDisplay(Boolean display);
}
