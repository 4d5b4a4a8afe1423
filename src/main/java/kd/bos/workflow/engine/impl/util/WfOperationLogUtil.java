package kd.bos.workflow.engine.impl.util;

import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;

/**
 * Records the operations done on tasks (delegate, transfer, ...) in wf_operationlog.
 */
public class WfOperationLogUtil {

	private static final String ENTITY = "wf_operationlog";

	private WfOperationLogUtil() {
	}

	/**
	 * Inserts the log, dated now when it has no date yet, through the command's entity manager for
	 * wf_operationlog, else through ORM.
	 */
	public static void recordOperationLog(CommandContext commandContext, OperationLogEntity operationLog) {
		// A date set by the caller is kept.
		if (operationLog.getDynamicObject().get("createdate") == null) {
			operationLog.getDynamicObject().set("createdate", WfUtils.now());
		}
		EntityManager<OperationLogEntity> manager = commandContext == null ? null
				: commandContext.getEntityManager(ENTITY);
		// The command's entity manager is preferred. With no context or no manager, the row is
		// inserted directly through ORM.
		if (manager != null) {
			manager.insert(operationLog);
		} else {
			ORM.create().insert(operationLog.getDynamicObject());
		}
	}
}
