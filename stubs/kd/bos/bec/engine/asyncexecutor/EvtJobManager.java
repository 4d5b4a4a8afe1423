/*
 * Stand-in for the platform's event job manager: makes the dispatch job of an event. The job is not
 * stored here (EvtJobDAO does that) and has no id yet.
 */
package kd.bos.bec.engine.asyncexecutor;

import java.util.Date;
import java.util.Map;

import kd.bos.bec.engine.eventauxiliary.EventAuxiliaryFactory;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.dataentity.serialization.SerializationUtils;

public class EvtJobManager {

	/**
	 * A new job in state "new" from the dispatch params ("eventType", "eventNumber", "entityNumber",
	 * "operation", "appNumForSubApp", ...); params and variables are kept as JSON.
	 */
	public EvtJobEntity createEventDispatchJob(Map<String, Object> params, Map<String, Object> variables) {
		EvtJobEntity job = new EvtJobEntityImpl();
		job.setBizKey(EventAuxiliaryFactory.getEventAuxiliary((String) params.get("eventType")).getEventBizKey(params));
		job.setAppNumForSubApp((String) params.get("appNumForSubApp"));
		job.setEntityNumber((String) params.get("entityNumber"));
		job.setOperation((String) params.get("operation"));
		job.setParams(SerializationUtils.toJsonString(params));
		job.setVariables(variables == null ? null : SerializationUtils.toJsonString(variables));
		job.setState("new");
		job.setCreateDate(new Date());
		return job;
	}
}
