/*
 * Stand-in for the platform's bill-flow tracker: links between source and target bills, from the
 * stand-in table t_botp_link.
 */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

	/**
	 * The target bills of those source bills, by target entity.
	 */
	public static Map<String, HashSet<Long>> findTargetBills(String srcEntityNumber, Long[] srcBillIds) {
		Map<String, HashSet<Long>> result = new HashMap<>();
		QFilter filter = new QFilter("srcentity", "=", srcEntityNumber).and(new QFilter("srcid", "in", srcBillIds));
		for (DynamicObject link : ORM.create().query("botp_link", "tgtentity,tgtid", new QFilter[] { filter })) {
			result.computeIfAbsent(link.getString("tgtentity"), k -> new HashSet<>()).add(link.getLong("tgtid"));
		}
		return result;
	}
}
