package kd.bos.workflow.engine.dynprocess;

import java.util.List;

/**
 * An add-sign request: its type (before or after the current node), the users added and a message.
 */
public class AddSignInfo {

	/**
	 * For operation "addsign", ManagementServiceImpl.validateApi accepts only "addsignbefore" or
	 * "addsignafter" here.
	 */
	private String addSignType;
	private List<Long> userIds;
	private String message;

	public String getAddSignType() {
		return addSignType;
	}

	public void setAddSignType(String addSignType) {
		this.addSignType = addSignType;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
