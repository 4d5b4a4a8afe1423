package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Hands jobs to the engine's in-process job executor (there is no message-queue server).
 */
public class JobUtil {

	private JobUtil() {
	}

	public static void sendJobToMQ(List<JobEntity> jobs) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Hands event jobs of the event centre to the executor.
	 */
	public static void sendMqDirect(List<EvtJobEntity> jobs) {
		throw new UnsupportedOperationException("not written yet");
	}
}
