package kd.bos.workflow.engine.impl.interceptor;

/**
 * A piece of engine logic that runs in a command context.
 */
public interface Command<T> {

	/**
	 * Runs in the given context; a runtime exception rolls back the outermost call's transaction.
	 */
	T execute(CommandContext commandContext);
}
