package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.task.Comment;

/**
 * An approval comment, stored in t_wf_hicomment.
 */
public class CommentEntityImpl extends AbstractEntity implements Comment {

	public CommentEntityImpl() {
		super("wf_hicomment");
	}

	@Override
	public Long getTaskId() {
		return getLong("taskid");
	}
}
