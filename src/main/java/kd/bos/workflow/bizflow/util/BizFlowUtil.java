package kd.bos.workflow.bizflow.util;

import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Helpers of business flows (processes that pass from bill to bill).
 */
public class BizFlowUtil {

	private BizFlowUtil() {
	}

	/**
	 * Whether the target bills already found let the execution leave its bill node.
	 */
	public static boolean canCloseTask(ExecutionEntity execution, BillRelationshipModel relationship) {
		throw new UnsupportedOperationException("not written yet");
	}
}
