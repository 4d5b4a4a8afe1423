/*
 * Carries an enabled process definition's id, number, locale-dependent name and version, stored
 * and returned as set, with no logic of its own.
 */
package kd.bos.workflow.api;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * An enabled process definition that a bill operation can start.
 */
public class EnabledProcessInfo {

	private Long procDefId;
	private String number;
	private ILocaleString name;
	private String version;

	public Long getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(Long procDefId) {
		this.procDefId = procDefId;
	}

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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
