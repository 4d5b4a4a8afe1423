package kd.bos.workflow.engine.impl.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * How participants are shown on a task.
 */
public class ParticipantHelper {

	private ParticipantHelper() {
	}

	/**
	 * The display name of each user (the user's name; users carry no position or department here).
	 */
	public static Map<Long, ILocaleString> getParticipantDisplayInfo(TaskEntity task, List<Long> userIds) {
		// Order follows userIds, and a repeated id yields one entry.
		Map<Long, ILocaleString> names = new LinkedHashMap<>(userIds.size());
		for (Long userId : userIds) {
			names.put(userId, WfUtils.findUserName(userId));
		}
		return names;
	}
}
