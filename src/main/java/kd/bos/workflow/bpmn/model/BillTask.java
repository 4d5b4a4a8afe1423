package kd.bos.workflow.bpmn.model;

/**
 * A user task whose people handle the bill itself (fill it in, submit it); its task is for pc only.
 */
public class BillTask extends UserTask {
}
