/*
 * A thread-local holds the CommandContext that ProcessEngineConfigurationImpl.execute sets before
 * an outer command and removes after it. getProcessEngineConfiguration lets code with no context
 * parameter reach the running configuration, or the default engine's outside a command.
 */
package kd.bos.workflow.engine.impl.context;

import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The command context the current thread is running in.
 */
public class Context {

	/**
	 * Each thread sees only the context it set itself; a thread it starts does not inherit it.
	 */
	private static final ThreadLocal<CommandContext> COMMAND_CONTEXT = new ThreadLocal<>();

	private Context() {
	}

	public static CommandContext getCommandContext() {
		return COMMAND_CONTEXT.get();
	}

	public static void setCommandContext(CommandContext commandContext) {
		COMMAND_CONTEXT.set(commandContext);
	}

	public static void removeCommandContext() {
		COMMAND_CONTEXT.remove();
	}

	/**
	 * The configuration of the running command, else the default engine's.
	 */
	public static ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		CommandContext commandContext = COMMAND_CONTEXT.get();
		if (commandContext != null) {
			return commandContext.getProcessEngineConfiguration();
		}
		return (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}
}
