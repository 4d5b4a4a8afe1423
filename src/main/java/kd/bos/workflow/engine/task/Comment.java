package kd.bos.workflow.engine.task;

import java.util.Date;

/**
 * An approval comment.
 */
public interface Comment {

	Long getTaskId();

	void setTaskId(Long taskId);

	/**
	 * The commenting user; the current user when not set.
	 */
	Long getUserId();

	void setUserId(Long userId);

	/**
	 * Read-only, like activity name and time: no setter is declared for them.
	 */
	String getUserName();

	String getActivityName();

	String getMessage();

	void setMessage(String message);

	/**
	 * The number of the decision option taken, if any.
	 */
	String getDecision();

	void setDecision(String decision);

	Date getTime();
}
