/*
 * Integration tests that publish process definitions on fresh bill types through the shared static
 * helpers, trigger them in several ways, and check the tasks, jobs and instance states left in the
 * workflow tables. Most tests call setUp first. It fills the approver, other and type fields and
 * returns the published definition id. The one helper reads single stored values straight from the
 * database so assertions can inspect rows directly. Trigger calls whose outcome depends on how the
 * transaction ends run inside a TX.required handle that is closed in finally.
 */
package kd.bos.workflow.engine;

import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;

/**
 * Triggering processes on bills, building their tasks, and the queries and administration of
 * running instances.
 */
class RunTest {

	/**
	 * These are the gate expressions on the two flows leaving start. They split at 1000, so an
	 * amount of exactly 1000 takes small and 1001 takes large.
	 */
	private static final String CHEAP = "${amount <= 1000}";
	private static final String DEAR = "${amount > 1000}";

	/**
	 * Set by setUp and read by the tests and by load. A test that uses these fields, or load, must
	 * call setUp first.
	 */
	private long approver;
	private long other;
	private String type;

	/** A bill type whose "submit" process routes by amount: to "small" for approver, "large" for other. */
	private Long setUp() {
		approver = user(unique("approver"), false);
		other = user(unique("other"), false);
		// The starter is created with the flag true and its id is not kept. Tests that skip setUp
		// create one the same way before submitting.
		user(unique("starter"), true);
		type = billType();
		// Only the two flows leaving start carry a condition; the flows into end pass null. The
		// returned value is used by tests as the published definition's id.
		return publish(type, "submit", graph(start(), audit("small", null, null, approver), audit("large", null, null, other),
				end(), flow("start", "small", CHEAP), flow("start", "large", DEAR), flow("small", "end", null), flow("large", "end", null)));
	}

	/**
	 * Returns the first column of the first row, or null when no row matches. With several columns
	 * the choice would follow the map's iteration order, so every caller selects exactly one
	 * column.
	 */
	private static Object one(String sql, Object... params) {
		List<Map<String, Object>> rows = DB.query(sql, params);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	@Test
	void aConditionRoutesTheBillToOneTaskOrTheOther() {
		setUp();
		// Amount 100 satisfies CHEAP only and 5000 satisfies DEAR only, so each bill should get
		// exactly one task, held by a different user.
		long cheap = bill(type, 100, "B");
		long dear = bill(type, 5000, "B");
		assertNotNull(submit(type, cheap));
		assertNotNull(submit(type, dear));
		assertNotNull(taskOf(cheap, approver));
		assertNull(taskOf(cheap, other));
		assertNotNull(taskOf(dear, other));
		assertEquals("large", one("select ftaskdefinitionkey from t_wf_task where fid = ?", taskOf(dear, other)));
		// The bill's own number is read from its table, named t_ plus the type, so it can be
		// compared with the copy stored on the task and found inside the task subject.
		Object billNo = one("select fbillno from t_" + type + " where fid = ?", dear);
		assertEquals(billNo, one("select fbillno from t_wf_task where fid = ?", taskOf(dear, other)));
		assertTrue(String.valueOf(one("select fsubject from t_wf_task where fid = ?", taskOf(dear, other))).contains(String.valueOf(billNo)));
	}

	@Test
	void withNoEnabledDefinitionNothingIsTriggered() {
		// No setUp here, so this bill type never gets a published definition.
		user(unique("starter"), true);
		String plain = billType();
		long bill = bill(plain, 10, "B");
		assertNull(submit(plain, bill));
		// count(*) is read through Number because the driver's concrete numeric type is not fixed.
		// Zero means no job row carries the bill id as its business key.
		assertEquals(0L, ((Number) one("select count(*) from t_wf_job where fbusinesskey = ?", String.valueOf(bill))).longValue());
	}

	@Test
	void triggeringByObjectsProcessNumberAndEventStartsProcesses() {
		Long procDefId = setUp();
		String key = (String) one("select fkey from t_wf_processdefinition where fid = ?", procDefId);
		long byObjects = bill(type, 1, "B");
		long byNumber = bill(type, 1, "B");
		long byNumberObjects = bill(type, 1, "B");
		// The three overloads take a loaded bill with an operation, a loaded bill with the process
		// key, and a bill id with the key and type. inProcess is only checked after the handle is
		// closed.
		TXHandle tx = TX.required();
		try {
			service().tryTriggerProcess(new DynamicObject[] { load(byObjects) }, "submit", new HashMap<>());
			service().tryTriggerProcessByProcNumber(new DynamicObject[] { load(byNumberObjects) }, key, new HashMap<>());
			service().tryTriggerProcessByProcNumber(String.valueOf(byNumber), key, type, new HashMap<>());
		} finally {
			tx.close();
		}
		assertTrue(service().inProcess(String.valueOf(byObjects)));
		assertTrue(service().inProcess(String.valueOf(byNumber)));
		assertTrue(service().inProcess(String.valueOf(byNumberObjects)));
		// The byNumber bill is already running, so a second trigger by the same key must fail with
		// a message containing "already in process".
		KDBizException again = assertThrows(KDBizException.class,
				() -> service().tryTriggerProcessByProcNumber(String.valueOf(byNumber), key, type, new HashMap<>()));
		assertTrue(again.getMessage().contains("already in process"));

		String event = unique("evt");
		// A second definition on the same bill type, bound to a fresh event name. Its only node a
		// goes to approver, so triggering by that event must produce approver's task.
		publish(type, event, graph(start(), audit("a", null, null, approver), end(), flow("start", "a", null), flow("a", "end", null)));
		long byEvent = bill(type, 1, "A");
		service().tryTriggerProcessByEvent(type, new String[] { String.valueOf(byEvent) }, event, new HashMap<>());
		assertNotNull(taskOf(byEvent, approver));
	}

	@Test
	void aRolledBackTriggerSendsNoJob() {
		setUp();
		long bill = bill(type, 1, "B");
		TXHandle tx = TX.required();
		try {
			service().tryTriggerProcess(String.valueOf(bill), "submit", type, new HashMap<>());
			// Marking rollback before close is expected to undo the trigger. The bill then counts
			// as not in process and no job row carries its id.
			tx.markRollback();
		} finally {
			tx.close();
		}
		assertFalse(service().inProcess(String.valueOf(bill)));
		assertEquals(0L, ((Number) one("select count(*) from t_wf_job where fbusinesskey = ?", String.valueOf(bill))).longValue());
	}

	/**
	 * Inserts a delegate-setting row that hands assignor's tasks to a new trustee. The row is
	 * valid from one day before now to one day after (86400000 ms on each side), so it is in force
	 * at submit time. The tests write a person-wide setting as procDefId 0 with a node of a single
	 * space, and a node setting as a real definition id with a node key.
	 */
	private static long delegate(long assignor, long procDefId, String node) {
		long trustee = user(unique("trustee"), false);
		long now = System.currentTimeMillis();
		DB.execute("insert into t_wf_delegatesetting (fid, fassignorid, ftrusteeid, fstartdate, fenddate, fprocessdefinitionid, fdelegatenodeid) values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { ORM.create().genLongId("wf_delegatesetting"), assignor, trustee, new Timestamp(now - 86400000L), new Timestamp(now + 86400000L), procDefId, node });
		return trustee;
	}

	@Test
	void aDelegateSettingGivesTheTaskToTheTrustee() {
		Long procDefId = setUp();
		// This is a person-wide setting for approver. The bill with amount 1 routes to small, so
		// its task should reach the trustee instead of approver.
		long trustee = delegate(approver, 0, " ");
		long bill = bill(type, 1, "B");
		submit(type, bill);
		assertNotNull(taskOf(bill, trustee));
		// The node's setting wins over the person-wide one.
		long nodeTrustee = delegate(other, procDefId, "large");
		long personTrustee = delegate(other, 0, " ");
		// Amount 5000 routes to large, whose assignee other now has both a node-bound and a
		// person-wide setting.
		long dear = bill(type, 5000, "B");
		submit(type, dear);
		assertNotNull(taskOf(dear, nodeTrustee));
		assertNull(taskOf(dear, personTrustee));
	}

	@Test
	void aFreeFlowAndAStartByKeyAndVersionRunTheirNodes() {
		Long procDefId = setUp();
		// A free flow built in code with a single node free1 for other. Starting it on a bill
		// should yield a task whose definition key is free1 rather than a node of the published
		// graph.
		WFFlowNode node = new WFFlowNode();
		node.setId("free1");
		node.setName("free1");
		node.setParticipants(Arrays.asList(other));
		WFProcess process = new WFProcess();
		process.setNumber(unique("free"));
		process.setElements(Arrays.<WFFlowElement>asList(node));
		long free = bill(type, 1, "B");
		service().createProcessAndStart(String.valueOf(free), "submit", type, new HashMap<>(), process);
		assertEquals("free1", one("select ftaskdefinitionkey from t_wf_task where fid = ?", taskOf(free, other)));

		long byKey = bill(type, 1, "B");
		// Key and version are read from the stored definition. _initiator_ names other as the
		// starter, while amount 1 still routes the task to approver. The instance's startuserid
		// and the task's fstarterid must both be other.
		service().startProcessInstanceByKeyAndVersion(String.valueOf(byKey),
				(String) one("select fkey from t_wf_processdefinition where fid = ?", procDefId),
				(String) one("select fversion from t_wf_processdefinition where fid = ?", procDefId), new HashMap<>(Map.of("_initiator_", other)));
		assertEquals(other, service().getProcessInstancePropertiesByBusinesskey(String.valueOf(byKey)).get("startuserid"));
		assertEquals(other, one("select fstarterid from t_wf_task where fid = ?", taskOf(byKey, approver)));
	}

	@Test
	void queriesReadTheRunningInstance() {
		Long procDefId = setUp();
		long bill = bill(type, 1, "B");
		String key = String.valueOf(bill);
		// Amount 1 routes to small, so the business status below must name the approver's user
		// number as participant.
		Long procInstId = submit(type, bill);
		assertEquals(procInstId, service().getProcessInstanceIdByBusinessKeyAndEntityNumber(key, type));
		assertEquals("running", service().getProcessInstancePropertiesByBusinesskey(key).get("state"));
		assertEquals(procDefId, service().getProcessDefinitionInfoByProcInstId(procInstId).getId());
		assertTrue(service().getBizProcessStatus(new String[] { key }).get(key).get(0).getParticipantName()
				.contains(String.valueOf(one("select fnumber from t_bos_user where fid = ?", approver))));
		// A variable set on the running instance is read back by name.
		service().setProcessInstanceVariable(procInstId, "level", "high");
		assertEquals("high", service().getVariablesByProcInstId(procInstId, new String[] { "level" }).get("level"));
		// The condition is evaluated against the bill's own fields; amount 1 satisfies less than
		// 2.
		assertTrue(service().hasTrueCondition("${amount < 2}", new BusinessModelVariableScope(load(bill))));
		ExtendedDataEntity inProcess = new ExtendedDataEntity(load(bill));
		// This bill is never submitted, so only the submitted bill's entity should come back from
		// the filter.
		ExtendedDataEntity free = new ExtendedDataEntity(load(bill(type, 1, "A")));
		assertArrayEquals(new ExtendedDataEntity[] { inProcess }, service().getInProcessDataEntity(new ExtendedDataEntity[] { inProcess, free }));
	}

	@Test
	void administrationSuspendsJumpsAndEndsInstances() {
		setUp();
		long bill = bill(type, 1, "B");
		Long procInstId = submit(type, bill);
		service().suspendProcessInstanceByProcessInstanceId(procInstId);
		// Kept as an Executable so the same completion attempt can be retried once the instance is
		// suspended again by user.
		Executable complete = () -> service().completeTask(taskOf(bill, approver), approver, "Consent", "ok");
		assertEquals(EngineAPIExceptionEnum.PROCINST_SUSPENDED.getDesc(), assertThrows(KDBizException.class, complete).getMessage());
		// Suspending an instance that is already suspended fails with the PROCINST_SUSPENDED error
		// code.
		KDException twice = assertThrows(KDException.class, () -> service().suspendProcessInstanceByProcessInstanceId(procInstId));
		assertEquals(EngineAPIExceptionEnum.PROCINST_SUSPENDED.getCode(), twice.getErrorCode().getCode());
		service().revokeSuspendProcessInstancesByIds(procInstId);
		// The first node argument is the target and the second the current node. After the jump,
		// approver's small task is gone and other holds a large task. The next call reverses the
		// jump and records "back" as the opinion of a jump log entry.
		service().jumpToNode(procInstId, "large", "small");
		assertNull(taskOf(bill, approver));
		assertNotNull(taskOf(bill, other));
		service().jumpToNodeWithReason(procInstId, "small", "large", new LocaleString("back"));
		assertNotNull(taskOf(bill, approver));
		assertEquals("back", service().getOperationLogs(procInstId, "jump").get(0).get("opinion").toString());
		long two = bill(type, 1, "B");
		submit(type, two);
		// Suspending by user catches every instance where approver holds a task. That covers the
		// first bill, now back at small, and the new bill two.
		service().suspendProcessInstanceByUserId(approver, new LocaleString("away"));
		assertEquals(EngineAPIExceptionEnum.PROCINST_SUSPENDED.getDesc(), assertThrows(KDBizException.class, complete).getMessage());
		assertThrows(KDBizException.class, () -> service().completeTask(taskOf(two, approver), approver, "Consent", "ok"));
		assertEquals("suspended", service().getProcessInstancePropertiesByBusinesskey(String.valueOf(bill)).get("state"));
		service().activateProcessInstanceByUserId(approver);
		assertEquals("running", service().getProcessInstancePropertiesByBusinesskey(String.valueOf(bill)).get("state"));
		service().abortProcessInstance(procInstId);
		assertFalse(service().inProcess(String.valueOf(bill)));
		// Aborting an instance that has already ended fails with the PROCINST_ENDED code.
		KDException ended = assertThrows(KDException.class, () -> service().abortProcessInstance(procInstId));
		assertEquals(EngineAPIExceptionEnum.PROCINST_ENDED.getCode(), ended.getErrorCode().getCode());

		long second = bill(type, 1, "B");
		Long secondId = submit(type, second);
		// Abandoning works both by instance id and, for the root instance, by business key;
		// neither bill may still be in process afterwards.
		service().abandonProInstance(secondId);
		long third = bill(type, 1, "B");
		submit(type, third);
		service().abandonRootProcessInstance(String.valueOf(third));
		assertFalse(service().inProcess(String.valueOf(second)) || service().inProcess(String.valueOf(third)));
	}

	/**
	 * Loads the bill with all fields from the bill type set by setUp. get(0) throws when no row
	 * matches, so callers pass ids returned by bill.
	 */
	private DynamicObject load(long bill) {
		return ORM.create().query(type, "*", new QFilter[] { new QFilter("id", "=", bill) }).get(0);
	}
}
