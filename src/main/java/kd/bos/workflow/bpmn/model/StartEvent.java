package kd.bos.workflow.bpmn.model;

/**
 * Where a process starts.
 */
public class StartEvent extends FlowNode {
}
