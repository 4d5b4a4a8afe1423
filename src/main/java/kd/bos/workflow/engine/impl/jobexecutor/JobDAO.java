package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Stores the jobs that start processes for bills, and the bills' job records (state "new" until the
 * job has run).
 */
public class JobDAO {

	/**
	 * The bills (by pk) that may still start a process for the operation: those without a job that
	 * has not run yet. The job-record table ships with the engine's schema.
	 */
	public Collection<DynamicObject> createTableAndFilter(String operation, String entityNumber,
			Map<String, DynamicObject> objsMap) {
		// Every bill starts as free; only bills that have a job record still "new" are removed
		// below.
		List<DynamicObject> free = new ArrayList<>(objsMap.values());
		// Only records in state "new" block a bill, so a "done" or "failed" record lets the bill
		// start a process again.
		for (DynamicObject record : ORM.create().query("wf_jobrecord", "businesskey", new QFilter[] {
				new QFilter("businesskey", "in", new ArrayList<>(objsMap.keySet())),
				new QFilter("entitynumber", "=", entityNumber), new QFilter("state", "=", "new") })) {
			// Several records for the same bill only repeat one removal, and a key missing from
			// the map removes nothing.
			free.remove(objsMap.get(record.getString("businesskey")));
		}
		return free;
	}

	/**
	 * Inserts the jobs and their bills' job records in the current transaction.
	 */
	public void insert(List<JobEntity> jobs, String operation, String entityNumber) {
		// All inserts share one ORM, so jobs and records are written in whatever transaction the
		// caller has open.
		ORM orm = ORM.create();
		for (JobEntity job : jobs) {
			orm.insert(job.getDynamicObject());
			DynamicObject record = orm.newDynamicObject("wf_jobrecord");
			// The record draws its id from its own sequence, independent of the job's id.
			record.set("id", orm.genLongId("wf_jobrecord"));
			// Keyed by the job id, so the executor can later set the record's state with "where
			// fjobid = ?".
			record.set("jobid", job.getId());
			record.set("businesskey", job.getDynamicObject().get("businesskey"));
			record.set("entitynumber", entityNumber);
			// "new" keeps the bill out of createTableAndFilter until the executor writes "done" or
			// "failed".
			record.set("state", "new");
			orm.insert(record);
		}
	}
}
