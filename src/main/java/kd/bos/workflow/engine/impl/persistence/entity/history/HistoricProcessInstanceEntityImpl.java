/*
 * Wraps a wf_hiprocinst object and reads its processdefinitionid property as a Long.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A history process instance, stored in t_wf_hiprocinst.
 */
public class HistoricProcessInstanceEntityImpl extends AbstractEntity implements HistoricProcessInstanceEntity {

	public HistoricProcessInstanceEntityImpl() {
		super("wf_hiprocinst");
	}

	@Override
	public Long getProcessDefinitionId() {
		return getLong("processdefinitionid");
	}
}
