/*
 * Holds what a caller fills in before saving a process model. The example sets the number, name,
 * entraBill, operation, type and data, and leaves the rest null. data holds text in the format
 * GraphCodecUtils reads, a process object with a flat flowElements list.
 */
package kd.bos.workflow.api.model;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A process model as the designer saves it. data is the graph JSON of the model (resource type
 * "graph_json").
 */
public class ProcessModel {

	/**
	 * Left null by the example before saveProcess is called.
	 */
	private Long id;
	private String number;
	private ILocaleString name;
	/**
	 * The entity number of the bill the process serves, such as demo_expense in the example.
	 */
	private String entraBill;
	private String entraBillName;
	/**
	 * The bill operation tied to the process, such as submit, the same string the example passes
	 * to tryTriggerProcess.
	 */
	private String operation;
	/**
	 * The process kind; the example uses AuditFlow.
	 */
	private String type;
	private Long orgUnitId;
	private String applicationId;
	private Long processCategoryId;
	private String data;
	private String version;
	private String description;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public String getEntraBill() {
		return entraBill;
	}

	public void setEntraBill(String entraBill) {
		this.entraBill = entraBill;
	}

	public String getEntraBillName() {
		return entraBillName;
	}

	public void setEntraBillName(String entraBillName) {
		this.entraBillName = entraBillName;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getOrgUnitId() {
		return orgUnitId;
	}

	public void setOrgUnitId(Long orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public Long getProcessCategoryId() {
		return processCategoryId;
	}

	public void setProcessCategoryId(Long processCategoryId) {
		this.processCategoryId = processCategoryId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
