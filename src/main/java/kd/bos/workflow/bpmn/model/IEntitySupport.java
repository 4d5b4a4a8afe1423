package kd.bos.workflow.bpmn.model;

/**
 * An element bound to a business entity (bill type).
 */
public interface IEntitySupport {

	/**
	 * UserTask returns its entityNumber field, which is null until set.
	 */
	String getEntityNumber();
}
