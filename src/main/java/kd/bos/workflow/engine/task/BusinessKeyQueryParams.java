package kd.bos.workflow.engine.task;

import java.util.List;

/**
 * Asks for the business keys of an entity's bills that the given users have tasks on.
 */
public class BusinessKeyQueryParams {

	private String entityNumber;
	/**
	 * The users whose tasks count; type narrows the tasks, and its values are not checked here.
	 */
	private List<Long> userIds;
	private String type;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
