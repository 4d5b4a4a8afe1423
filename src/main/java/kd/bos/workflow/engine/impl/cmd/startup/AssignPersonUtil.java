package kd.bos.workflow.engine.impl.cmd.startup;

/**
 * Checks around assigning the next participants when a bill operation starts a process.
 */
public class AssignPersonUtil {

	private AssignPersonUtil() {
	}

	/**
	 * Whether the form's operation may start a process whose participants the user assigns.
	 */
	public static boolean basicCheck(String formId, String operationKey) {
		throw new UnsupportedOperationException("not written yet");
	}
}
