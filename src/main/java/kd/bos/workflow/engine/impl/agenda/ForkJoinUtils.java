package kd.bos.workflow.engine.impl.agenda;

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
		throw new UnsupportedOperationException("not written yet");
	}
}
