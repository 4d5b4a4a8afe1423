package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * Calls the extension interfaces (plugins) that a process model names. A plugin is a class with a
 * public no-argument constructor and the public method ExtItfConstants names for its caller type,
 * taking a DelegateExecution: {@code getExpireTime} (TIMECONTROL) or {@code hasTrueCondition}
 * (CONDITIONALRULE).
 */
public class ExternalInterfaceUtil {

	private ExternalInterfaceUtil() {
	}

	/**
	 * Runs the named plugin for the caller type over the execution and returns its result.
	 */
	public static Object executeExtItf(ExtItfCallerType callerType, String plugin, DelegateExecution execution) {
		try {
			// trim lets stray spaces around the class name pass. A new instance is made on every
			// call, so no plugin state carries over.
			Object instance = Class.forName(plugin.trim()).getDeclaredConstructor().newInstance();
			// Any caller type other than TIMECONTROL gets the condition method.
			String method = callerType == ExtItfCallerType.TIMECONTROL ? ExtItfConstants.METHOD_TIME_CONTROL
					: ExtItfConstants.METHOD_CONDITION_PARSER;
			return instance.getClass().getMethod(method, DelegateExecution.class).invoke(instance, execution);
		} catch (InvocationTargetException e) {
			// Unwraps the plugin's own exception, so its message reaches the caller instead of the
			// reflection wrapper's.
			throw new KDBizException(String.format("%s[%s]: %s", callerType, plugin, e.getTargetException().getMessage()));
		} catch (ReflectiveOperationException e) {
			throw new KDBizException(String.format("%s[%s]: %s", callerType, plugin, e));
		}
	}
}
