package kd.bos.workflow.service;

/**
 * What the current thread is running for: set while a job runs, with the job's information.
 */
public class WfTraceType {

	/**
	 * Pair set with remove, as a pooled thread keeps its value otherwise.
	 */
	private static final ThreadLocal<WfTraceType> CURRENT = new ThreadLocal<>();

	private JobInfo jobInfo;

	/**
	 * The current thread's trace, or null when none is bound.
	 */
	public static WfTraceType get() {
		return CURRENT.get();
	}

	public static void set(WfTraceType traceType) {
		CURRENT.set(traceType);
	}

	public static void remove() {
		CURRENT.remove();
	}

	/**
	 * Null until set.
	 */
	public JobInfo getJobInfo() {
		return jobInfo;
	}

	public void setJobInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}
}
