package kd.bos.workflow.engine.impl.calculator;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The "lastAssignee" macro: the handlers of the previous node, as ids ("id,id") and as names.
 */
public class LastAssigneeMacroParserImpl implements MacroParser {

	/**
	 * The ids of the previous node's handlers, "id,id".
	 */
	@Override
	public Object parseMacro(DelegateExecution execution) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The previous node's handlers: "senderNames" and "senderNameFormats".
	 */
	public Map<String, ILocaleString> getAssigneeNameFormat(ExecutionEntity execution) {
		throw new UnsupportedOperationException("not written yet");
	}
}
