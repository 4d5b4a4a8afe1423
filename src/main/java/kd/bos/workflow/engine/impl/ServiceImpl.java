/*
 * Holds the engine configuration for the engine services and runs their work as commands through
 * it.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;

/**
 * Base of the engine services, whose methods run as commands.
 */
public abstract class ServiceImpl {

	protected final ProcessEngineConfigurationImpl processEngineConfiguration;

	protected ServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	/**
	 * Every command runs through the configuration, so it gets the engine's command context.
	 */
	protected <T> T execute(Command<T> command) {
		return processEngineConfiguration.execute(command);
	}
}
