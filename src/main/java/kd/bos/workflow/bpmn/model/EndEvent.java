package kd.bos.workflow.bpmn.model;

/**
 * Where a path of a process ends; the instance ends when no path is left.
 */
public class EndEvent extends FlowNode {
}
