package kd.bos.workflow.bpmn.model;

/**
 * A user task handled in the mobile collaboration app.
 */
public class YunzhijiaTask extends UserTask {
}
