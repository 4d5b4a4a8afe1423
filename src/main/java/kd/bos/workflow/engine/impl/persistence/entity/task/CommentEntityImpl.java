/*
 * Maps "wf_hicomment" rows to the Comment interface. Ids, decision and time are read directly.
 * User name, activity name and message go through text, which turns a locale string into a plain
 * String.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.task.Comment;

/**
 * An approval comment, stored in t_wf_hicomment. Texts stored as multi-language JSON read in the
 * current language.
 */
public class CommentEntityImpl extends AbstractEntity implements Comment {

	public CommentEntityImpl() {
		super("wf_hicomment");
	}

	@Override
	public Long getTaskId() {
		return getLong("taskid");
	}

	@Override
	public void setTaskId(Long taskId) {
		set("taskid", taskId);
	}

	@Override
	public Long getUserId() {
		return getLong("userid");
	}

	@Override
	public void setUserId(Long userId) {
		set("userid", userId);
	}

	@Override
	public String getUserName() {
		return text("username");
	}

	@Override
	public String getActivityName() {
		return text("activityname");
	}

	@Override
	public String getMessage() {
		return text("message");
	}

	/**
	 * Writes a plain String into a property that getMessage reads back as a locale string.
	 */
	@Override
	public void setMessage(String message) {
		set("message", message);
	}

	@Override
	public String getDecision() {
		return getString("decision");
	}

	@Override
	public void setDecision(String decision) {
		set("decision", decision);
	}

	@Override
	public Date getTime() {
		return getDate("time");
	}

	/**
	 * A missing property returns null here instead of failing on toString.
	 */
	private String text(String property) {
		ILocaleString value = getLocaleString(property);
		return value == null ? null : value.toString();
	}
}
