package kd.bos.workflow.service;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Decides whether a bill operation may start a process.
 */
public class TryTriggerProcessTask {

	/**
	 * Whether an enabled process definition exists for the entity and operation.
	 */
	public boolean existProcess(String entityNumber, String operation) {
		// enable is matched against the text "enable"; entrabill holds the entity number.
		QFilter[] filters = { new QFilter("entrabill", "=", entityNumber), new QFilter("operation", "=", operation),
				new QFilter("enable", "=", "enable") };
		// Counts rather than loads the rows; any count above zero means a process exists.
		return ORM.create().count("wf_processdefinition", filters) > 0;
	}
}
