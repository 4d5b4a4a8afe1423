/*
 * Resolves participant models into an ordered list of enabled user ids with no repeats.
 * getNextTaskUsers finds the user task by key in the process and passes its participants to
 * getUserIds, and getUserIdsWithPlugin passes its list straight through. getUserIds first collects
 * ids per model into a LinkedHashSet, so the first occurrence fixes the order. It then keeps only
 * the ids that one bos_user query finds enabled. Any model type other than "starter", "variable"
 * or "role" is read as a comma-separated id list.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The engine's participant calculator. A participant model is one of: "person" (user ids "id,id"),
 * "starter" (the process's start user), "variable" (the ids in a process variable) or "role"
 * (the users of a workflow role, by its number). Disabled users are left out.
 */
public class ParticipantCalculatorImpl implements ParticipantCalculator {

	@Override
	public List<Long> getNextTaskUsers(Long processDefinitionId, Long processInstanceId, String taskDefinitionKey,
			String businessKey, DelegateExecution execution, Map<String, String> nodeIdMapAuditNumber,
			Map<String, String> nodeIdMapAgreePersonId, String lastAssign, Map<String, String> nodeIdMapExecutionType) {
		// The key must name a UserTask in the process, since the element is cast to one.
		UserTask userTask = (UserTask) ProcessDefinitionUtil.getProcess(processDefinitionId, processInstanceId)
				.getFlowElement(taskDefinitionKey);
		return getUserIds(businessKey, (ExecutionEntity) execution, userTask.getParticipant().getParticipant());
	}

	@Override
	public List<Long> getUserIds(String businessKey, ExecutionEntity execution,
			List<ParticipantModelEntityImpl> participants) {
		Set<Long> ids = new LinkedHashSet<>();
		// A null participant list is treated as empty, which ends in an empty result.
		for (ParticipantModelEntityImpl participant : participants == null ? new ArrayList<ParticipantModelEntityImpl>() : participants) {
			String value = participant.getValue();
			if ("starter".equals(participant.getType())) {
				ExecutionEntity instance = execution.getProcessInstance();
				// Uses the start user of the process instance, or the execution's own start user
				// when it has no instance.
				ids.add((instance == null ? execution : instance).getStartUserId());
			} else if ("variable".equals(participant.getType())) {
				// The variable goes through String.valueOf, so a missing variable becomes "null",
				// which addIds skips; a value of "1001, 1002" adds 1001 and 1002.
				addIds(ids, String.valueOf(execution.getVariable(value)));
			} else if ("role".equals(participant.getType())) {
				// Only enabled roles with this number are read, and their users are added in the
				// entries' seq order.
				for (DynamicObject role : ORM.create().query("wf_role", "id",
						new QFilter[] { new QFilter("number", "=", value), new QFilter("enable", "=", Boolean.TRUE) })) {
					for (DynamicObject entry : ORM.create().query("wf_roleentry", "userid",
							new QFilter[] { new QFilter("roleid", "=", role.getLong("id")) }, "seq")) {
						ids.add(entry.getLong("userid"));
					}
				}
			} else {
				addIds(ids, value);
			}
		}
		List<Long> enabled = new ArrayList<>(ids.size());
		// With no candidate ids, the user query is skipped and the empty list is returned.
		if (!ids.isEmpty()) {
			Set<Long> found = new LinkedHashSet<>();
			for (DynamicObject user : ORM.create().query("bos_user", "id", new QFilter[] {
					new QFilter("id", "in", new ArrayList<>(ids)), new QFilter("enable", "=", Boolean.TRUE) })) {
				found.add(user.getLong("id"));
			}
			// The order comes from the collected set, not from the query: ids [5,3,7] with 3
			// disabled give [5,7].
			for (Long id : ids) {
				if (found.contains(id)) {
					enabled.add(id);
				}
			}
		}
		return enabled;
	}

	@Override
	public List<Long> getUserIdsWithPlugin(String businessKey, ExecutionEntity execution, UserTask userTask,
			BpmnModel bpmnModel, List<ParticipantModelEntityImpl> participants) {
		// No plugin logic runs here; userTask and bpmnModel are not used.
		return getUserIds(businessKey, execution, participants);
	}

	private static void addIds(Set<Long> ids, String value) {
		if (WfUtils.isNotEmpty(value)) {
			for (String id : value.split(",")) {
				// Blank parts and the literal "null" are skipped, and parts are trimmed: ",12,
				// null,7" adds 12 and 7. Any other non-numeric part throws NumberFormatException.
				if (WfUtils.isNotEmpty(id.trim()) && !"null".equals(id.trim())) {
					ids.add(Long.valueOf(id.trim()));
				}
			}
		}
	}
}
