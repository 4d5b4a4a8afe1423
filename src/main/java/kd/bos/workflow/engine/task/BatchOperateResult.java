package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of an operation on several tasks: the ids that succeeded and the error of each one
 * that failed.
 */
public class BatchOperateResult {

	private List<Long> successIds = new ArrayList<>();
	/**
	 * Keyed by task id in the order failures were added. A second error for the same id replaces
	 * the first but keeps its place.
	 */
	private Map<Long, String> errors = new LinkedHashMap<>();

	public List<Long> getSuccessIds() {
		return successIds;
	}

	/**
	 * Setters replace the whole collection; both start empty and are null only when set so.
	 */
	public void setSuccessIds(List<Long> successIds) {
		this.successIds = successIds;
	}

	public Map<Long, String> getErrors() {
		return errors;
	}

	public void setErrors(Map<Long, String> errors) {
		this.errors = errors;
	}
}
