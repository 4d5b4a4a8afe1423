package kd.bos.workflow.engine.precomputor;

import java.util.List;
import java.util.Map;

/**
 * The route a process instance is predicted to take: one entry per node, with its participants.
 */
public interface IPreComputorRecord {

	/**
	 * The process instance whose route this record predicts.
	 */
	Long getProcessInstanceId();

	List<Map<String, Object>> getNodes();
}
