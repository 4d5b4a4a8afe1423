package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The participants of a node, taken first from the process instance (its task's participants)
 * and otherwise calculated from the node's participant model.
 */
public class GetParticipantByInstanceFirstCmd implements Command<List<Long>> {

	private final String taskId;
	private final String activityId;
	private final String businessKey;
	private final String entityNumber;
	private final Long processDefinitionId;
	private final Long processInstanceId;
	private final Object variables;

	public GetParticipantByInstanceFirstCmd(String taskId, String activityId, String businessKey, String entityNumber,
			Long processDefinitionId, Long processInstanceId, Object variables) {
		this.taskId = taskId;
		this.activityId = activityId;
		this.businessKey = businessKey;
		this.entityNumber = entityNumber;
		this.processDefinitionId = processDefinitionId;
		this.processInstanceId = processInstanceId;
		this.variables = variables;
	}

	@Override
	public List<Long> execute(CommandContext commandContext) {
		throw new UnsupportedOperationException("not written yet");
	}
}
