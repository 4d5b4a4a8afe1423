package kd.bos.workflow.engine.task;

/**
 * A query on tasks, built from property filters.
 */
public interface TaskQuery {

	/**
	 * Keeps only tasks whose property equals the value.
	 */
	TaskQuery addFilter(String property, Object value);

	/**
	 * The one matching task entity, or null when none matches.
	 */
	Object singleResult();
}
