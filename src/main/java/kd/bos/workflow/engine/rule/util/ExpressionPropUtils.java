package kd.bos.workflow.engine.rule.util;

/**
 * Helpers on the types of expression properties.
 */
public class ExpressionPropUtils {

	private ExpressionPropUtils() {
	}

	/**
	 * Whether an expression of this type yields a date ("date" or "datetime").
	 */
	public static boolean isExpressionDateType(String expressionType) {
		// Case is ignored, so "DateTime" counts too; a null type gives false.
		return "date".equalsIgnoreCase(expressionType) || "datetime".equalsIgnoreCase(expressionType);
	}
}
