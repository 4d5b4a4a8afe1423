package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * Calls the extension interfaces (plugins) that a process model names.
 */
public class ExternalInterfaceUtil {

	private ExternalInterfaceUtil() {
	}

	/**
	 * Runs the named plugin for the caller type over the execution and returns its result.
	 */
	public static Object executeExtItf(ExtItfCallerType callerType, String plugin, DelegateExecution execution) {
		throw new UnsupportedOperationException("not written yet");
	}
}
