package kd.bos.workflow.api;

/**
 * The workflow service as other modules name it: the super-interface of WorkflowService.
 */
public interface IWorkflowService {
}
