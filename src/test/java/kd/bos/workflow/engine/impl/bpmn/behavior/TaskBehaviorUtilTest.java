/*
 * Exercises TaskBehaviorUtil's static helpers for the validate operation, task variables, and user
 * and operation names. It also checks ExternalInterfaceUtil's dispatch by caller type, using
 * Plugin as the class loaded by name. Two tests publish a one-node process and run it, checking
 * the effect on a real task. The due-date test turns the work calendar on through system
 * properties around a single submit and clears them in finally, so they do not leak into other
 * tests.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * The rules of TaskBehaviorUtil's public calls, and the due date a task gets from its node.
 */
class TaskBehaviorUtilTest {

	@Test
	void theValidateOperationFollowsTheAuditTypeAndCategory() {
		// With "save,unsubmit", approve takes the first operation and reject the second. With the
		// single value "save", reject still gets "save" for AuditTask but null for the SSCApprove
		// category.
		assertEquals("save", TaskBehaviorUtil.getValidateOpByAuditTypeForTask("save,unsubmit", "approve", "AuditTask"));
		assertEquals("unsubmit", TaskBehaviorUtil.getValidateOpByAuditTypeForTask("save,unsubmit", "reject", "AuditTask"));
		assertNull(TaskBehaviorUtil.getValidateOpByAuditTypeForTask("save", "reject", "SSCApprove"));
		assertEquals("save", TaskBehaviorUtil.getValidateOpByAuditTypeForTask("save", "reject", "AuditTask"));
		BillSetting setting = new BillSetting();
		setting.setOperationWhenSubmit("audit");
		setting.setOperationWhenReject("unaudit");
		// forceReject maps to the reject operation just as reject does, and an unknown audit type
		// gives null.
		assertEquals("audit", TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(setting, "approve"));
		assertEquals("unaudit", TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(setting, "forceReject"));
		assertNull(TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(setting, "other"));
		// A node with a reject operation only runs no operation on approval.
		long approver = user(unique("approver"), true);
		String type = billType();
		// The third argument carries a JSON fragment of node properties, here a billSetting with
		// only a reject operation, the same way the expire test passes its expiry model.
		publish(type, "submit", graph(start(), audit("a", null, "\"billSetting\":{\"operationWhenReject\":\"unsubmit\"}", approver), end(),
				flow("start", "a", null), flow("a", "end", null)));
		long bill = bill(type, 1, "B");
		submit(type, bill);
		// Approval must carry the instance to completed, since no submit operation is set to run
		// for a.
		service().completeTask(taskOf(bill, approver), approver, "Consent", "ok");
		assertEquals("completed", service().getProcessInstancePropertiesByBusinesskey(String.valueOf(bill)).get("state"));
	}

	@Test
	void auditNumberTakesTheNodesDefaultOption() {
		AuditTask node = new AuditTask();
		WFDecisionOption consent = new WFDecisionOption();
		consent.setNumber("Consent");
		consent.setDefaultDecision(true);
		node.setDecisionOptions(Arrays.asList(consent));
		Variable auditNumber = new Variable();
		auditNumber.setName("auditNumber");
		// The node's default decision option, Consent, overrides the auditNumber default of
		// "none". Other variables keep their defaults, as level keeps "1".
		auditNumber.setDefaultValue("none");
		Variable other = new Variable();
		other.setName("level");
		other.setDefaultValue("1");
		Map<String, Object> variables = TaskBehaviorUtil.processVariables(Arrays.asList(auditNumber, other), node);
		assertEquals("Consent", variables.get("auditNumber"));
		assertEquals("1", variables.get("level"));
	}

	@Test
	void namesComeFromTheUsers() {
		long ann = user(unique("ann"), false);
		long bob = user(unique("bob"), false);
		// Names are expected to begin with the string given to unique. getMultiNameById takes
		// comma-joined ids and returns both names in one text.
		assertTrue(TaskBehaviorUtil.getUserName(ann).toString().startsWith("ann"));
		String names = TaskBehaviorUtil.getMultiNameById(ann + "," + bob).toString();
		assertTrue(names.contains("ann") && names.contains("bob"));
		// An operation the bill type does not have falls back to the given LocaleString.
		assertEquals("fallback", TaskBehaviorUtil.getOperationName(billType(), "nosuchop", new LocaleString("fallback")).toString());
	}

	/**
	 * Loaded through ExternalInterfaceUtil by class name. Each method is reached by one caller
	 * type, and both ignore the execution, which the test passes as null.
	 */
	public static class Plugin {
		public Object getExpireTime(DelegateExecution execution) {
			return 2;
		}

		public Object hasTrueCondition(DelegateExecution execution) {
			return true;
		}
	}

	@Test
	void aPluginIsCalledByTheMethodOfItsCallerType() {
		// The distinct return values, 2 and true, show that TIMECONTROL reaches getExpireTime and
		// CONDITIONALRULE reaches hasTrueCondition.
		assertEquals(2, ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.TIMECONTROL, Plugin.class.getName(), null));
		assertEquals(true, ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE, Plugin.class.getName(), null));
	}

	@Test
	void theDueDateCountsWorkingDaysWhenTheWorkCalendarIsOn() {
		long approver = user(unique("approver"), false);
		user(unique("starter"), true);
		String type = billType();
		// A fixed expiry of 3 with unit d for node a.
		String expire = "\"expireModel\":{\"expirebtn\":true,\"expireType\":\"fixedValue\",\"expireTime\":\"3\",\"timeUnit\":\"d\"}";
		publish(type, "submit", graph(start(), audit("a", null, expire, approver), end(), flow("start", "a", null), flow("a", "end", null)));
		// Set after publishing and before the submit that creates the task, for org 1.
		System.setProperty("wf.enableWorkCalendar", "true");
		System.setProperty("wf.workCalendarOrgIds", "1");
		try {
			long bill = bill(type, 1, "B");
			submit(type, bill);
			Timestamp due = (Timestamp) DB.query("select fduedate from t_wf_task where fid = ?", new Object[] { taskOf(bill, approver) })
					.get(0).get("fduedate");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(due);
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			// The exact due day is not pinned. The date must avoid Saturday and Sunday and lie
			// more than two full days (2 × 86400000 ms) ahead of the check.
			assertTrue(day != Calendar.SATURDAY && day != Calendar.SUNDAY);
			assertTrue(due.getTime() - System.currentTimeMillis() > 2 * 86400000L);
		} finally {
			System.clearProperty("wf.enableWorkCalendar");
			System.clearProperty("wf.workCalendarOrgIds");
		}
	}
}
