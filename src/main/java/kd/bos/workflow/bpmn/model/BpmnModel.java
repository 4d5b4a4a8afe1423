package kd.bos.workflow.bpmn.model;

/**
 * A process model as deployed: its main process.
 */
public class BpmnModel {

	private Process mainProcess;

	public Process getMainProcess() {
		return mainProcess;
	}

	public void setMainProcess(Process mainProcess) {
		this.mainProcess = mainProcess;
	}

	/**
	 * The main process's element of that id, or null.
	 */
	public FlowElement getFlowElement(String id) {
		// Guards a model with no main process. A null id also yields null.
		return mainProcess == null ? null : mainProcess.getFlowElement(id);
	}
}
