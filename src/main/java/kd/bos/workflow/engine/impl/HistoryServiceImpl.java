/*
 * Reads the activity-instance history rows of one business key, optionally narrowed to some
 * activity ids and to finished activities, and groups them by activity id.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * The history service: reads of finished activities and instances.
 */
public class HistoryServiceImpl extends ServiceImpl implements HistoryService {

	public HistoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Map<String, List<Map<String, Object>>> getActInstInfo(String businessKey,
			List<String> activityIds, boolean onlyCompleted) {
		// A LinkedHashMap keeps activity ids in the order of their first row, which the query
		// sorts by start time and then id.
		Map<String, List<Map<String, Object>>> info = new LinkedHashMap<>();
		QFilter filter = new QFilter("businesskey", "=", businessKey);
		if (activityIds != null) {
			filter.and(new QFilter("activityid", "in", activityIds));
		}
		if (onlyCompleted) {
			filter.and(new QFilter("endtime", "!=", null));
		}
		for (DynamicObject act : ORM.create().query("wf_hiactinst", "*", new QFilter[] { filter }, "starttime, id")) {
			// Each row's values are copied into a new HashMap keyed by field name; an activity
			// visited twice, e.g. in a loop, gets a list of two maps in start order.
			info.computeIfAbsent(act.getString("activityid"), k -> new ArrayList<>()).add(new HashMap<>(act.getValues()));
		}
		return info;
	}
}
