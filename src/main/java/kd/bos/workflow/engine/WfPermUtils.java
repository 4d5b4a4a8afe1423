package kd.bos.workflow.engine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Permission checks of the service API.
 */
public class WfPermUtils {

	private WfPermUtils() {
	}

	/**
	 * Whether the user is a participant (wf_participant) of every listed task.
	 */
	public static boolean isTaskParticipant(List<Long> taskIds, Long userId) {
		// An empty list gives false, not the vacuous true that containsAll would give.
		if (taskIds == null || taskIds.isEmpty() || userId == null) {
			return false;
		}
		QFilter[] filters = { new QFilter("taskid", "in", taskIds), new QFilter("userid", "=", userId) };
		// A set, so several participant rows of one task count once. Repeated ids in taskIds are
		// covered by containsAll as well.
		Set<Long> participantTaskIds = new HashSet<>();
		for (DynamicObject participant : ORM.create().query("wf_participant", "taskid", filters)) {
			participantTaskIds.add(participant.getLong("taskid"));
		}
		// True only when every listed task has a row for this user; one missing task gives false.
		return participantTaskIds.containsAll(taskIds);
	}
}
