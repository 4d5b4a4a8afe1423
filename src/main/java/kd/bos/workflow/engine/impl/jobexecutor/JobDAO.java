package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Stores the jobs that start processes for bills, and the bills' job records.
 */
public class JobDAO {

	/**
	 * The bills (by pk) that may still start a process for the operation, their job-record table
	 * created first where it is missing.
	 */
	public Collection<DynamicObject> createTableAndFilter(String operation, String entityNumber,
			Map<String, DynamicObject> objsMap) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Inserts the jobs in the current transaction.
	 */
	public void insert(List<JobEntity> jobs, String operation, String entityNumber) {
		throw new UnsupportedOperationException("not written yet");
	}
}
