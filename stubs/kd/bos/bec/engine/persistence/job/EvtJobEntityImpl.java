/*
 * Stand-in for the platform's event job: a plain holder of the columns of t_evt_job.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.Date;

public class EvtJobEntityImpl implements EvtJobEntity {

	private Long id;
	private String bizKey;
	private String businessKey;
	private String srcTraceId;
	private String appNumForSubApp;
	private String operation;
	private String entityNumber;
	private String dbRoute;
	private String params;
	private String variables;
	private String state;
	private String result;
	private Date createDate;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getBizKey() {
		return bizKey;
	}

	@Override
	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}

	@Override
	public String getBusinessKey() {
		return businessKey;
	}

	@Override
	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public String getSrcTraceId() {
		return srcTraceId;
	}

	@Override
	public void setSrcTraceId(String srcTraceId) {
		this.srcTraceId = srcTraceId;
	}

	@Override
	public String getAppNumForSubApp() {
		return appNumForSubApp;
	}

	@Override
	public void setAppNumForSubApp(String appNumForSubApp) {
		this.appNumForSubApp = appNumForSubApp;
	}

	@Override
	public String getOperation() {
		return operation;
	}

	@Override
	public void setOperation(String operation) {
		this.operation = operation;
	}

	@Override
	public String getEntityNumber() {
		return entityNumber;
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	@Override
	public String getDbRoute() {
		return dbRoute;
	}

	@Override
	public void setDbRoute(String dbRoute) {
		this.dbRoute = dbRoute;
	}

	@Override
	public String getParams() {
		return params;
	}

	@Override
	public void setParams(String params) {
		this.params = params;
	}

	@Override
	public String getVariables() {
		return variables;
	}

	@Override
	public void setVariables(String variables) {
		this.variables = variables;
	}

	@Override
	public String getState() {
		return state;
	}

	@Override
	public void setState(String state) {
		this.state = state;
	}

	@Override
	public String getResult() {
		return result;
	}

	@Override
	public void setResult(String result) {
		this.result = result;
	}

	@Override
	public Date getCreateDate() {
		return createDate;
	}

	@Override
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
