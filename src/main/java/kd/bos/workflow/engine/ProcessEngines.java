/*
 * Lazily builds one shared engine from ProcessEngineConfigurationImpl and hands it out.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * Holds the one process engine.
 */
public class ProcessEngines {

	/**
	 * Volatile, so a thread reading it outside the lock sees a fully published engine.
	 */
	private static volatile ProcessEngine defaultProcessEngine;

	private ProcessEngines() {
	}

	/**
	 * Synchronized, with the null check inside, so concurrent first calls build only one engine.
	 */
	public static synchronized void init() {
		if (defaultProcessEngine == null) {
			defaultProcessEngine = new ProcessEngineConfigurationImpl().buildProcessEngine();
		}
	}

	public static boolean isInitialized() {
		return defaultProcessEngine != null;
	}

	/**
	 * The default engine, built on first use.
	 */
	public static ProcessEngine getDefaultProcessEngine() {
		// Reads the field without the lock and takes the lock through init only while it is null.
		if (defaultProcessEngine == null) {
			init();
		}
		return defaultProcessEngine;
	}
}
