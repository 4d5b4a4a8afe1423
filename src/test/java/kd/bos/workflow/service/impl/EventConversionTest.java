/*
 * Tests event subscriptions, bill conversion, bill-node closing, flowchart and allow-person forms,
 * and roles, rules and process creation through the workflow service. The `event` helper registers
 * a subscription whose handler is `Sub.handle`, which appends the event number to the shared
 * `CALLS` list. Tests then count their own unique number in that list. `Sub.getTargetBills`
 * returns the static `targets` set, so the plugin conversion tests choose their results by
 * assigning it before they call `convert`. `convert` builds a relationship flow and a parent bill
 * execution with one child per source bill, then counts the target bills that the calculator
 * returns.
 */
package kd.bos.workflow.service.impl;

import static java.util.Collections.*;
import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.*;

import org.h2.api.Trigger;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.pojo.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.*;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.*;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.bpmn.model.*;
import kd.bos.workflow.engine.*;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.*;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.process.ProcessInstData;
import kd.bos.workflow.exception.WFBizOperationException;

class EventConversionTest {

	/**
	 * Shared by every test and never cleared, so each test counts only entries for its own unique
	 * event number. The list is synchronized so that adds from handlers on any thread do not race.
	 */
	static final List<Object> CALLS = synchronizedList(new ArrayList<>());
	/**
	 * The set that `Sub.getTargetBills` hands back. It is static because the plugin is reached by
	 * class name, and tests assign it right before a plugin conversion.
	 */
	static Set<Long> targets;

	public static class Sub {
		public void handle(Map<String, Object> params) {
			// Records the event number as a string. A params map without "eventNumber" would fail
			// here on `toString`.
			CALLS.add(params.get("eventNumber").toString());
		}

		/**
		 * Ignores its three arguments and returns whatever `targets` holds at call time, including
		 * an empty set.
		 */
		public Set<Long> getTargetBills(String srcEntityNumber, List<String> srcPks, String targetEntityNumber) {
			return targets;
		}
	}

	/** Audits a new bill over 100. */
	public static class AuditBig implements Trigger {
		/**
		 * Zero-based indexes, so the third column is overwritten with "C" when the fourth exceeds
		 * 100. An amount of 500 is inserted as "C", while an amount of 10 keeps the status it came
		 * with.
		 */
		public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
			newRow[2] = ((Number) newRow[3]).intValue() > 100 ? "C" : newRow[2];
		}
	}

	/**
	 * Uses one `nanoTime` value as the id of both the event row and the subscription row, and
	 * links them by that id and by number. The number is returned unchanged so a call can feed it
	 * straight to `trigger`.
	 */
	private static String event(String number, String type) {
		long id = System.nanoTime();
		DB.execute("insert into t_evt_event (fid, fnumber, ftype) values (?, ?, ?)", new Object[] { id, number, type });
		DB.execute("insert into t_evt_subscription (fid, fevent, feventnumber, fplugin, fmethod) values (?, ?, ?, ?, 'handle')",
				new Object[] { id, id, number, Sub.class.getName() });
		return number;
	}

	private static String trigger(String number, String json) {
		// Returns only the result type, which the tests compare with "success" or "fail".
		return ((TriggerEventResult) service().triggerEventSubscribe(number, json)).getType();
	}

	private static DynamicObject[] load(String type, long id) {
		return BusinessDataServiceHelper.load(new Object[] { id }, EntityMetadataCache.getDataEntityType(type));
	}

	@Test
	void customEventJobTakesFirstKey() {
		String number = event(unique("evt"), "custom");
		assertEquals("success", trigger(number, "{\"businesskey\":\"k1,k2\"}"));
		// The job is found by the event number embedded in its `fparams`. Only the first of the
		// comma-separated keys, "k1", is expected in `fbusinesskey`.
		var job = DB.query("select * from t_evt_job where fparams like ?", new Object[] { "%" + number + "%" }).get(0);
		assertEquals("k1", job.get("fbusinesskey"));
		assertEquals("success", job.get("fstate"));
		assertEquals(1, frequency(CALLS, number));
	}

	@Test
	void entityEventsAndBadInput() {
		String type = billType();
		long id = bill(type, 10, "A");
		String number = event(type + ".save", "entity"), key = "" + id;
		assertEquals("success", trigger(number, "{\"businesskey\":\"" + id + "\",\"entityNumber\":\"" + type + "\"}"));
		// Five deliveries in all: the trigger above plus the four `triggerEventSubscribeJobs`
		// overloads that follow. They pass a loaded bill, a key with a variables map, a number
		// with key and type, and a number with loaded bills.
		service().triggerEventSubscribeJobs(load(type, id), "save", null);
		service().triggerEventSubscribeJobs(key, "save", type, singletonMap("level", "high"));
		// The `level=high` map passed just above must end up in the stored job variables.
		assertFalse(DB.query("select fid from t_evt_job where fentitynumber = ? and fvariables like '%high%'", new Object[] { type }).isEmpty());
		service().triggerEventSubscribeJobs(number, key, type);
		service().triggerEventSubscribeJobs(number, load(type, id));
		assertEquals(5, frequency(CALLS, number));
		// Failure cases: an event number with no subscription, empty JSON, an entity event whose
		// JSON lacks `entityNumber`, and a custom event with empty JSON.
		assertEquals("fail", trigger(unique("none"), "{}"));
		assertEquals("fail", trigger(number, ""));
		assertEquals("fail", trigger(number, "{\"businesskey\":\"1\"}"));
		assertEquals("fail", trigger(event(unique("evt"), "custom"), ""));
	}

	@Test
	void rolledBackEventSendsNothing() {
		String type = billType(), number = event(type + ".save", "entity");
		// The event is raised inside a required transaction that is then rolled back. Both the
		// handler count and the job table must stay empty, so job creation follows the transaction
		// outcome.
		TXHandle tx = TX.required();
		service().triggerEventSubscribeJobs(load(type, bill(type, 1, "A")), "save", null);
		tx.markRollback();
		tx.close();
		assertEquals(0, frequency(CALLS, number));
		assertTrue(DB.query("select fid from t_evt_job where fentitynumber = ?", new Object[] { type }).isEmpty());
	}

	private static ProcessEngineConfigurationImpl cfg() {
		return (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	/** How many targets the conversion of the first bill's execution gives; several bills are siblings under one bill execution. */
	private static Object convert(boolean plugin, String source, String target, String operation, long... ids) {
		// The plugin path sets the relation type "findByPlugin", and the plugin JSON names `Sub`,
		// so its `getTargetBills` supplies the targets. The non-plugin path leaves the relation
		// type null.
		IBillCalculator calculator = plugin ? new PluginBillCalculator() : new BotpBillCalculator();
		BillRelationshipModel relation = new BillRelationshipModel();
		relation.setRelationType(plugin ? "findByPlugin" : null);
		relation.setConversionMethod("automatch");
		relation.setTargetBillRage(target);
		relation.setPlugin("{\"value\":\"" + Sub.class.getName() + "\"}");
		AutoTask node = new AutoTask();
		node.setAfterOperation(operation);
		SequenceFlow flow = new SequenceFlow();
		flow.setBillRelationshipModel(relation);
		flow.setTargetFlowElement(node);
		// Runs inside an engine command so the execution entity manager is available. Every source
		// execution is inserted as a child of one parent flagged `isbillexecution`, with that
		// parent as both parent and process instance.
		return cfg().execute(c -> {
			var em = c.getExecutionEntityManager();
			var parent = em.create();
			parent.getDynamicObject().set("isbillexecution", true);
			em.insert(parent);
			var execs = new ArrayList<kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity>();
			for (long id : ids) {
				var ex = em.create();
				ex.getDynamicObject().set("entitynumber", source);
				ex.getDynamicObject().set("businesskey", String.valueOf(id));
				ex.getDynamicObject().set("parentid", parent.getId());
				ex.getDynamicObject().set("processinstanceid", parent.getId());
				em.insert(ex);
				execs.add(ex);
			}
			var ex = execs.get(0);
			var ctx = calculator.createBillContext(ex, flow, null);
			// Starts at index 1 because the context is built from the first execution. The
			// remaining bills are appended as extra source keys on that same context.
			for (int i = 1; i < ids.length; i++) {
				ctx.getSrcPkIds().add(String.valueOf(ids[i]));
			}
			// Counts only the target list stored under the requested target entity number.
			return calculator.convert(ex, ctx).getTargetBills().get(target).size();
		});
	}

	@Test
	void pushOnlyWhenTargetsCannotClose() {
		String source = billType(), target = billType();
		long id = bill(source, 10, "B");
		// Two audit-operation conversions of one bill each report a single target, so the second
		// run does not add another.
		assertEquals(1, convert(false, source, target, "audit", id));
		assertEquals(1, convert(false, source, target, "audit", id));
		// Once every target of this type is set to status B, a save-operation conversion reports
		// 2. Exactly one new target row with status "A" appears.
		DB.execute("update t_" + target + " set fbillstatus = 'B'", null);
		assertEquals(2, convert(false, source, target, "save", id));
		assertEquals(1, DB.query("select fid from t_" + target + " where fbillstatus = 'A'", null).size());
		// A sibling bill whose target is not audited keeps the node open, so both bills are pushed.
		long closed = bill(source, 10, "B"), open = bill(source, 10, "B");
		// Gives `closed` an audit-operation target and `open` a save-operation target before both
		// are converted together.
		convert(false, source, target, "audit", closed);
		convert(false, source, target, "save", open);
		assertEquals(4, convert(false, source, target, "save", closed, open));
	}

	@Test
	void partialSaveOrNoPluginTargetFails() throws Exception {
		String source = billType(), target = billType();
		// An H2 trigger on the target table turns new rows with amounts over 100 into status "C".
		// Converting bills of 10 and 500 with a save operation must then fail with a message that
		// mentions "save".
		DB.execute("create trigger " + target + "_t before insert on t_" + target + " for each row call '" + AuditBig.class.getName() + "'", null);
		Exception e = assertThrows(WFBizOperationException.class,
				() -> convert(false, source, target, "save", bill(source, 10, "B"), bill(source, 500, "B")));
		assertTrue(e.getMessage().contains("save"), e.getMessage());
		// The plugin returns one existing target, so the conversion reports 1. With an empty
		// `targets` set the same conversion throws.
		targets = singleton(bill(target, 1, "C"));
		assertEquals(1, convert(true, source, target, null, bill(source, 1, "B")));
		targets = emptySet();
		assertThrows(RuntimeException.class, () -> convert(true, source, target, null, bill(source, 1, "B")));
		// Reflective invocation must return the very set instance the plugin method returned.
		assertSame(targets, service().invokeBillRelationMethod(Sub.class.getName(), "getTargetBills", "a", emptyList(), "b"));
		assertThrows(KDBizException.class, () -> service().invokeParseExpression(Sub.class.getName(), "handle", new HashMap<>()));
	}

	/** Runs a bill to node c after a1; c runs the operation on its targets. */
	private static String[] runToBillNode(String source, String target, String operation) {
		long id = bill(source, 1, "A");
		long approver = user(unique("u"), true);
		// The graph runs start, then audit node a1 for a new approver, then flow "f" to AutoTask
		// "c" with the given after-operation, then end. Flow "f" carries the bill relationship to
		// the target type.
		publish(source, "submit", graph(start(), audit("a1", null, null, approver), end(),
				"{\"type\":\"AutoTask\",\"id\":\"c\",\"afterOperation\":\"" + operation + "\"}", flow("start", "a1", null), flow("c", "end", null),
				"{\"type\":\"SequenceFlow\",\"id\":\"f\",\"sourceRef\":\"a1\",\"targetRef\":\"c\",\"billRelationshipModel\":{\"targetBillRage\":\"" + target + "\"}}"));
		Long pi = submit(source, id);
		service().completeTask(taskOf(id, approver), approver, "Consent", "ok");
		// Index 0 is the source bill id and index 1 the process instance id, both as strings, as
		// `state` and `tryCloseBizFlow` expect.
		return new String[] { String.valueOf(id), String.valueOf(pi) };
	}

	private static Object state(String[] run) {
		return DB.query("select fstate from t_wf_hiprocinst where fid = ?", new Object[] { run[1] }).get(0).get("fstate");
	}

	@Test
	void billNodeLeavesWhenTargetsAudited() {
		String source = billType(), target = billType();
		assertEquals("completed", state(runToBillNode(source, target, "audit")));
		String[] run = runToBillNode(source, target, "save");
		// Mounts a new target bill with status "A" on the source bill.
		service().tryMountTargetBySrcBill(singletonMap(run[0], singletonList(new BusinessObject(target, String.valueOf(bill(target, 1, "A"))))));
		// Audits only targets whose bill number does not start with "NO-". With an unaudited
		// target left, closing keeps the instance running until every target is "C".
		DB.execute("update t_" + target + " set fbillstatus = 'C' where fbillno not like 'NO-%'", null);
		service().tryCloseBizFlow(singletonList(run[0]));
		assertEquals("running", state(run));
		DB.execute("update t_" + target + " set fbillstatus = 'C'", null);
		service().tryCloseBizFlow(singletonList(run[0]));
		assertEquals("completed", state(run));
	}

	private static Long simple(String type, long approver) {
		// Runs start, then a1 for the given approver, then a2 whose participant is the process
		// starter, then end. Returns the value `publish` gives, which the tests use as the process
		// definition id.
		return publish(type, "submit", graph(start(), audit("a1", null, null, approver), end(), flow("start", "a1", null), flow("a1", "a2", null),
				"{\"type\":\"AuditTask\",\"id\":\"a2\",\"participant\":{\"participant\":[{\"type\":\"starter\"}]}}", flow("a2", "end", null)));
	}

	private static Object shown(String page, String param) {
		// Reads a custom parameter of the form that the current session showed under the given
		// page id.
		return SessionManager.getCurrent().getShownForm(page).getCustomParam(param);
	}

	@Test
	void formsOpenWithParameters() {
		String type = billType();
		long approver = user(unique("u"), true), id = bill(type, 1, "A");
		Long pd = simple(type, approver);
		Long pi = submit(type, id);
		var style = new OpenStyle();
		var s = service();
		s.viewFlowchart("p1", id);
		s.viewFlowchart("p2", id, style);
		s.viewFlowchart("p3", style, id, null);
		s.viewFlowchartWithEntityNumber("p4", type, id);
		s.viewFlowchartWithEntityNumber("p5", type, id, style);
		s.viewFlowchartWithEntityNumber("p6", type, id, style, pd);
		// Each of the six `viewFlowchart` overloads must put the submitted instance id into
		// `procInstId` on its page.
		for (int i = 1; i < 7; i++) {
			assertEquals(pi, shown("p" + i, "procInstId"));
		}
		assertSame(style, SessionManager.getCurrent().getShownForm("p5").getOpenStyle());
		// A bill id of -1 has no process, and the call must throw rather than show a page.
		assertThrows(RuntimeException.class, () -> s.viewFlowchart("p7", -1L));
		s.showBillRelationGraph("p8", singletonList(new BillCard()), type, "7");
		assertEquals("7", shown("p8", "selectBillId"));
		var bill = load(type, id)[0];
		var vars = new HashMap<String, String>();
		vars.put("procdefid", String.valueOf(pd));
		vars.put("nextNodeId", "a1");
		// With a definition id and next node a1, the mobile form lists the approver, while the
		// "pc" variant opens the list form named here.
		assertEquals(singletonList(approver), s.getAllowPersonParameter(vars, bill, null, "mob").getCustomParam("allowpersons"));
		assertEquals("wf_tasknodehandlerlistf7", s.getAllowPersonParameter(vars, bill, null, "pc").getFormId());
		assertEquals("a1", s.getAllowPersonListShowParameter(pd, pi, bill, null).getCustomParam("taskdefinitionkey"));
		vars.put("procinstid", String.valueOf(pi));
		// Once `procinstid` is given, node a2 resolves to the approver. Node "end" yields no form
		// at all, hence null.
		vars.put("nextNodeId", "a2");
		assertEquals(singletonList(approver), s.getMobAllowPersonList(vars, bill, null).getCustomParam("allowpersons"));
		vars.put("nextNodeId", "end");
		assertNull(s.getMobAllowPersonList(vars, bill, null));
	}

	@Test
	void rolesRulesSensitiveInfoRepair() {
		String type = billType();
		long userId = user(unique("u"), true), id = bill(type, 1, "A");
		var s = service();
		var role = new WorkflowRole();
		role.setNumber(unique("role"));
		role.setUserIds(singletonList(userId));
		assertTrue(s.updateWorkflowRole(singletonList(role)).isSuccess());
		assertTrue(s.isUserBelongToRole(userId, role.getNumber()));
		assertFalse(s.isUserBelongToRole(userId + 1, role.getNumber()));
		// A role built with no number or users must be rejected.
		assertFalse(s.updateWorkflowRole(singletonList(new WorkflowRole())).isSuccess());
		Long pd = simple(type, userId);
		submit(type, id);
		assertNotNull(new WorkflowServiceImpl().getSensitiveFieldInfo(type, load(type, id), "save", null, "c", false).get(String.valueOf(id)));
		long other = user(unique("u"), false);
		// Two rules for the same user: id `id` has null operation metas, and id `-id` transfers
		// matching tasks to `other`.
		DB.execute("insert into t_wf_taskcenterrule (fid, fuserid, foperationmetas) values (?, ?, null), (?, ?, ?)", new Object[] { id, userId, -id, userId,
				"[{\"operationkey\":\"Transfer\",\"operateparams\":{\"Transfer\":[{\"value\":\"" + other + "\"}]}}]" });
		s.applyRuleToExistTask(userId, id, null);
		s.addExistTaskToFold(userId, id, false);
		s.applyRuleToExistTask(userId, -id, null);
		// Applying both rules plus the fold call must leave three rule–task relation rows, and the
		// transfer rule must have given `other` a task.
		assertEquals(3, DB.query("select fid from t_wf_ruletaskrelation where fuserid = ? and fruleid in (?, ?)", new Object[] { userId, id, -id }).size());
		assertNotNull(taskOf(id, other));
		var data = new ProcessInstData();
		data.setProcessDefinitionId(pd);
		data.setEntityNumber(type);
		data.setBusinessKey(String.valueOf(bill(type, 1, "A")));
		s.makeProcessInst(data);
		assertNotNull(s.getProcessInstanceIdByBusinessKey(data.getBusinessKey()));
		// A second `makeProcessInst` for the same business key must fail.
		assertThrows(RuntimeException.class, () -> s.makeProcessInst(data));
		assertNotNull(s.getMessageServiceConfigs());
		assertNotNull(s.getService(RuntimeService.class));
		assertNotNull(s.getJobManager(EvtJobManager.class));
	}
}
