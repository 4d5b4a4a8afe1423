/*
 * Wraps a wf_job object and reads the job's source from its source property.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A job, stored in t_wf_job.
 */
public class JobEntityImpl extends AbstractEntity implements JobEntity {

	public JobEntityImpl() {
		super("wf_job");
	}

	@Override
	public String getSource() {
		return getString("source");
	}
}
