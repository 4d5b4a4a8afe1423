package kd.bos.workflow.engine.impl.bpmn.helper;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Helpers of the running process model.
 */
public class BPMNUtil {

	private BPMNUtil() {
	}

	/**
	 * The name of a node added by an add-sign, in every language.
	 */
	public static ILocaleString getAddSignNodeName(ExecutionEntity execution, FlowElement element) {
		throw new UnsupportedOperationException("not written yet");
	}
}
