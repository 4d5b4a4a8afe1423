package kd.bos.workflow.engine.impl.agenda;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Facts about forks and joins of a running process.
 */
public class ForkJoinUtils {

	private ForkJoinUtils() {
	}

	/**
	 * How many times the process instance has entered the fork node.
	 */
	public static int getEnterForkCycle(String forkNodeId, ExecutionEntity processInstance) {
		// Counts history rows, which stay after an activity ends, so every entry counts, the open
		// one included.
		return (int) ORM.create().count("wf_hiactinst", new QFilter[] {
				new QFilter("processinstanceid", "=", processInstance.getProcessInstanceId()),
				new QFilter("activityid", "=", forkNodeId) });
	}
}
