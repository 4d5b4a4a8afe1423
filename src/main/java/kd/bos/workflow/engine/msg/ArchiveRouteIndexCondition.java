package kd.bos.workflow.engine.msg;

/**
 * One key of the archive route index, e.g. "taskid" or "businessKey", with its value.
 */
public class ArchiveRouteIndexCondition {

	/**
	 * An immutable pair whose value is kept as given and may be null.
	 */
	private final String key;
	private final Object value;

	public ArchiveRouteIndexCondition(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
