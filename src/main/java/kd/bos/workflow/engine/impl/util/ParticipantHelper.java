package kd.bos.workflow.engine.impl.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * How participants are shown on a task.
 */
public class ParticipantHelper {

	private ParticipantHelper() {
	}

	/**
	 * The display name (name with position or department, per the task's settings) of each user.
	 */
	public static Map<Long, ILocaleString> getParticipantDisplayInfo(TaskEntity task, List<Long> userIds) {
		throw new UnsupportedOperationException("not written yet");
	}
}
