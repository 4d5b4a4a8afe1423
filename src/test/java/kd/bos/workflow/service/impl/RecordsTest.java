/*
 * Tests approval records, comments, print data, task-centre queries, operation logs and task page
 * settings. Each test calls `setUp`, which stores users, a bill type and a published "submit"
 * process in instance fields that later helpers read. In that process, n1 is assigned to `first`
 * and `second` and n2 to `last`. `submitted` creates and submits a bill, and `approve` consents on
 * the task that the given user holds for it. `onBothPaths` runs a body twice, once with the
 * `wf.isNotQueryByNewSql` property set to "true" and once with "false", so that list queries are
 * checked under both settings.
 */
package kd.bos.workflow.service.impl;

import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * Comments, approval records, printing, task centre, operation logs and task page data.
 */
class RecordsTest {

	private final WorkflowServiceImpl wf = service();
	private long first;
	private long second;
	private long last;
	private long starter;
	private String type;
	private String secondName;

	/** A bill type whose "submit" process goes to "n1" (first or second), then "n2" (last). */
	private void setUp(String n1Extra) {
		first = user(unique("first"), false);
		secondName = unique("second");
		second = user(secondName, false);
		last = user(unique("last"), false);
		// Created with the `true` flag, unlike the three approvers; `starter` is the user the
		// apply-list and operation-log assertions expect.
		starter = user(unique("starter"), true);
		type = billType();
		publish(type, "submit", graph(start(), audit("n1", null, n1Extra, first, second), audit("n2", null, null, last), end(),
				flow("start", "n1", null), flow("n1", "n2", null), flow("n2", "end", null)));
	}

	private long submitted() {
		// Creates the bill with amount 10 and status "B", then submits it, so n1 tasks exist for
		// `first` and `second`.
		long bill = bill(type, 10, "B");
		submit(type, bill);
		return bill;
	}

	private void approve(long bill, long user, String opinion) {
		// Looks up the task the user holds on the bill and consents on it with the given opinion.
		wf.completeTask(taskOf(bill, user), user, "Consent", opinion);
	}

	/** Runs the body on the legacy query path, then the new one. */
	private static void onBothPaths(Runnable body) {
		try {
			for (String legacy : new String[] { "true", "false" }) {
				System.setProperty("wf.isNotQueryByNewSql", legacy);
				body.run();
			}
		} finally {
			// Cleared in `finally` so a failing assertion cannot leave the property set for later
			// tests.
			System.clearProperty("wf.isNotQueryByNewSql");
		}
	}

	@Test
	void approvalRecordShowsEachNodesApproverDecisionAndOpinionInOrder() {
		setUp(null);
		long bill = submitted();
		String key = String.valueOf(bill);
		// `second` approves n1. At n2 `last` asks `first` to coordinate, `first` replies "seen",
		// and then `last` approves with "ok".
		approve(bill, second, "fine");
		Long n2 = taskOf(bill, last);
		wf.taskCoordinate(n2, Arrays.asList(first), null, false, last);
		wf.taskCoordinateReply(n2, new LocaleString("seen"), null, first);
		approve(bill, last, "ok");
		List<IApprovalRecordGroup> record = wf.getAllApprovalRecord(key);
		// Records are grouped per node in process order, and the n1 group starts with `second`'s
		// consent and opinion.
		assertEquals(Arrays.asList("n1", "n2"), Arrays.asList(record.get(0).getActivityName(), record.get(1).getActivityName()));
		IApprovalRecordItem line = record.get(0).getChildren().get(0);
		assertEquals(Arrays.asList(secondName, "Consent", "fine"), Arrays.asList(line.getAssignee(), line.getResult(), line.getMessage()));
		assertEquals("ok", record.get(1).getChildren().get(0).getMessage());
		// The coordinate-inclusive view puts the "seen" reply first in the n2 group, while the
		// plain view shows "ok" there.
		assertEquals("seen", wf.getAllApprovalRecordInclCoordinate(key).get(1).getChildren().get(0).getMessage());
		assertEquals(2, wf.getApprovalRecords(type, key, false).size());
		assertEquals(2, wf.getAllOriginalApprovalRecord(key, null, new HashMap<>()).size());
		assertEquals(1, wf.getLastNodesComment(key).size());
		assertEquals("ok", wf.getLastNodesComments(Collections.singletonList(key)).get(key).get(0).getMessage());
		assertTrue(wf.getApprovalRecordMeta().containsKey("message"));
	}

	@Test
	void commentsGoOnTheTaskAndThirdPartyCommentsNeedALocation() {
		setUp(null);
		long bill = submitted();
		String key = String.valueOf(bill);
		Long task = taskOf(bill, first);
		Comment comment = wf.createNewComment();
		comment.setTaskId(task);
		comment.setMessage("note");
		wf.addComment(comment);
		Comment attached = wf.createNewComment();
		attached.setTaskId(task);
		wf.addCommentWithAttachment(attached, Collections.singletonList(Collections.singletonMap("name", "a.pdf")));
		assertEquals(2, wf.getCommentsByTaskId(task).size());
		assertEquals("a.pdf", wf.getProcessAttachmentsInfo(type, key).get(String.valueOf(task)).get(0).getName());
		ThirdCommentInfo info = wf.createNewTrdComment();
		// A third-party comment with no business key is refused with `KDException`.
		assertThrows(KDException.class, () -> wf.addTrdComment(info));
		info.setBusinesskey(key);
		info.setMessage("outside");
		wf.addTrdComment(info);
		info.setMessage("changed");
		wf.updateTrdComment(info);
		// Entry 2 of the last-node comments is the third-party comment, after the two task
		// comments, and it reflects both updates.
		assertEquals("changed", wf.getLastNodesComment(key).get(2).getMessage());
		comment.setMessage("related");
		wf.updateTrdRelatedProcComment(key, comment);
		assertEquals("related", wf.getLastNodesComment(key).get(2).getMessage());
		assertNotNull(wf.createApprovalRecordItem());
	}

	@Test
	void printingGivesTheCommentsOfTheChosenNodes() {
		setUp(null);
		long bill = submitted();
		String key = String.valueOf(bill);
		approve(bill, first, "print me");
		approve(bill, last, "not me");
		// Print metadata lists the nodes by `bizIdentifyKey` in the order n1, n2.
		assertEquals(Arrays.asList("n1", "n2"), Arrays.asList(wf.getPrintMetaEntityNumber(type).stream().map(m -> m.get("bizIdentifyKey")).toArray()));
		assertEquals(2, wf.getCommentForPrint(key).size());
		assertEquals("print me", wf.getCommentForPrintByType(key, "n1").iterator().next().get("message"));
		// Filtering print comments by node n2 leaves one entry.
		assertEquals(1, wf.getPrintCommentWithParam(key, "n2", new HashMap<>()).size());
	}

	@Test
	void filtersSelectAsTheirFragmentsSayAndStartAndLimitPageOnBothPaths() {
		setUp(null);
		long one = submitted();
		long two = submitted();
		String billNo = (String) DB.query("select fbillno from t_" + type + " where fid = ?", new Object[] { one }).get(0).get("fbillno");
		String uid = String.valueOf(first);
		String lid = String.valueOf(last);
		// Circulating one bill's task to `last` must not count as a to-handle task for `last`,
		// which the first assertion below checks.
		wf.taskCirculate(taskOf(one, first), Arrays.asList(last), null);
		onBothPaths(() -> {
			Map<String, String> filter = new HashMap<>();
			assertEquals(0, wf.getToHandleTasksByUserId(0, 10, lid, filter).size() + wf.getTaskCountByType(lid, "toHandle"));
			assertEquals(2, wf.getToHandleTasksByUserId(0, 10, uid, filter).size());
			// Paging from start 1 with limit 1 over two tasks returns one.
			assertEquals(1, wf.getToHandleTasksByUserId(1, 1, uid, filter).size());
			assertEquals(2, wf.getToHandleTasksByUserId(0, 10, uid).size());
			filter.put("billno", billNo);
			assertEquals(String.valueOf(one), wf.getToHandleTasksByUserId(0, 10, uid, filter, "").get(0).getString("businesskey"));
			// Setting a key to null clears that filter before the next one is tried.
			filter.put("billno", null);
			filter.put("subject", billNo);
			assertEquals(1, wf.getToHandleTasksByUserId(0, 10, uid, filter).size());
			filter.put("subject", null);
			filter.put("entityName", type);
			assertEquals(2, wf.getToHandleTasksByUserId(0, 10, uid, filter).size());
			filter.put("entityName", "x" + type);
			assertEquals(0, wf.getToHandleTasksByUserId(0, 10, uid, filter).size());
			assertEquals(2L, wf.getTaskCountByType(uid, "toHandle"));
			Map<String, String> applyFilter = new HashMap<>();
			// The apply-list filter is given only the first five characters of the type and still
			// matches both bills. A leading "x" matches none.
			applyFilter.put("entityName", type.substring(0, 5));
			assertEquals(2, wf.getApplyTasksByStartId(0, 10, String.valueOf(starter), applyFilter).size());
			applyFilter.put("entityName", "x");
			assertEquals(0, wf.getApplyTasksByStartId(0, 10, String.valueOf(starter), applyFilter).size());
		});
		// On bill two, `first` has `last` coordinate, `last` replies, and `first` then approves.
		Long n1 = taskOf(two, first);
		wf.taskCoordinate(n1, Arrays.asList(last), null, false, first);
		wf.taskCoordinateReply(n1, null, null, last);
		approve(two, first, "done");
		onBothPaths(() -> {
			Map<String, String> filter = new HashMap<>();
			DynamicObjectCollection done = wf.getHandledTasksByUserId(0, 10, String.valueOf(first), filter);
			assertEquals(String.valueOf(two), done.get(0).getString("businesskey"));
			assertEquals(1, done.size());
			// Only `first`'s approval of bill two counts as handled. `second` shared n1 but did
			// nothing, and `last`'s reply does not count in the list or either count.
			assertEquals(0, wf.getHandledTasksByUserId(0, 10, String.valueOf(second), filter, "").size());
			assertEquals(0, wf.getHandledTasksByUserId(0, 10, lid, filter).size() + wf.getTaskCountByType(lid, "handled") + wf.getTaskCounts(lid).get("handled"));
			filter.put("billno", billNo);
			// The bill-number filter names bill one, which `first` has not handled.
			assertEquals(0, wf.getHandledTasksByUserId(0, 10, String.valueOf(first), filter).size());
			assertEquals(1L, wf.getTaskCountByType(String.valueOf(first), "handled"));
		});
	}

	@Test
	void taskCentreAndAssistantListTheUsersWork() {
		setUp(null);
		long bill = submitted();
		String key = String.valueOf(bill);
		assertEquals(1, wf.getToHandleTasksMessage(first, 5).size());
		// A limit of 0 returns no messages even though one task is waiting.
		assertEquals(0, wf.getToHandleTasksMessage(first, 0).size());
		BusinessKeyQueryParams params = new BusinessKeyQueryParams();
		params.setEntityNumber(type);
		params.setUserIds(Arrays.asList(second, last));
		// `second` holds the n1 task, so querying by `second` and `last` finds exactly this bill.
		assertEquals(Collections.singletonList(key), wf.getBusinessKeyByEntityNumberUIds(params));
		assertEquals(1, wf.getTaskCounts(String.valueOf(starter)).get("applyed"));
		assertEquals(type, wf.getTaskEntityName(first, "toHandle").get(0).get("entityNumber"));
		assertEquals(1, wf.getApplyedProcessAssistant(starter, 0, 10, null, null).size());
		Map<String, Object> paramFilter = new HashMap<>();
		paramFilter.put("entityName", type);
		onBothPaths(() -> {
			assertEquals(1, wf.getApplyedProcessAssistantDatas(starter, 0, 10, "", "timecustom", paramFilter).size());
			assertEquals(1, wf.getApplyedProcessAssistantCollection(starter, 0, 10, null, null, paramFilter).size());
		});
	}

	@Test
	void operationLogsAndTaskPageData() {
		// Configures n1 with an approval page that allows editing "amount", a variable "level"
		// defaulting to "high", and one manual audit point.
		setUp("\"billSetting\":{\"formKey\":\"wf_approvalbill\",\"allowModifiedFields\":[{\"number\":\"amount\"}]},\"variables\":[{\"name\":\"level\",\"defaultValue\":\"high\"}],"
				+ "\"auditPointModel\":{\"auditPointWhenMatch\":true,\"auditPoints\":[{\"id\":\"ap\",\"type\":\"manualchecks\"}]}");
		long bill = submitted();
		String key = String.valueOf(bill);
		Long task = taskOf(bill, first);
		Long procInstId = wf.getProcessInstanceIdByBusinessKey(key);
		wf.taskCirculate(task, Arrays.asList(last), null);
		wf.taskReminders(procInstId, null);
		assertEquals(starter, wf.getOperationLogs(procInstId, "circulation").get(0).get("ownerId"));
		// The circulation and the reminder each add one operation log for the task.
		assertEquals(2, wf.getOperationLogByTaskId(task).size());
		assertEquals(2, wf.findOperationLogByProcInstId(procInstId, "id,type", "id").size());
		assertEquals("reminder", wf.findOperationLogByBusinessKey(key, null, "id").get(1).getString("type"));
		assertEquals("amount", wf.getAuditAllowModifiedFields(task, "pc").get(0).get("number"));
		assertEquals("edit", wf.getBillPageAttributeConfig(task, "pc").getStatus());
		assertEquals("high", wf.getPageVariables(task).get("level"));
		assertTrue(wf.getProcessSubjectByBusinessKey(key).toString().length() > 0);
		// n1 must show as "current" while the bill waits there.
		assertEquals("current", wf.getProcessWindowRecords(key).stream().filter(n -> "n1".equals(n.get("activityId"))).findFirst().get().get("state"));
		assertEquals(2, wf.getProcessWindowRecords(wf.getProcessDefinitionInfoByProcInstId(procInstId).getId(), null).size());
		assertEquals(1, wf.getActInstInfo(key, Arrays.asList("n1"), false).get("n1").size());
		// With the boolean set to true, n1 has no entry in the result; with false it has one.
		assertNull(wf.getActInstInfo(key, Arrays.asList("n1"), true).get("n1"));
		assertEquals(Arrays.asList(last), wf.getPreComputorRecord(procInstId).getNodes().get(1).get("participants"));
		assertEquals(2, ((List<?>) wf.getAddressAndPreCompute("submit", type, key).get(0).get("nodes")).size());
		assertEquals("unconfirmed", wf.getAuditPointResultsByTaskId(task).get(0).getCheckResult());
		assertTrue(wf.getArchiveRouteKeys("wf_hiprocinst", null).isEmpty());
		// Three route rows: two share route key r1 and match the task id and business key, while
		// the third has the value "x" and route r2. Querying with both conditions must yield only
		// r1.
		for (Object[] row : new Object[][] { { "taskid", task, "r1" }, { "businesskey", key, "r1" }, { "businesskey", "x", "r2" } }) {
			DB.execute("insert into t_bos_archiveroute (fid, fentity, fkey, fvalue, froutekey) values (?, 'wf_hiprocinst', ?, ?, ?)",
					new Object[] { ORM.create().genLongId("bos_archiveroute"), row[0], row[1], row[2] });
		}
		assertEquals(Arrays.asList("r1"), wf.getArchiveRouteKeys("wf_hiprocinst", Arrays.asList(new ArchiveRouteIndexCondition("taskid", task),
				new ArchiveRouteIndexCondition("businesskey", key))));
	}
}
