package kd.bos.workflow.engine.impl.calculator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Fills the expressions inside a text from the bill and the execution.
 */
public class ExpressionCalculatorUtil {

	private ExpressionCalculatorUtil() {
	}

	/**
	 * The text with each ${...} replaced by its value over the execution, or over the bill when
	 * there is no execution.
	 */
	public static String contentParser(String content, DynamicObject bill, ExecutionEntity execution,
			boolean multiLang) {
		// A null text gives an empty string, as does an expression whose value is null.
		if (content == null) {
			return "";
		}
		// When an execution is given it is the scope, and the bill is not read.
		Object value = Context.getProcessEngineConfiguration().getExpressionManager().createExpression(content)
				.getValue(execution != null ? execution : new BusinessModelVariableScope(bill));
		return value == null ? "" : String.valueOf(value);
	}
}
