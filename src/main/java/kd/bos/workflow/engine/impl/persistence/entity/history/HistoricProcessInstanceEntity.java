package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history record of a process instance; it has the id of the instance.
 */
public interface HistoricProcessInstanceEntity extends Entity {

	/**
	 * The definition the instance was started from.
	 */
	Long getProcessDefinitionId();
}
