package kd.bos.workflow.service.impl;

import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.*;

import org.h2.api.Trigger;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.*;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.*;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFBizOperationException;

class EventConversionTest {

	static final List<Map<String, Object>> CALLS = Collections.synchronizedList(new ArrayList<>());
	static Set<Long> targets = new HashSet<>();

	public static class Sub {
		public void handle(Map<String, Object> params) {
			CALLS.add(params);
		}
	}

	public static class Targets {
		public Set<Long> getTargetBills(String entity, List<String> pks, String target) {
			return targets;
		}
	}

	/** Sets the status of a new bill with an amount over 100 to audited. */
	public static class AuditBig implements Trigger {
		public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
			if (newRow[3] != null && ((Number) newRow[3]).doubleValue() > 100) {
				newRow[2] = "C";
			}
		}
	}

	private static String event(String number, String type) {
		long id = System.nanoTime();
		DB.execute("insert into t_evt_event (fid, fnumber, ftype) values (?, ?, ?)", new Object[] { id, number, type });
		DB.execute("insert into t_evt_subscription (fid, fevent, feventnumber, fplugin, fmethod) values (?, ?, ?, ?, 'handle')",
				new Object[] { id, id, number, Sub.class.getName() });
		return number;
	}

	private static long calls(String eventNumber) {
		return CALLS.stream().filter(c -> eventNumber.equals(c.get("eventNumber"))).count();
	}

	@Test
	void customEventJobTakesTheFirstKeyAndRunsItsSubscriptions() {
		String number = event(unique("evt"), "custom");
		TriggerEventResult result = (TriggerEventResult) service().triggerEventSubscribe(number, "{\"businesskey\":\"k1,k2\"}");
		assertEquals("success", result.getType());
		Map<String, Object> job = DB.query("select * from t_evt_job where fparams like ?", new Object[] { "%" + number + "%" }).get(0);
		assertEquals("k1", job.get("fbusinesskey"));
		assertEquals("success", job.get("fstate"));
		assertEquals(1, calls(number));
	}

	@Test
	void entityEventsRunForEveryFormAndFailOnBadInput() {
		String type = billType();
		long billId = bill(type, 10, "A");
		String number = event(type + ".save", "entity");
		DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[] { billId }, EntityMetadataCache.getDataEntityType(type));
		String json = "{\"businesskey\":\"" + billId + "\",\"entityNumber\":\"" + type + "\"}";
		assertEquals("success", ((TriggerEventResult) service().triggerEventSubscribe(number, json)).getType());
		service().triggerEventSubscribeJobs(objs, "save", null);
		service().triggerEventSubscribeJobs(String.valueOf(billId), "save", type, null);
		service().triggerEventSubscribeJobs(number, String.valueOf(billId), type);
		service().triggerEventSubscribeJobs(number, objs);
		assertEquals(5, calls(number));
		assertEquals("fail", ((TriggerEventResult) service().triggerEventSubscribe(unique("none"), json)).getType());
		assertEquals("fail", ((TriggerEventResult) service().triggerEventSubscribe(number, "")).getType());
		assertEquals("fail", ((TriggerEventResult) service().triggerEventSubscribe(number, "{\"businesskey\":\"1\"}")).getType());
		assertEquals("fail", ((TriggerEventResult) service().triggerEventSubscribe(event(unique("evt"), "custom"), "")).getType());
	}

	@Test
	void rolledBackEventSendsNothing() {
		String type = billType();
		String number = event(type + ".save", "entity");
		DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[] { bill(type, 1, "A") }, EntityMetadataCache.getDataEntityType(type));
		TXHandle tx = TX.required();
		service().triggerEventSubscribeJobs(objs, "save", null);
		tx.markRollback();
		tx.close();
		assertEquals(0, calls(number));
		assertTrue(DB.query("select fid from t_evt_job where fentitynumber = ?", new Object[] { type }).isEmpty());
	}

	private static ProcessEngineConfigurationImpl cfg() {
		return (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	/** Converts the bills of the source type into the target type with a plain execution. */
	private static Object convert(IBillCalculator calculator, String source, String target, String relationType, String operation, long... billIds) {
		BillRelationshipModel relation = new BillRelationshipModel();
		relation.setRelationType(relationType);
		relation.setConversionMethod("automatch");
		relation.setTargetBillRage(target);
		relation.setPlugin("{\"value\":\"" + Targets.class.getName() + "\"}");
		AutoTask node = new AutoTask();
		node.setAfterOperation(operation);
		SequenceFlow flow = new SequenceFlow();
		flow.setBillRelationshipModel(relation);
		flow.setTargetFlowElement(node);
		return cfg().execute(c -> {
			ExecutionEntity execution = cfg().getExecutionEntityManager().create();
			execution.getDynamicObject().set("entitynumber", source);
			execution.getDynamicObject().set("businesskey", String.valueOf(billIds[0]));
			BillCalculatorCtx ctx = calculator.createBillContext(execution, flow, null);
			for (int i = 1; i < billIds.length; i++) {
				ctx.getSrcPkIds().add(String.valueOf(billIds[i]));
			}
			return calculator.convert(execution, ctx).getTargetBills().get(target);
		});
	}

	private static long count(String type, String status) {
		return DB.query("select fid from t_" + type + " where fbillstatus = ?", new Object[] { status }).size();
	}

	@Test
	void conversionPushesAndAuditsOnlyWhenTheTargetsCannotClose() {
		String source = billType(), target = billType();
		long billId = bill(source, 10, "B");
		assertEquals(1, ((Set<?>) convert(new BotpBillCalculator(), source, target, null, "audit", billId)).size());
		assertEquals(1, count(target, "C"));
		assertEquals(1, ((Set<?>) convert(new BotpBillCalculator(), source, target, null, "audit", billId)).size());
		DB.execute("update t_" + target + " set fbillstatus = 'B'", null);
		assertEquals(2, ((Set<?>) convert(new BotpBillCalculator(), source, target, null, "save", billId)).size());
		assertEquals(1, count(target, "A"));
	}

	@Test
	void partialSaveOfTheTargetsFailsTheConversionWithItsMessages() {
		String source = billType(), target = billType();
		DB.execute("create trigger " + target + "_t before insert on t_" + target + " for each row call '" + AuditBig.class.getName() + "'", null);
		WFBizOperationException e = assertThrows(WFBizOperationException.class,
				() -> convert(new BotpBillCalculator(), source, target, null, "save", bill(source, 10, "B"), bill(source, 500, "B")));
		assertTrue(e.getMessage().contains("save"), e.getMessage());
	}

	@Test
	void pluginRelationTakesThePluginsTargetsAndFailsWithoutAny() {
		String source = billType(), target = billType();
		targets = new HashSet<>(Collections.singleton(bill(target, 1, "C")));
		assertEquals(targets, convert(new PluginBillCalculator(), source, target, "findByPlugin", null, bill(source, 1, "B")));
		targets = new HashSet<>();
		assertThrows(RuntimeException.class, () -> convert(new PluginBillCalculator(), source, target, "findByPlugin", null, bill(source, 1, "B")));
	}

	/** A process whose bill node converts the bill into the target type after the audit of a1. */
	private static Long runToBillNode(String source, String target, String operation, long billId) {
		long approver = user(unique("u"), false);
		publish(source, "submit", graph(start(), audit("a1", null, null, approver), end(),
				"{\"type\":\"AutoTask\",\"id\":\"conv\",\"name\":\"conv\",\"afterOperation\":\"" + operation + "\"}",
				flow("start", "a1", null), flow("conv", "end", null), "{\"type\":\"SequenceFlow\",\"id\":\"f\",\"sourceRef\":\"a1\",\"targetRef\":\"conv\","
						+ "\"billRelationshipModel\":{\"conversionMethod\":\"automatch\",\"targetBillRage\":\"" + target + "\"}}"));
		Long procInstId = submit(source, billId);
		cfg().execute(c -> {
			// the step ProcessAgenda.enter takes for a bill node
			ExecutionEntity execution = c.getExecutionEntityManager().findById(procInstId);
			execution.getDynamicObject().set("activityid", "conv");
			c.getExecutionEntityManager().update(execution);
			BizFlowUtil.enterBillNode(execution, (AutoTask) ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), null).getFlowElement("conv"));
			return null;
		});
		return procInstId;
	}

	private static String state(Long procInstId) {
		return (String) DB.query("select fstate from t_wf_hiprocinst where fid = ?", new Object[] { procInstId }).get(0).get("fstate");
	}

	@Test
	void billNodeLeavesOnceItsTargetsAreAudited() {
		String source = billType(), target = billType();
		user(unique("s"), true);
		assertEquals("completed", state(runToBillNode(source, target, "audit", bill(source, 1, "A"))));
		long billId = bill(source, 1, "A");
		Long procInstId = runToBillNode(source, target, "save", billId);
		assertEquals("running", state(procInstId));
		long mounted = bill(target, 1, "C");
		service().tryMountTargetBySrcBill(Collections.singletonMap(String.valueOf(billId),
				Collections.singletonList(new BusinessObject(target, String.valueOf(mounted)))));
		assertEquals("running", state(procInstId));
		DB.execute("update t_" + target + " set fbillstatus = 'C'", null);
		service().tryCloseBizFlow(Collections.singletonList(String.valueOf(billId)));
		assertEquals("completed", state(procInstId));
	}
}
