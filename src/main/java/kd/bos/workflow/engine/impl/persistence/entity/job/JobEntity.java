package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A job for the engine's job executor, e.g. starting a process for a bill.
 */
public interface JobEntity extends Entity {

	/**
	 * Where the job comes from, which the executor passes on with its id.
	 */
	String getSource();
}
