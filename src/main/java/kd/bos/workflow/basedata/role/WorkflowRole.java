/*
 * Keeps a role's number, locale-dependent name and user ids.
 */
package kd.bos.workflow.basedata.role;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A workflow role and the users who hold it.
 */
public class WorkflowRole {

	private String number;
	private ILocaleString name;
	/**
	 * The list is stored and returned as the same object and stays null until set, so a change
	 * made through the getter reaches the role.
	 */
	private List<Long> userIds;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public ILocaleString getName() {
		return name;
	}

	public void setName(ILocaleString name) {
		this.name = name;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}
}
