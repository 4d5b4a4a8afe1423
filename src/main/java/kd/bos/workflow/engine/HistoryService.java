package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

/**
 * Reads the history of process instances.
 */
public interface HistoryService {

	/**
	 * The activity instances of the given nodes in the process of a bill, by node id.
	 */
	Map<String, List<Map<String, Object>>> getActInstInfo(String businessKey, List<String> activityIds,
			boolean onlyCompleted);
}
