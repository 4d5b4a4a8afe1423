package kd.bos.workflow.engine.task;

/**
 * An approval comment.
 */
public interface Comment {

	Long getTaskId();
}
