/*
 * Runs as an engine command and returns the users of one node, preferring the people already
 * recorded for it over a fresh calculation. It first queries the participant records of every task
 * of that node in the given process instance; when at least one user is found, that list is
 * returned. Otherwise it loads the instance's execution and asks the configuration's participant
 * calculator for the node's next-task users.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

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
		List<Long> userIds = new ArrayList<>();
		// The join limits the records to tasks of this node in this instance, and distinct keeps a
		// user once even when recorded on several of its tasks; with a null instance id the SQL
		// comparison matches no row.
		for (Map<String, Object> row : DB.query("select distinct p.fuserid from t_wf_participant p join t_wf_task t on t.fid = p.ftaskid"
				+ " where t.fprocessinstanceid = ? and t.ftaskdefinitionkey = ? and p.ftype = 'participant'",
				new Object[] { processInstanceId, activityId })) {
			// Going through Number accepts whichever numeric type the database driver returns for
			// the id column.
			userIds.add(((Number) row.get("fuserid")).longValue());
		}
		if (!userIds.isEmpty()) {
			return userIds;
		}
		// Without an instance id the calculator gets a null execution and must work from the
		// definition, node and business key alone.
		ExecutionEntity execution = processInstanceId == null ? null
				: commandContext.getExecutionEntityManager().findById(processInstanceId);
		return commandContext.getProcessEngineConfiguration().getParticipantCalculator().getNextTaskUsers(processDefinitionId,
				processInstanceId, activityId, businessKey, execution, null, null, null, null);
	}
}
