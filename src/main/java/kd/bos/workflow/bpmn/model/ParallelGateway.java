package kd.bos.workflow.bpmn.model;

/**
 * Forks into all outgoing flows, or joins all incoming flows.
 */
public class ParallelGateway extends FlowNode {
}
