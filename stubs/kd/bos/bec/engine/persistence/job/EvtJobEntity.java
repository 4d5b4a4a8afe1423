/*
 * Stand-in for the platform's event job: one row of the stand-in table t_evt_job, a dispatch of an
 * event to its subscriptions. Params and variables are JSON text; a job is made in state "new".
 */
package kd.bos.bec.engine.persistence.job;

import java.util.Date;

public interface EvtJobEntity {

	Long getId();

	void setId(Long id);

	String getBizKey();

	void setBizKey(String bizKey);

	String getBusinessKey();

	void setBusinessKey(String businessKey);

	String getSrcTraceId();

	void setSrcTraceId(String srcTraceId);

	String getAppNumForSubApp();

	void setAppNumForSubApp(String appNumForSubApp);

	String getOperation();

	void setOperation(String operation);

	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	String getDbRoute();

	void setDbRoute(String dbRoute);

	String getParams();

	void setParams(String params);

	String getVariables();

	void setVariables(String variables);

	String getState();

	void setState(String state);

	String getResult();

	void setResult(String result);

	Date getCreateDate();

	void setCreateDate(Date createDate);
}
