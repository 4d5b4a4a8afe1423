/*
 * Bundles the engine configuration with two maps keyed by interface class, one of services and one
 * of job managers. Each typed service getter goes through getService, which looks up the class and
 * casts the result.
 */
package kd.bos.workflow.engine;

import java.util.Map;

/**
 * The process engine: its configuration and its five services.
 */
public class ProcessEngine {

	private final ProcessEngineConfiguration processEngineConfiguration;
	/**
	 * Stored as given without a copy, so changes the builder makes to the map later show here.
	 */
	private final Map<Class<?>, Object> services;
	private final Map<Class<?>, Object> jobManagers;

	public ProcessEngine(ProcessEngineConfiguration processEngineConfiguration, Map<Class<?>, Object> services,
			Map<Class<?>, Object> jobManagers) {
		this.processEngineConfiguration = processEngineConfiguration;
		this.services = services;
		this.jobManagers = jobManagers;
	}

	public ProcessEngineConfiguration getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	public RepositoryService getRepositoryService() {
		return getService(RepositoryService.class);
	}

	public RuntimeService getRuntimeService() {
		return getService(RuntimeService.class);
	}

	public TaskService getTaskService() {
		return getService(TaskService.class);
	}

	public HistoryService getHistoryService() {
		return getService(HistoryService.class);
	}

	public ManagementService getManagementService() {
		return getService(ManagementService.class);
	}

	/**
	 * Returns null for a class missing from the map. Class.cast throws ClassCastException if the
	 * stored object is not of that type.
	 */
	public <T> T getService(Class<T> clazz) {
		return clazz.cast(services.get(clazz));
	}

	/**
	 * Works like getService, but on the job manager map.
	 */
	public <T> T getJobManager(Class<T> clazz) {
		return clazz.cast(jobManagers.get(clazz));
	}
}
