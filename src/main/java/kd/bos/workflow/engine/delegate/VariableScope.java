package kd.bos.workflow.engine.delegate;

/**
 * Where an expression finds its names: variables, and the fields of the bill behind them.
 */
public interface VariableScope {

	/**
	 * One name looked up; bill fields can answer as well.
	 */
	Object getVariable(String variableName);
}
