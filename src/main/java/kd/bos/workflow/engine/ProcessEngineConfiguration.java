package kd.bos.workflow.engine;

/**
 * The configuration a process engine is built from.
 */
public abstract class ProcessEngineConfiguration {

	/**
	 * ProcessEngines calls this once and keeps the result.
	 */
	public abstract ProcessEngine buildProcessEngine();
}
