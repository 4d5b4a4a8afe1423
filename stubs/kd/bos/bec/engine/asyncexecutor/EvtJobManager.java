/*
 * Stand-in for the platform's event job manager: makes the dispatch job of an event (not stored here,
 * EvtJobDAO does that, and with no id yet) and runs a dispatched job.
 */
package kd.bos.bec.engine.asyncexecutor;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.eventauxiliary.EventAuxiliaryFactory;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.login.service.DispatchServiceHelper;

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

	/**
	 * Runs each enabled subscription of the job's event through the workflow service's
	 * invokeEventPlugin, with the job's params (and "variables") as the one argument; the job's state
	 * becomes "success", or "fail" with the error as its result.
	 */
	@SuppressWarnings("unchecked")
	public void execute(EvtJobEntity job) {
		Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(job.getParams(), Map.class);
		params.put("variables", job.getVariables() == null ? null : SerializationUtils.fromJsonString(job.getVariables(), Map.class));
		String state = "success";
		String result = null;
		try {
			List<Map<String, Object>> subscriptions = DB.query("select fplugin, fmethod from t_evt_subscription where feventnumber = ? and fstatus = '1' order by fid",
					new Object[] { params.get("eventNumber") });
			for (Map<String, Object> sub : subscriptions) {
				DispatchServiceHelper.invokeBOSServiceByAppId(job.getAppNumForSubApp(), "IWorkflowService", "invokeEventPlugin",
						sub.get("fplugin"), sub.get("fmethod"), new Object[] { params });
			}
		} catch (RuntimeException e) {
			state = "fail";
			result = String.valueOf(e.getMessage());
		}
		job.setState(state);
		job.setResult(result);
		DB.execute("update t_evt_job set fstate = ?, fresult = ? where fid = ?", new Object[] { state, result, job.getId() });
	}
}
