package kd.bos.workflow.engine.delegate;

/**
 * A parsed ${...} expression.
 */
public interface Expression {

	/**
	 * Resolves the expression's names against the given scope.
	 */
	Object getValue(VariableScope variableScope);
}
