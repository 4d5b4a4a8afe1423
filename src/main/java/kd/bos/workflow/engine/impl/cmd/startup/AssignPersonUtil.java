package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * Checks around assigning the next participants when a bill operation starts a process.
 */
public class AssignPersonUtil {

	private AssignPersonUtil() {
	}

	/**
	 * Whether the form's operation may start a process whose participants the user assigns.
	 */
	public static boolean basicCheck(String formId, String operationKey) {
		// The configuration switch is checked first, so no query runs when it is off. Otherwise at
		// least one enabled definition must match both form and operation.
		return WfConfigurationUtil.isAllowNextParticipant() && ORM.create().count("wf_processdefinition", new QFilter[] {
				new QFilter("entrabill", "=", formId), new QFilter("operation", "=", operationKey),
				new QFilter("enable", "=", "enable") }) > 0;
	}
}
