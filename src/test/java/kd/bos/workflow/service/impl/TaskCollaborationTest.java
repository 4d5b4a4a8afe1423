/*
 * Tests transfer, circulation, coordination, add-sign, reminders, suspension and withdrawal on
 * submitted bills. Each test calls `run`, which publishes the process, submits a bill and records
 * its process instance and a's n1 task in instance fields that later helpers read. `as` switches
 * the request user before an action that depends on the acting user. `linkType` and `logs` read
 * the participant, handle-log and operation-log tables directly. `logs` packs two counts into one
 * number: handle logs plus 100 times operation logs.
 */
package kd.bos.workflow.service.impl;

import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * Transfer, circulation, coordination, add sign, reminders, suspension and withdrawal on
 * processes that ran.
 */
class TaskCollaborationTest {

	private final WorkflowServiceImpl wf = service();
	private final long a = user(unique("a"), false);
	private final long b = user(unique("b"), false);
	private final long c = user(unique("c"), false);
	private final String type = billType();
	private long bill;
	private Long procInstId;
	private Long task;

	/** Bill submitted by a new starter, at node "n1" of a, then "n2" of b when two. */
	private void run(boolean two, String extra) {
		// With `two`, node n1 belongs to user a and n2 to user b; otherwise n1 goes straight to
		// end. `extra` is spliced into n1's definition.
		publish(type, "submit", two ? graph(start(), audit("n1", null, extra, a), audit("n2", null, null, b), end(),
				flow("start", "n1", null), flow("n1", "n2", null), flow("n2", "end", null))
				: graph(start(), audit("n1", null, extra, a), end(), flow("start", "n1", null), flow("n1", "end", null)));
		// Creates a user with the `true` flag before the bill is made and submitted; its id is not
		// kept.
		user(unique("s"), true);
		bill = bill(type, 10, "B");
		procInstId = submit(type, bill);
		task = taskOf(bill, a);
	}

	private void as(long user) {
		// Sets the user id on the current request context, which later service calls pick up.
		RequestContext.get().setUserId(String.valueOf(user));
	}

	private static Object one(String sql, Object... params) {
		List<Map<String, Object>> rows = DB.query(sql, params);
		// Returns the first column of the first row, or null when no row matches.
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	private String linkType(long user) {
		// Null means the user has no participant row on the task.
		return (String) one("select ftype from t_wf_participant where ftaskid = ? and fuserid = ?", task, user);
	}

	private long logs(String kind) {
		// For example, 101 means one handle-log row and one operation-log row, and 303 means three
		// of each.
		return ((Number) one("select count(*) from t_wf_taskhandlelog where ftaskid = ? and ftype = ?", task, kind)).longValue()
				+ 100 * ((Number) one("select count(*) from t_wf_operationlog where ftaskid = ? and ftype = ?", task, kind)).longValue();
	}

	private void resubmit() {
		// Puts the bill back to status "B" before submitting again, and keeps the new instance id.
		DB.execute("update t_" + type + " set fbillstatus = 'B' where fid = ?", new Object[] { bill });
		procInstId = submit(type, bill);
	}

	private DynamicObject billObj() {
		// A bare object carrying only the id, which is all the withdraw calls below receive.
		DynamicObject obj = ORM.create().newDynamicObject(type);
		obj.set("id", bill);
		return obj;
	}

	private boolean approve(long user) {
		as(user);
		// Acts as the user, then completes their task with checks. Success is read from the
		// returned string containing "true".
		return wf.getTaskService().completeWithCheck(taskOf(bill, user), user, new HashMap<>()).contains("true");
	}

	@Test
	void transferThenWithdrawGivesTheTaskBackAndTwoTransfersCannotBeWithdrawn() {
		run(false, null);
		// Before any transfer there is no handle log, so withdrawal reports that code.
		assertEquals(TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getCode(), wf.withdrawTransferTask(task, a).keySet().iterator().next());
		as(a);
		wf.taskTransfer(task, b, "please", false);
		assertEquals("participant", linkType(b));
		assertNull(linkType(a));
		assertEquals(101, logs("transfer"));
		// c holds no part in this transfer, so withdrawal by c reports the assignee error, while a
		// can withdraw and regains the task.
		assertEquals(TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getCode(), wf.withdrawTransferTask(task, c).keySet().iterator().next());
		assertTrue(wf.withdrawTransferTask(task, a).containsKey("success"));
		assertEquals("participant", linkType(a));
		assertNull(linkType(b));
		wf.taskTransferNew(task, b, "one", false);
		wf.taskTransferNew(task, c, "two", false, b);
		// After a transfer to b and a further one from b to c, b cannot withdraw because two
		// transfers exist.
		assertEquals(TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getCode(), wf.withdrawTransferTask(task, b).keySet().iterator().next());
	}

	@Test
	void withdrawingATransferTellsWhenTheTransfereeNoLongerHoldsTheTask() {
		run(false, null);
		as(a);
		wf.taskTransfer(task, b, "please", false);
		wf.suspendTaskById(task, a, null);
		// While the task is suspended, withdrawal reports the task-type code. After the
		// participants are replaced by c, it reports that the task is no longer there.
		assertEquals(TaskErrorCodeEnum.TASKTYPENOTEXTIS.getCode(), wf.withdrawTransferTask(task, a).keySet().iterator().next());
		wf.activateTaskById(task, a);
		wf.updateParticipant(task, Arrays.asList(c));
		assertEquals("participant", linkType(c));
		assertEquals(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), wf.withdrawTransferTask(task, a).keySet().iterator().next());
	}

	@Test
	void aTransferredCoordinationIsWithdrawnToItsCoordinator() {
		run(false, null);
		as(a);
		wf.taskCoordinate(task, Arrays.asList(b), new LocaleString("help"), false);
		as(b);
		// b transfers the coordination to c, so c's link stays "coordinate". Withdrawal returns it
		// to b.
		wf.taskTransfer(task, c, new LocaleString("yours"), false);
		assertEquals("coordinate", linkType(c));
		assertTrue(wf.withdrawTransferTask(task, b).containsKey("success"));
		assertEquals("coordinate", linkType(b));
		assertNull(linkType(c));
		wf.taskTransfer(task, c, new LocaleString("yours"), false, null);
		assertEquals("coordinate", linkType(c));
	}

	@Test
	void aCoordinationRequestIsAnsweredByItsReply() {
		run(false, null);
		as(a);
		wf.taskCoordinateNew(task, Arrays.asList(b), new LocaleString("help"), true, a);
		wf.taskCoordinate(task, Arrays.asList(c), new LocaleString("help"), true, a);
		assertEquals("coordinate", linkType(b));
		as(b);
		wf.taskCoordinateReply(task, new LocaleString("done"), null);
		// The reply marks b as "coordinated" and stores b's comment. Withdrawing the reply
		// restores "coordinate" and removes that comment.
		assertEquals("coordinated", linkType(b));
		assertTrue(one("select fmessage from t_wf_hicomment where ftaskid = ? and fuserid = ?", task, b).toString().contains("done"));
		wf.withdrawCoordinateTaskReply(task, b);
		assertEquals("coordinate", linkType(b));
		assertNull(one("select fmessage from t_wf_hicomment where ftaskid = ? and fuserid = ?", task, b));
		wf.taskCoordinateRequestWithdraw(task, Arrays.asList(c), a);
		assertNull(linkType(c));
		as(a);
		wf.taskCoordinate(task, Arrays.asList(c), null, false, new HashMap<>());
		wf.taskCoordinateRequestWithdraw(task, Arrays.asList(c));
		assertNull(linkType(c));
		// Three coordinate handle logs and three coordinate operation logs are expected.
		assertEquals(303, logs("coordinate"));
	}

	@Test
	void autoCoordinatorsOfTheNodeAreFound() {
		run(false, "\"autoCoordinateModel\":{\"autoCoordinate\":{\"participant\":[{\"type\":\"person\",\"value\":\"" + c + "\"}]}}");
		assertEquals(Arrays.asList(c), wf.getAutoCoorinateUsers(task));
	}

	@Test
	void circulatingAddsReadersOfTheTask() {
		run(false, null);
		as(a);
		wf.taskCirculate(task, Arrays.asList(b), new LocaleString("fyi"));
		assertEquals("circulation", linkType(b));
		// The batch contains one unknown task id, -1, which yields one error while c is still
		// added to the real task.
		assertEquals(1, wf.taskCirculateForBatch(Arrays.asList(task, -1L), Arrays.asList(c), a, null).getErrors().size());
		assertEquals("circulation", linkType(c));
	}

	@Test
	void addingASignerBeforePutsTheirTaskFirstAndTheOwnersAfter() {
		run(false, "\"billSetting\":{\"operationWhenSubmit\":\"audit\"}");
		as(a);
		AddSignInfo info = new AddSignInfo();
		info.setAddSignType("http_api_addsignbefore");
		info.setUserIds(Arrays.asList(b));
		wf.addSign(task, info);
		// Adding b before a removes a's task until b approves. a's later approval then finishes
		// the process with the bill at "C", because the node submits with the "audit" operation.
		assertNull(taskOf(bill, a));
		assertTrue(approve(b));
		assertNotNull(taskOf(bill, a));
		task = taskOf(bill, a);
		info.setAddSignType("addsignafter");
		String added = wf.addSign(task, info);
		// Clearing the "addsignafter" entry returns the same value that adding it produced.
		assertEquals(added, wf.addSignClear(task, "addsignafter"));
		assertTrue(approve(a));
		assertFalse(wf.inProcess(String.valueOf(bill)));
		assertEquals("C", one("select fbillstatus from t_" + type + " where fid = ?", bill));
	}

	@Test
	void anAdminSignerAddedBeforeIsClearedBackToTheNode() {
		run(false, null);
		AddSignInfo info = new AddSignInfo();
		info.setAddSignType("addsignbefore");
		info.setUserIds(Arrays.asList(c));
		String added = wf.addSignByAdmin(procInstId, "n1", info);
		assertNotNull(taskOf(bill, c));
		// Clearing by the value the admin add returned removes c's task and restores a's.
		wf.addSignClearByAdmin(procInstId, added);
		assertNull(taskOf(bill, c));
		assertNotNull(taskOf(bill, a));
	}

	@Test
	void remindersLogEachOpenTask() {
		run(false, null);
		assertTrue(wf.taskReminders(procInstId, new LocaleString("hurry")).containsKey("success"));
		wf.taskReminders(procInstId, null, "submit");
		// Two reminder calls give two handle logs and two operation logs. The array form with the
		// unknown id -1 reports one error.
		assertEquals(202, logs("reminder"));
		assertEquals(1, wf.taskReminders(new Long[] { procInstId, -1L }, null).getErrors().size());
	}

	@Test
	void aSuspendedTaskCannotBeCompletedUntilActivated() {
		run(false, null);
		wf.suspendTaskById(task, a, new LocaleString("wait"));
		assertFalse(approve(a));
		wf.activateTaskById(task, a);
		assertTrue(approve(a));
	}

	@Test
	void anUntouchedBillIsWithdrawnAndLeavesTheProcess() {
		run(false, null);
		// The untouched bill is listed under "wfCanWithdraw". Withdrawing takes it out of the
		// process and back to status "A".
		assertEquals(Arrays.asList(String.valueOf(bill)), wf.canWithdraw(new DynamicObject[] { billObj() }).get("wfCanWithdraw"));
		wf.withdraw(billObj(), "unsubmit");
		assertFalse(wf.inProcess(String.valueOf(bill)));
		assertEquals("A", one("select fbillstatus from t_" + type + " where fid = ?", bill));
		resubmit();
		assertTrue(wf.canWithdrawByProcessInstanceId(procInstId).containsKey("wfCanWithdraw"));
		wf.withdrawByProcessInstanceId(procInstId);
		assertFalse(wf.inProcess(String.valueOf(bill)));
	}

	@Test
	void withdrawingInBatchAndInTheOldMode() {
		run(false, null);
		wf.billUnsubmit(new DynamicObject[] { billObj() }, "unsubmit", new HashMap<>());
		assertFalse(wf.inProcess(String.valueOf(bill)));
		resubmit();
		assertEquals("", wf.batchWithdraw(new DynamicObject[] { billObj() }, "unsubmit"));
		assertFalse(wf.inProcess(String.valueOf(bill)));
		resubmit();
		// With this property set, withdrawal still leaves the process but keeps status "B". The
		// property is cleared in `finally` so later tests use the normal mode.
		System.setProperty("wf.userOldWithdraw", "true");
		try {
			wf.withdraw(billObj(), "unsubmit");
			assertFalse(wf.inProcess(String.valueOf(bill)));
			assertEquals("B", one("select fbillstatus from t_" + type + " where fid = ?", bill));
			procInstId = submit(type, bill);
			new WorkflowServiceImpl().billUnsubmit(new DynamicObject[] { billObj() }, "unsubmit", new HashMap<>());
		} finally {
			System.clearProperty("wf.userOldWithdraw");
		}
		assertFalse(wf.inProcess(String.valueOf(bill)));
	}

	@Test
	void anApprovedBillCannotBeWithdrawnButItsApproverMayWithdrawTheirTask() {
		run(true, null);
		assertTrue(approve(a));
		KDException e = assertThrows(KDException.class, () -> wf.withdraw(billObj(), "unsubmit"));
		// The withdraw error must contain the part after the first underscore of the first
		// "notWithdrawCause" entry.
		assertTrue(e.getMessage().contains(wf.canWithdraw(new DynamicObject[] { billObj() }).get("notWithdrawCause").get(0).split("_")[1]));
		// a withdraws their approval, which removes b's n2 task and gives a's n1 task back.
		wf.withdrawTaskByBusinessKeyAndUserId(String.valueOf(bill), a);
		assertNull(taskOf(bill, b));
		task = taskOf(bill, a);
		assertNotNull(task);
		// Withdrawing the current open task is refused. Once a has approved it again, the same
		// task can be withdrawn and a holds a task once more.
		assertThrows(KDException.class, () -> wf.withdrawTask(task, a));
		assertTrue(approve(a));
		wf.withdrawTask(task, a);
		assertNotNull(taskOf(bill, a));
	}
}
