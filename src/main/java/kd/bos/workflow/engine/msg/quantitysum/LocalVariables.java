package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.List;

/**
 * What the current thread's operation needs to know while tasks change: whether it is a view
 * operation of the task lists, and which task data types it must compensate afterwards.
 */
public class LocalVariables {

	/**
	 * One instance per thread. Call remove when the operation ends, since a pooled thread keeps
	 * its value until then.
	 */
	private static final ThreadLocal<LocalVariables> CURRENT = new ThreadLocal<>();

	private boolean viewOperate;
	private final List<String> compensationDataTypes = new ArrayList<>();

	/**
	 * The current thread's variables, or null when none are bound.
	 */
	public static LocalVariables get() {
		return CURRENT.get();
	}

	/**
	 * Adds data types to compensate, binding variables to the thread first when there are none.
	 */
	public static void putLocalVariables(String... dataTypes) {
		LocalVariables variables = CURRENT.get();
		// The first call on a thread binds new variables with viewOperate false.
		if (variables == null) {
			variables = new LocalVariables();
			CURRENT.set(variables);
		}
		for (String dataType : dataTypes) {
			// Keeps each data type once, in the order first added; passing a type again adds
			// nothing.
			if (!variables.compensationDataTypes.contains(dataType)) {
				variables.compensationDataTypes.add(dataType);
			}
		}
	}

	public static void remove() {
		CURRENT.remove();
	}

	public boolean isViewOperate() {
		return viewOperate;
	}

	public void setViewOperate(boolean viewOperate) {
		this.viewOperate = viewOperate;
	}

	/**
	 * The live list, not a copy: changing it changes the thread's variables.
	 */
	public List<String> getCompensationDataTypes() {
		return compensationDataTypes;
	}
}
