/*
 * Drives WorkflowServiceImpl through small published process graphs and bills submitted against
 * them. Each test publishes a graph for the bill type, creates and submits a bill, then completes,
 * rejects or queries the tasks it finds for each user. It checks the results through the service
 * and through direct reads of the process history and bill tables. The fields give every test its
 * own users and bill type, and the helpers at the end turn service results into plain strings and
 * lists for the assertions.
 */
package kd.bos.workflow.service.impl;

import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

class TaskHandlingTest {

	private final WorkflowServiceImpl wf = service();
	/**
	 * The fields are initialised per instance, and JUnit makes a new instance for each test
	 * method, so no two tests share users or a bill type.
	 */
	private final long u1 = user(unique("ua"), true);
	private final long u2 = user(unique("ub"), false);
	private final String type = billType();
	private final long dir = user(unique("dir"), false);
	private final long fin = user(unique("fin"), false);

	/** start, a1 (u1), a2 (u2; audits the bill, rejects back to a1), end; gives the running bill. */
	private long twoSteps() {
		publish(type, "submit", graph(start(), audit("a1", null, null, u1),
				audit("a2", "a1", "\"billSetting\":{\"operationWhenSubmit\":\"audit\"}", u2), end(),
				flow("start", "a1", null), flow("a1", "a2", null), flow("a2", "end", null)));
		long bill = bill(type, 10, "B");
		// submit gives the process instance id (the chain test keeps it), so a null here means the
		// submit started no process.
		assertNotNull(submit(type, bill));
		return bill;
	}

	/** a1 (u1, u2), then bills over 100 to a2 (dir), else by default to a3 (fin, rejects back to a1); gives a running bill of 500. */
	private long threeSteps() {
		// The gateway node is given as raw JSON, and its default flow is the one the g-to-a3 flow
		// takes; only a2's flow carries a condition.
		publish(type, "submit", graph(start(), audit("a1", null, null, u1, u2), "{\"type\":\"ExclusiveGateway\",\"id\":\"g\",\"defaultFlow\":\"g_a3\"}",
				audit("a2", null, null, dir), audit("a3", "a1", null, fin), end(), flow("start", "a1", null), flow("a1", "g", null),
				flow("g", "a2", "${amount > 100}"), flow("g", "a3", null), flow("a2", "a3", null), flow("a3", "end", null)));
		// 500 is over 100, so the gateway sends the bill to a2 (dir), and a2's plain flow then
		// leads on to a3.
		long bill = bill(type, 500, "B");
		submit(type, bill);
		return bill;
	}

	@Test
	void threeStepsTakeTheDefaultFlowLastOfferEarlierNodesAndComeBackAfterAReject() {
		long bill = threeSteps();
		Long procInstId = wf.getProcessInstanceIdByBusinessKey(String.valueOf(bill));
		// Right after submit the single next user task is a1.
		assertEquals(1, wf.getNextUserTaskNodeByBusinessKey(String.valueOf(bill)).size());
		// From a1 only a2 is offered, because 500 meets the amount > 100 condition and the default
		// flow to a3 is not taken.
		assertEquals(Collections.singleton("a2"), wf.getNextUseableUserAndScope(taskOf(bill, u1), "Consent").keySet());
		// a1 has two participants, but u2's consent alone moves the bill on to a2.
		wf.completeTask(taskOf(bill, u2), u2, "Consent", "1");
		wf.completeTask(taskOf(bill, dir), dir, "Consent", "2");
		// fin's reject goes back to a1, the reject target of a3, and a1's consent at step 4 leads
		// through a2 again.
		wf.completeTask(taskOf(bill, fin), fin, "Reject", "3");
		wf.completeTask(taskOf(bill, u1), u1, "Consent", "4");
		assertEquals(1, wf.getRejectNodes(taskOf(bill, dir), "Reject").size());
		wf.completeTask(taskOf(bill, dir), dir, "Consent", "5");
		// With rejectBackToNode set, the bill skips a2 after a1 consents and returns straight to
		// fin, as the next assertion shows.
		wf.completeTask(taskOf(bill, fin), fin, "Reject", "6", new HashMap<>(Collections.singletonMap("rejectBackToNode", Boolean.TRUE)));
		wf.completeTask(taskOf(bill, u1), u1, "Consent", "7");
		assertNotNull(taskOf(bill, fin));
		// rejectToInnerNode with true behaves the same way: after u1 consents, the task is at fin
		// again.
		wf.rejectToInnerNode(taskOf(bill, fin), fin, "Reject", "8", Arrays.asList("a1"), true, null);
		wf.completeTask(taskOf(bill, u1), u1, "Consent", "9");
		assertNotNull(taskOf(bill, fin));
		assertEquals(1, wf.getRejectInnerNodes(procInstId, "a2").size());
	}

	private static String state(Long procInstId) {
		// Reads the state column straight from the process history table, for example "completed"
		// or "rejected".
		return DB.query("select fstate from t_wf_hiprocinst where fid = ?", new Object[] { procInstId }).get(0).get("fstate").toString();
	}

	private String billStatus(long bill) {
		// The bill table name is "t_" plus the bill type; the tests expect "B" while the bill is
		// running and "C" once it is audited.
		return DB.query("select fbillstatus from t_" + type + " where fid = ?", new Object[] { bill }).get(0).get("fbillstatus").toString();
	}

	@Test
	void twoStepApprovalRunsToTheEndAndAuditsTheBill() {
		long bill = twoSteps();
		String key = String.valueOf(bill);
		Long procInstId = wf.getProcessInstanceIdByBusinessKey(key);
		// After a1 the bill is still "B", because only a2 carries the audit-on-submit setting.
		wf.completeTask(taskOf(bill, u1), u1, "Consent", "fine");
		assertEquals("B", billStatus(bill));
		// This overload finds the task by business key and node id instead of by task id.
		wf.completeTask(key, "a2", u2, "Consent", "good", true);
		assertEquals("completed", state(procInstId));
		assertEquals("C", billStatus(bill));
		// One "Consent" comment is stored for each of the two approvals.
		assertEquals(2, DB.query("select fid from t_wf_hicomment where fprocessinstanceid = ? and fdecision = 'Consent'",
				new Object[] { procInstId }).size());
	}

	@Test
	void rejectionsGoWhereTheOptionOrTheCallerSays() {
		long bill = twoSteps();
		Long procInstId = wf.getProcessInstanceIdByBusinessKey(String.valueOf(bill));
		wf.completeTask(taskOf(bill, u1), u1, "Consent", "fine");
		Long t2 = taskOf(bill, u2);
		// a2 offers exactly the two options, in this order.
		assertEquals(Arrays.asList("Consent", "Reject"), numbers(wf.getApprovalDecisionOptions(t2)));
		assertEquals("a1", wf.getRejectNodes(t2, "Reject").get(0).getNodeId());
		assertEquals("a1", wf.getRejectInnerNodes(procInstId, "a2").get(0).get("nodeId"));
		// The reject sends the bill back to a1 for u1, and the rejected-pre-node lookup then
		// reports a2 with u2 as the node that rejected.
		wf.completeTask(t2, u2, "Reject", "no");
		Long back = wf.getTaskIdByProcessInstanceIdAndActivityIdAndUserId(procInstId, "a1", u1);
		WFFlowNode rejecter = wf.getRejectedPreNode(back).get(0);
		assertEquals(Arrays.asList("a2", u2), Arrays.asList(rejecter.getId(), rejecter.getParticipants().get(0)));
		assertEquals("B", billStatus(bill));
		wf.completeTask(back, u1, "Consent", "again");
		wf.rejectToInnerNode(taskOf(bill, u2), u2, "Reject", "still no", Arrays.asList("a1"), false, null);
		// a1 has no reject target of its own, so u1's reject ends the whole process in the
		// "rejected" state.
		wf.completeTask(taskOf(bill, u1), u1, "Reject", "give up");
		assertEquals("rejected", state(procInstId));
	}

	@Test
	void aLockedTaskAnEmptyOrUnknownOptionAndAStrangerAreRefused() {
		long bill = twoSteps();
		Long t1 = taskOf(bill, u1);
		// While this key is held in the cache, completing t1 is refused as already in progress.
		// The finally block frees it so that the later checks reach their own reasons for refusal.
		String lock = "wf/taskcomplete/" + t1;
		WfCacheHelper.putCurrentExecuteBySceneAndKey(lock);
		try {
			assertThrows(KDBizException.class, () -> wf.completeTask(t1, u1, "Consent", "ok"));
		} finally {
			WfCacheHelper.removeCurrentExecuteBySceneAndKey(lock);
		}
		// The three refusals that follow are an empty option, an option the node does not have,
		// and u2, who is not a participant of a1.
		assertThrows(KDBizException.class, () -> wf.completeTask(t1, u1, "", "ok"));
		assertThrows(KDBizException.class, () -> wf.completeTask(t1, u1, "Maybe", "ok"));
		assertThrows(KDBizException.class, () -> wf.completeTask(t1, u2, "Consent", "ok"));
		// The batch call reports failure in its JSON rather than throwing, and the task stays with
		// u1.
		assertFalse(success(wf.batchAgreeTaskWithUserId(String.valueOf(t1), new LocaleString("ok"), u2)));
		assertEquals(t1, taskOf(bill, u1));
		assertTrue(success(wf.batchAgreeTaskWithUserId(String.valueOf(t1), new LocaleString("ok"), u1)));
		assertNotNull(taskOf(bill, u2));
	}

	@Test
	void everyFormOfCompletingMovesTheBillOn() {
		// This builds a chain of eight nodes, n0 to n7. The loop adds a flow from each node to the
		// next from i = 1 onward, giving seven flows, and the list already holds start to n0 and
		// n7 to end.
		List<String> parts = new ArrayList<>(Arrays.asList(start(), end(), flow("start", "n0", null), flow("n7", "end", null)));
		for (int i = 0; i < 8; i++) {
			parts.add(audit("n" + i, null, null, u1));
			if (i > 0) {
				parts.add(flow("n" + (i - 1), "n" + i, null));
			}
		}
		publish(type, "submit", graph(parts.toArray(new String[0])));
		long bill = bill(type, 1, "B");
		String key = String.valueOf(bill);
		Long procInstId = submit(type, bill);
		// With verification off, the form's data entity, with amount 7 against the bill's 1, is
		// saved with the completion. The final check on famount relies on this.
		Map<String, Object> verifyOff = new HashMap<>();
		verifyOff.put("verify", Boolean.FALSE);
		DynamicObject data = ORM.create().newDynamicObject(type);
		data.set("id", bill);
		data.set("amount", 7);
		verifyOff.put("dataEntity", data);
		// Each form completes the node of the same index, so the third form names "n2" by business
		// key. Reordering the list breaks that match.
		List<java.util.function.Consumer<Long>> forms = Arrays.asList(
				t -> wf.completeTask(t, u1, "Consent", "1"),
				t -> wf.completeTask(t, u1, "Consent", "2", verifyOff),
				t -> wf.completeTask(key, "n2", u1, "Consent", "3", true),
				t -> wf.completeTaskForNewPage(t, u1, "Consent", "4", null),
				t -> assertTrue(success(wf.batchAgreeTask(String.valueOf(t), "5"))),
				t -> assertTrue(success(wf.batchAgreeTask(String.valueOf(t), new LocaleString("6"), "pc"))),
				t -> wf.batchCompleteCompositeTasks(new HashMap<>(Collections.singletonMap(t, new HashMap<>()))),
				t -> assertEquals(Boolean.TRUE, wf.batchAuditByBusinesskeys(Arrays.asList(key), new HashMap<>()).get("success")));
		for (int i = 0; i < forms.size(); i++) {
			Long task = wf.getTaskIdByProcessInstanceIdAndActivityIdAndUserId(procInstId, "n" + i, u1);
			forms.get(i).accept(task);
			// After each completion the task must no longer be found.
			assertNull(wf.findTaskById(task), "form " + i);
		}
		assertEquals("completed", state(procInstId));
		assertEquals(7, ((Number) DB.query("select famount from t_" + type + " where fid = ?", new Object[] { bill }).get(0).get("famount")).intValue());
	}

	@Test
	void nextNodesAndParticipantsComeFromTheModelAndTheCaller() {
		long bill = twoSteps();
		String key = String.valueOf(bill);
		Long t1 = taskOf(bill, u1);
		DynamicObject billObj = WfUtils.findBusinessObject(key, type);
		assertEquals("a2", nextNode(wf.getNextUserTaskNodeByBusinessKey(key)));
		assertEquals("a2", nextNode(wf.getNextUserTaskNodeByModel(billObj, "submit", type)));
		// A new, empty bill still predicts a2, because no flow of this graph has a condition.
		assertEquals("a2", nextNode(wf.getNextUserTaskNodeByModel(ORM.create().newDynamicObject(type), "submit", type)));
		assertEquals(Arrays.asList(u2), wf.getNextUseableUserAndScope(t1, "Consent").get("a2").get("users"));
		// a2 has a fixed user, so no next node needs its participants chosen.
		assertTrue(wf.getNextMandatoryNodes(t1).isEmpty());
		String other = billType();
		publish(other, "submit", graph(start(), audit("b1", null, null, u1), end(), flow("start", "b1", null), flow("b1", "b2", null),
				"{\"type\":\"AuditTask\",\"id\":\"b2\",\"name\":\"b2\",\"participant\":{\"participant\":[{\"type\":\"variable\",\"value\":\"none\"}]}}",
				flow("b2", "end", null)));
		long otherBill = bill(other, 1, "B");
		submit(other, otherBill);
		// b2's only participant is a variable, and it is reported as the next mandatory node.
		assertEquals("b2", wf.getNextMandatoryNodes(taskOf(otherBill, u1)).get(0).get("nodeId"));
		assertEquals(Arrays.asList(u1), wf.getWfAssignPersons(type, "submit", billObj).get("users"));
		long u3 = user(unique("uc"), false);
		long u4 = user(unique("ud"), false);
		wf.addJointAuditParticipants(key, "a1", Arrays.asList(u3), null);
		// After u3 is added to a1, both approvers are returned in the order they were added;
		// removing u1 leaves only u3.
		assertEquals(Arrays.asList(u1, u3), wf.getApproverByBusinessKey(key));
		wf.removeJointAuditParticipants(key, "a1", Arrays.asList(u1));
		assertEquals(Arrays.asList(u3), wf.getApproversMapByBusinessKeys(new String[] { key }).get(key));
		// This sets u1 as the participant of t1 again, so t1 can be looked up by u1 once more.
		wf.updateTaskInfoAndParticipant(wf.findTaskById(t1), Arrays.asList(u1));
		assertEquals(t1, taskOf(bill, u1));
		// u3, named as the dynamic participant, gets the next task after u1 completes t1.
		wf.setDynPanticipant(t1, Arrays.asList(Collections.singletonMap("id", String.valueOf(u3))));
		wf.completeTask(t1, u1, "Consent", "ok");
		assertNotNull(taskOf(bill, u3));
		// u4 is assigned to b2 before b1 is completed, and this fills b2's participant that the
		// variable left unset.
		wf.assignNextParticipant(taskOf(otherBill, u1), Collections.singletonMap("b2", Arrays.asList(String.valueOf(u4))));
		wf.completeTask(taskOf(otherBill, u1), u1, "Consent", "ok");
		assertNotNull(taskOf(otherBill, u4));
	}

	private static boolean success(String json) {
		// getBooleanValue gives false when "success" is missing, so a reply without the field
		// counts as a failure.
		return JSON.parseObject(json).getBooleanValue("success");
	}

	private static List<String> numbers(List<WFDecisionOption> options) {
		List<String> numbers = new ArrayList<>();
		// The option numbers keep the order in which the service returns the options.
		options.forEach(option -> numbers.add(option.getNumber()));
		return numbers;
	}

	@Test
	void theBillsDataChoosesItsRoute() {
		// The start conditions split at 1000: an amount of at most 1000 goes to m, and anything
		// larger goes to d. From m a larger amount also leads on to d.
		Long procDefId = publish(type, "submit", graph(start(), audit("m", null, null, u1), audit("d", null, null, u2), end(),
				flow("start", "m", "${amount <= 1000}"), flow("start", "d", "${amount > 1000}"), flow("m", "end", "${amount <= 1000}"),
				flow("m", "d", "${amount > 1000}"), flow("d", "end", null)));
		String small = String.valueOf(bill(type, 300, "A"));
		// This is a precomputation for a bill that has not been submitted: 300 takes m with u1.
		assertEquals("[m [" + u1 + "]]", route(wf.getAddressAndPreCompute("submit", type, small).get(0).get("nodes")));
		assertEquals("[d [" + u2 + "]]", route(wf.getProcessWindowRecords(procDefId, WfUtils.findBusinessObject(String.valueOf(bill(type, 3000, "A")), type))));
		Map<String, Object> persons = wf.getWfAssignPersons(type, "submit", WfUtils.findBusinessObject(String.valueOf(bill(type, 8000, "A")), type));
		// 8000 is over 1000, so the first node to assign is d with u2.
		assertEquals(List.of("d", List.of(u2)), List.of(persons.get("nodeId"), persons.get("users")));
		submit(type, Long.parseLong(small));
		DynamicObject edited = WfUtils.findBusinessObject(small, type);
		// The amount is changed on the loaded object only. The prediction follows it, because 5000
		// meets m's condition for d.
		edited.set("amount", 5000);
		assertEquals("d", nextNode(wf.getNextUserTaskNodeByModel(edited, "submit", type)));
	}

	private static String route(Object nodes) {
		// Renders each node as "activityId participants", so one node m with a user id of 7 gives
		// "[m [7]]".
		return ((List<?>) nodes).stream().map(n -> ((Map<?, ?>) n).get("activityId") + " " + ((Map<?, ?>) n).get("participants")).toList().toString();
	}

	private static String nextNode(List<Map<String, Object>> nodes) {
		// Takes the first entry only, and throws if the list is empty.
		return ((UserTask) nodes.get(0).get("nextNode")).getId();
	}
}
