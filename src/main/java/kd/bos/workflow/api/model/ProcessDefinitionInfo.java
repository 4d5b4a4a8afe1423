/*
 * Holds a process definition's ids, names, version and state fields, the entity, org, operation
 * and process type it is bound to, creation facts and model data as a mutable bean. Every getter
 * returns the field as stored, with no defaults or checks, so each value is null until set.
 */
package kd.bos.workflow.api.model;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A process definition as the service hands it out; data is the process model resource.
 */
public class ProcessDefinitionInfo {

	/**
	 * The definition's own id, kept apart from modelId; both are boxed Longs and may be null.
	 */
	private Long id;
	private Long modelId;
	private ILocaleString name;
	private String number;
	private String version;
	private String state;
	/**
	 * A second state string next to state; the two are set and read independently.
	 */
	private String versionState;
	private String entityNumber;
	/**
	 * entityId is a String while orgId and creatorId are Longs, so callers convert ids as needed.
	 */
	private String entityId;
	private Long orgId;
	private String operation;
	private String processType;
	/**
	 * The Date is stored and returned as the same object, so a change made through the getter
	 * reaches this bean.
	 */
	private Date createDate;
	private Long creatorId;
	/**
	 * Held as raw text; nothing here parses it.
	 */
	private String data;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public ILocaleString getName() {
		return name;
	}

	public void setName(ILocaleString name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getVersionState() {
		return versionState;
	}

	public void setVersionState(String versionState) {
		this.versionState = versionState;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
