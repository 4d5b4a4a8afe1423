/*
 * Stand-in for the platform's query service, through the ORM.
 */
package kd.bos.servicehelper;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	/**
	 * Whether a row of the entity matches the filters.
	 */
	public static boolean exists(String entityName, QFilter[] filters) {
		return ORM.create().count(entityName, filters) > 0;
	}
}
