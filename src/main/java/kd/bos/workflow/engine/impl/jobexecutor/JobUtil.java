/*
 * Runs workflow jobs synchronously, one after another, in the calling thread. For each job,
 * execute opens a new transaction and switches the request user to the job's starter. It then
 * publishes a trace that carries the bill number and starts the process through the engine's
 * command executor with the job's JSON variables. Whatever happens, the transaction is closed and
 * the trace, the user and the bill's address cache entry are reset. The outcome is then written to
 * the job and its job records in a second new transaction.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ProcessAgenda;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.service.JobInfo;
import kd.bos.workflow.service.WfTraceType;

/**
 * Hands jobs to the engine's in-process job executor (there is no message-queue server), which runs
 * each job at once in its own transaction as the job's starter: a "startProcess" job starts the
 * process instance of its bill. A job ends "done", or "failed" with its exception kept.
 */
public class JobUtil {

	private static final Log logger = LogFactory.getLog(JobUtil.class);

	private JobUtil() {
	}

	public static void sendJobToMQ(List<JobEntity> jobs) {
		for (JobEntity job : jobs) {
			execute(job.getDynamicObject());
		}
	}

	/**
	 * Hands event jobs of the event centre to the executor.
	 */
	public static void sendMqDirect(List<EvtJobEntity> jobs) {
		for (EvtJobEntity job : jobs) {
			((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration())
					.getEvtJobManager().execute(job);
		}
	}

	@SuppressWarnings("unchecked")
	private static void execute(DynamicObject job) {
		// Kept so the finally block can give the request back its own user after it has run as the
		// starter.
		String user = RequestContext.get().getUserId();
		String businessKey = job.getString("businesskey");
		String entityNumber = job.getString("entitynumber");
		String state = "done";
		String exception = null;
		// A separate transaction, so a failing start rolls back only its own writes and not the
		// caller's.
		TXHandle tx = TX.requiresNew();
		try {
			RequestContext.get().setUserId(String.valueOf(job.get("starterid")));
			JobInfo jobInfo = new JobInfo();
			jobInfo.setBillNo(job.getString("billno"));
			WfTraceType traceType = new WfTraceType();
			traceType.setJobInfo(jobInfo);
			WfTraceType.set(traceType);
			// A job without stored variables starts the process with an empty map instead of null.
			Map<String, Object> variables = job.getString("variables") == null ? new HashMap<>()
					: JSON.parseObject(job.getString("variables"), Map.class);
			((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()).execute(commandContext ->
					ProcessAgenda.start(job.getLong("processdefinitionid"), businessKey, entityNumber, variables));
		} catch (RuntimeException e) {
			// Only a RuntimeException is caught here; it rolls back the start and marks the job
			// failed with its stack trace.
			tx.markRollback();
			logger.error(String.format("job[%s] of bill[%s] failed: %s", job.getPkValue(), businessKey, e));
			state = "failed";
			exception = WfUtils.getExceptionStacktrace(e);
		} finally {
			tx.close();
			WfTraceType.remove();
			RequestContext.get().setUserId(user);
			WfCacheHelper.removeAddressPk(entityNumber, businessKey);
		}
		// The status is written in a new transaction after the first one has closed, so a
		// rolled-back start still leaves "failed" and its stack trace on the job and on every
		// record with that job id.
		TXHandle end = TX.requiresNew();
		try {
			DB.execute("update t_wf_job set fstate = ?, fexception = ? where fid = ?", new Object[] { state, exception, job.getPkValue() });
			DB.execute("update t_wf_jobrecord set fstate = ? where fjobid = ?", new Object[] { state, job.getPkValue() });
		} finally {
			end.close();
		}
	}
}
