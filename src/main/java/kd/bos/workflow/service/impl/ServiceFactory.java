package kd.bos.workflow.service.impl;

import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.service.WorkflowService;

/**
 * Hands out the services of this module: the one WorkflowServiceImpl serves WorkflowService and
 * IWorkflowService.
 */
public class ServiceFactory {

	/**
	 * Made once when the class loads; every caller shares this instance.
	 */
	private static final WorkflowServiceImpl WORKFLOW_SERVICE = new WorkflowServiceImpl();

	private ServiceFactory() {
	}

	public static Object getService(Class<?> clazz) {
		// Matched by simple name only, so a same-named interface in another package gets the same
		// service.
		return getService(clazz.getSimpleName());
	}

	/**
	 * The service by its interface's simple name, or null.
	 */
	public static Object getService(String serviceName) {
		if (WorkflowService.class.getSimpleName().equals(serviceName)
				|| IWorkflowService.class.getSimpleName().equals(serviceName)) {
			return WORKFLOW_SERVICE;
		}
		// Any other name gives null rather than an exception.
		return null;
	}
}
