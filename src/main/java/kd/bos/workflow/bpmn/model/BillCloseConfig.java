package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

/**
 * When the bills of a node close it: the condition that must hold.
 */
public class BillCloseConfig {

	/**
	 * Stored as the Impl while the getter hands out the ConditionalRuleEntity interface, so
	 * callers must set an Impl.
	 */
	private ConditionalRuleEntityImpl billCloseCondition;

	public ConditionalRuleEntity getBillCloseCondition() {
		return billCloseCondition;
	}

	public void setBillCloseCondition(ConditionalRuleEntityImpl billCloseCondition) {
		this.billCloseCondition = billCloseCondition;
	}
}
