/*
 * Builds a task's subject from the node's subject models, tried in list order. The first model
 * whose condition holds gives the subject, with its expressions filled. Conditions are evaluated
 * over the task's execution, or over the bill as a variable scope when there is no task or
 * execution. When there are no models, the bill is not found, or no condition holds, the subject
 * is the entity name plus the bill number.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Calculates a task's subject from the node's subject models and the bill: the subject of the first
 * model whose condition holds, its expressions filled; without one, the entity name and bill number.
 */
public class BillSubjectCalculator {

	public ILocaleString getSubjectByBillSubjectModel(List<BillSubjectModel> billSubjectModels, String businessKey,
			String entityNumber, TaskEntity task) {
		DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
		ExecutionEntity execution = task == null ? null : task.getExecution();
		// If the bill is not found, the models are skipped entirely and the fallback below is
		// used.
		if (billSubjectModels != null && bill != null) {
			for (BillSubjectModel model : billSubjectModels) {
				if (ConditionUtil.hasTrueCondition(model.getCondition(),
						execution != null ? execution : new BusinessModelVariableScope(bill), "billSubject")) {
					return new LocaleString(ExpressionCalculatorUtil.contentParser(model.getSubject(), bill, execution, true));
				}
			}
		}
		Map<String, Object> properties = WfUtils.getEntityProperties(entityNumber, businessKey);
		Object name = properties.get("entityName");
		String billNo = bill == null ? null : TaskBehaviorUtil.getTaskBillNo(entityNumber, bill);
		// If the "entityName" property is not an ILocaleString, the entity number stands in for
		// it; the bill number is appended after a space only when non-empty, so name "X" with
		// number "N1" gives "X N1" and with no number gives "X".
		return new LocaleString((name instanceof ILocaleString ? String.valueOf(name) : entityNumber)
				+ (WfUtils.isEmpty(billNo) ? "" : " " + billNo));
	}
}
