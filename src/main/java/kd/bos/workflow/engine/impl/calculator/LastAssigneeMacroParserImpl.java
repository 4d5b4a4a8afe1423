package kd.bos.workflow.engine.impl.calculator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The "lastAssignee" macro: the handler of the previous node (the last task of the instance that
 * someone completed), else the process's start user, as ids ("id,id") and as names.
 */
public class LastAssigneeMacroParserImpl implements MacroParser {

	/**
	 * The ids of the previous node's handlers, "id,id".
	 */
	@Override
	public Object parseMacro(DelegateExecution execution) {
		// A null execution gives null, not the text "null".
		return execution == null ? null : String.valueOf(lastAssignee((ExecutionEntity) execution));
	}

	/**
	 * The previous node's handlers: "senderNames" and "senderNameFormats".
	 */
	public Map<String, ILocaleString> getAssigneeNameFormat(ExecutionEntity execution) {
		Map<String, ILocaleString> names = new HashMap<>(2);
		if (execution != null) {
			ILocaleString name = WfUtils.findUserName(lastAssignee(execution));
			// Both keys get the same name.
			names.put("senderNames", name);
			names.put("senderNameFormats", name);
		}
		return names;
	}

	private static Long lastAssignee(ExecutionEntity execution) {
		// The latest ended task with an assignee, ordered by end time with ties going to the
		// higher id. Only one row is read.
		DynamicObjectCollection ended = ORM.create().query("wf_hitaskinst", "id,assigneeid",
				new QFilter[] { new QFilter("processinstanceid", "=", execution.getProcessInstanceId()),
						new QFilter("assigneeid", "!=", null) }, "endtime desc, id desc", 0, 1);
		if (!ended.isEmpty()) {
			return ended.get(0).getLong("assigneeid");
		}
		// With no such task yet, the start user is read from the process instance, or from this
		// execution when it has none.
		ExecutionEntity instance = execution.getProcessInstance();
		return (instance == null ? execution : instance).getStartUserId();
	}
}
