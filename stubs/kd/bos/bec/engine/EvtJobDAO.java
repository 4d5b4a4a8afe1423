/*
 * Stand-in for the platform's event job store: writes jobs into the stand-in table t_evt_job.
 */
package kd.bos.bec.engine;

import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

public class EvtJobDAO {

	private static final String INSERT = "insert into t_evt_job (fid, fbizkey, fbusinesskey, fsrctraceid, fappnumforsubapp, "
			+ "foperation, fentitynumber, fdbroute, fparams, fvariables, fstate, fresult, fcreatedate) "
			+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Inserts each job with the given operation, entity and route, which are also set on the job. A
	 * job without an id is given one.
	 */
	public void insert(List<EvtJobEntity> jobs, String operation, String entityNumber, String dbRoute) {
		for (EvtJobEntity job : jobs) {
			if (job.getId() == null) {
				job.setId(ORM.create().genLongId("evt_job"));
			}
			job.setOperation(operation);
			job.setEntityNumber(entityNumber);
			job.setDbRoute(dbRoute);
			DB.execute(INSERT, new Object[] { job.getId(), job.getBizKey(), job.getBusinessKey(), job.getSrcTraceId(),
					job.getAppNumForSubApp(), operation, entityNumber, dbRoute, job.getParams(), job.getVariables(),
					job.getState(), job.getResult(), job.getCreateDate() });
		}
	}
}
