package kd.bos.workflow.engine.impl.calculator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Fills the expressions inside a text from the bill and the execution.
 */
public class ExpressionCalculatorUtil {

	private ExpressionCalculatorUtil() {
	}

	public static String contentParser(String content, DynamicObject bill, ExecutionEntity execution,
			boolean multiLang) {
		throw new UnsupportedOperationException("not written yet");
	}
}
