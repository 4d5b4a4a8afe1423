package kd.bos.workflow.engine.impl.calculator;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * Resolves a macro (a named value such as "lastAssignee") for an execution.
 */
public interface MacroParser {

	/**
	 * The macro's value for the execution. Its type depends on the macro.
	 */
	Object parseMacro(DelegateExecution execution);
}
