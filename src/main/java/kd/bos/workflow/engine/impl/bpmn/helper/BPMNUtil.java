package kd.bos.workflow.engine.impl.bpmn.helper;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * Helpers of the running process model.
 */
public class BPMNUtil {

	private BPMNUtil() {
	}

	/**
	 * The name of a node added by an add-sign, in every language: the instance's name of the node,
	 * else its id.
	 */
	public static ILocaleString getAddSignNodeName(ExecutionEntity execution, FlowElement element) {
		ILocaleString name = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(),
				BpmnModelUtil.getActivityNameMultiKey(element.getId()), element.getName());
		// The node id is used only when the lookup gives null, not when it gives an empty text.
		return name != null ? name : new LocaleString(element.getId());
	}
}
