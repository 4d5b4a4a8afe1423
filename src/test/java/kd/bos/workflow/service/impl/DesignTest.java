/*
 * Tests the design-time side of WorkflowServiceImpl: saving and publishing models, definition
 * versions and enable state, validation results, schemes, structure queries, node templates, model
 * deployment, multi-language resources and bill summary metadata. Each test builds its own bill
 * type and model through the shared helpers. simple supplies a start, a1, end graph whose a1 is
 * assigned to a newly created user. Several tests then submit a bill to see the published
 * definition drive a real task.
 */
package kd.bos.workflow.service.impl;

import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

class DesignTest {

	/**
	 * JUnit creates a new test instance per method by default, so each test gets the service
	 * afresh.
	 */
	private final WorkflowServiceImpl service = service();

	/**
	 * Each call creates a new user for a1. Later tests expect a1 at index 1 and end at index 2 of
	 * element lists, with three elements in all.
	 */
	private String simple() {
		return graph(start(), audit("a1", null, null, user(unique("u"), false)), end(), flow("start", "a1", null), flow("a1", "end", null));
	}

	/**
	 * Service maps hold ids as some Number type, so values are converted to Long before comparing
	 * them with Long ids.
	 */
	private static Long id(Object value) {
		return ((Number) value).longValue();
	}

	@Test
	void publishStoresAnEnabledDefinitionWhoseModelReadsBack() {
		String billType = billType();
		Long procDefId = publish(billType, "submit", simple());
		assertTrue(ProcessDefinitionUtil.getProcess(procDefId, null).getFlowElement("a1") instanceof AuditTask);
		Map<String, Object> d = service.getProcDefById(procDefId);
		// A first publish stores enable and version as strings, "enable" and "1", along with the
		// bill type and operation.
		assertEquals(List.of(billType, "submit", "enable", "1"), List.of(d.get("entrabill"), d.get("operation"), d.get("enable"), d.get("version")));
		assertEquals(procDefId, id(service.getProcDefByNumberAndVerson((String) d.get("key"), "1").get("id")));
		assertTrue(service.getProcessDefinitionInfoById(procDefId).getData().contains("\"a1\""));
	}

	@Test
	void republishingGivesANewVersionAndOnlyEnabledDefinitionsCount() {
		String billType = billType();
		Long modelId = saveModel(billType, "submit", simple());
		Long v1 = service.publishProcess(modelId, null).getProcDefId();
		long count = service.getEnabledProcessCount();
		// Publishing the same model again gives version "2" and switches v1 to "disable". The
		// enabled count therefore stays what it was after v1.
		Long v2 = service.publishProcess(modelId, null).getProcDefId();
		assertEquals("disable", service.getProcDefById(v1).get("enable"));
		assertEquals("2", service.getProcDefById(v2).get("version"));
		assertEquals(count, service.getEnabledProcessCount());
		assertEquals(v2, id(service.getEnabledProcDefByEntityNumber(billType).get(0).get("id")));
		// With v2 disabled and v1 still off, the bill type has no enabled definition. Re-enabling
		// v1 makes it the definition found for submit on a new, unsaved bill object.
		service.disableProcess(v2);
		assertFalse(service.existProcDefByEntityNumber(billType));
		service.enableProcess(v1);
		assertEquals(v1, service.getEnabledProcesses(ORM.create().newDynamicObject(billType), "submit").get(0).getProcDefId());
	}

	@Test
	void warningsAlonePublishOnlyWhenIgnoredAndAnErrorBlocksWithEveryEntry() {
		String billType = billType();
		String warned = graph(start(), audit("a1", null, null, 1L), audit("dead", null, null, 1L), end(),
				flow("start", "a1", null), flow("a1", "end", null), flow("a1", "dead", null));
		// The warned graph adds node dead, reachable only from a1. A plain publish reports
		// failure, while the shared publish helper still yields a definition.
		assertFalse(service.publishProcess(saveModel(billType, "submit", warned), null).isSuccess());
		assertNotNull(publish(billType, "submit", warned));
		// This graph has a1 with no user, lost with no incoming flow, and no end. Even with
		// ignoreValidateInfo it fails. Sorted node ids give two entries each for a1 and lost, plus
		// one whose node id is null, rendered as "null".
		ProcPublishResult result = service.publishProcess(saveModel(billType, "submit",
				graph(start(), audit("a1", null, null), audit("lost", null, null, 1L), flow("start", "a1", null))), Map.of("ignoreValidateInfo", true));
		assertFalse(result.isSuccess());
		assertEquals(List.of("a1", "a1", "lost", "lost", "null"),
				result.getValidateResult().stream().map(item -> String.valueOf(item.getNodeId())).sorted().toList());
	}

	@Test
	void modelsAreSavedFoundByAppAndCategoryAndDiscarded() {
		String billType = billType();
		long category = ORM.create().genLongId("wf_processcategory");
		// The category row is inserted directly so the model can point at it.
		DB.execute("insert into t_wf_processcategory (fid, fnumber, fname) values (?, ?, ?)", new Object[] { category, unique("cat"), "c" });
		ProcessModel model = new ProcessModel();
		model.setNumber(unique("nocode"));
		model.setName(new LocaleString("n"));
		model.setEntraBill(billType);
		model.setOperation("submit");
		model.setType("NoCodeFlow");
		model.setApplicationId(unique("app"));
		model.setProcessCategoryId(category);
		model.setData(simple());
		Long modelId = service.saveProcess(model);
		assertEquals(model.getData(), service.getProcess(modelId).getData());
		assertEquals(modelId, service.getProcessesByEntityNumber(billType).get(0).getId());
		assertEquals(modelId, service.getModelByAppId(model.getApplicationId())[0].getLong("id"));
		assertEquals(modelId, service.getModelByProcessCategoryId(category)[0].getLong("id"));
		DynamicObject[] all = service.getAllProcessCategory();
		// The newly inserted category is expected to come last, and the plain category data must
		// list the same number of entries.
		assertEquals(category, all[all.length - 1].getLong("id"));
		assertEquals(all.length, ((List<?>) service.getProcessCategoryData()).size());
		Long procDefId = service.publishProcess(modelId, null).getProcDefId();
		assertTrue(service.getProcessDefinitionInfoById(procDefId).getData().contains("\"nodes\""));
		user(unique("s"), true);
		Long procInstId = submit(billType, bill(billType, 1, "A"));
		// Discarding with both flags removes the model and its enabled definition, and marks the
		// running instance abandoned in the history table.
		service.discardProcesses(List.of(modelId), true, true);
		assertNull(service.getProcess(modelId));
		assertFalse(service.existProcDefByEntityNumber(billType));
		assertEquals("abandoned", DB.query("select fstate from t_wf_hiprocinst where fid = ?", new Object[] { procInstId }).get(0).get("fstate"));
	}

	@Test
	void theDefaultSchemeFollowsTheLatestVersion() {
		Long modelId = saveModel(billType(), "submit", simple());
		Long v1 = service.publishProcess(modelId, null).getProcDefId();
		// The scheme created for v1 moves to v2 when the call is repeated after the second
		// publish. v1 then has no scheme, while the scheme keeps its id and number.
		service.updateLatestProcessDefaultScheme(modelId);
		Map<String, Object> scheme = service.getProcSchemesByProcDefId(v1).get(0);
		Long v2 = service.publishProcess(modelId, null).getProcDefId();
		service.updateLatestProcessDefaultScheme(modelId);
		assertTrue(service.getProcSchemesByProcDefId(v1).isEmpty());
		assertEquals(v2, id(service.getProcSchemeBySchemeId(id(scheme.get("id"))).get("processdefinitionid")));
		assertEquals(scheme.get("id"), service.getProcSchemeBySchemeNumber((String) scheme.get("number")).get("id"));
		assertEquals("a1", service.getProcElementsBySchemeId(id(scheme.get("id"))).get(1).getId());
		assertEquals(3, service.getProcElementsBySchemeNumber((String) scheme.get("number")).size());
	}

	@Test
	void structureComesFromThePublishedModel() {
		DynamicObject bill = ORM.create().newDynamicObject(billType());
		Long procDefId = publish(bill.getDataEntityType().getName(), "submit", simple());
		String number = (String) service.getProcDefById(procDefId).get("key");
		// The same structure is reachable by key and version, by bill object and operation, and by
		// definition id, and the lists keep the start, a1, end order.
		assertEquals("a1", service.getProcessInfo(number, "1").getElements().get(1).getId());
		assertEquals(number, service.getProcessInfo(bill, "submit").getNumber());
		assertEquals("AuditTask", service.getProcessElements(bill, "submit").get(1).getType());
		assertEquals(3, service.getProcessElements(number, null).size());
		assertEquals("end", service.getProcElementsByProcDefId(procDefId).get(2).getId());
		assertEquals("AuditTask", service.getProcessNodes("AuditFlow").get(2).getType());
		user(unique("s"), true);
		String type = bill.getDataEntityType().getName();
		// A node property is read through the running instance that the submit creates.
		assertEquals("a1", service.getNodeProp(submit(type, bill(type, 1, "A")), "a1", "number"));
	}

	@Test
	void nodeTemplatesAreAddedOnceAndUpdated() {
		NodeTemplate template = new NodeTemplate();
		template.setNumber(unique("tpl"));
		service.addNodeTemplate(template);
		// A second add with the same number is refused.
		assertThrows(KDBizException.class, () -> service.addNodeTemplate(template));
		service.updateNodeTemplateInfo(template.getNumber(), Map.of("data", "{}"));
		assertEquals("{}", DB.query("select fdata from t_wf_nodetemplate where fnumber = ?", new Object[] { template.getNumber() }).get(0).get("fdata"));
	}

	@Test
	void aDeployedModelReplacesTheModelOfItsKey() {
		String graph = simple();
		Long modelId = saveModel(billType(), "submit", graph);
		// The deploy package is JSON whose content string is later fed back to deployModel.
		// Overwriting the model with a bare start and end graph in between shows that deploying
		// restores the packaged graph on the same model id.
		Object content = com.alibaba.fastjson.JSON.parseObject(service.getDeployModel(modelId)).get("content");
		ProcessModel model = service.getProcess(modelId);
		model.setData(graph(start(), end()));
		service.saveProcess(model);
		service.deployModel((String) content);
		assertEquals(graph, service.getProcess(modelId).getData());
	}

	@Test
	void multiLanguageWordsAreExtractedAppliedAndPackaged() {
		long category = ORM.create().genLongId("wf_processcategory");
		String billType = billType();
		ProcessModel model = service.getProcess(saveModel(billType, "submit", simple()));
		model.setApplicationId(unique("app"));
		model.setProcessCategoryId(category);
		service.saveProcess(model);
		// Saving with an application and category yields a resource whose words map node keys such
		// as a1.name to their text.
		Long resourceId = service.getWorkflowMultiLanguageIdsByAppId(model.getApplicationId()).get(0);
		assertEquals(resourceId, service.getWorkflowResourceIdsByCategoryId(category).get(0).get("resourceId"));
		assertEquals("a1", ((Map<?, ?>) service.getWorkflowMultiLanguageWords(resourceId).get("words")).get("a1.name"));
		service.applyWorkflowMultiLanguageWords(Map.of("resourceId", resourceId, "lang", "en_US", "words", Map.of("a1.name", "Audit")));
		Map<String, Object> pack = service.makeWorkflowMultiLanguagePackage(Map.of("resourceIds", List.of(resourceId), "lang", "en_US"));
		assertTrue(((List<?>) pack.get("items")).stream().anyMatch(item -> "Audit".equals(((Map<?, ?>) item).get("translation"))));
		service.deployModel((String) com.alibaba.fastjson.JSON.parseObject(service.getDeployModel(model.getId())).get("content"));
		// The resource id is read again after deployment instead of reusing the earlier one. The
		// en_US translation must survive the deploy.
		resourceId = service.getWorkflowMultiLanguageIdsByAppId(model.getApplicationId()).get(0);
		assertEquals("Audit", ((Map<?, ?>) ((Map<?, ?>) service.getWorkflowMultiLanguageWords(resourceId).get("translations")).get("en_US")).get("a1.name"));
		service.publishProcess(model.getId(), null);
		user(unique("s"), true);
		long billId = bill(billType, 1, "A");
		submit(billType, billId);
		// The task's stored name holds the translations, so the en_US entry appears in it as text.
		assertTrue(DB.query("select fname from t_wf_task where fbusinesskey = ?", new Object[] { String.valueOf(billId) }).get(0).get("fname").toString().contains("\"en_US\":\"Audit\""));
	}

	@Test
	void billSummaryConfigsBuildTheirEntityMetadata() {
		String billType = billType();
		String tpl = unique("tpl");
		String number = unique("wft_sum");
		DB.execute("insert into t_wf_billsummarycfg (fid, fnumber, fname, fentitynumber, fsummarytplid) values (?, ?, ?, ?, ?)",
				new Object[] { ORM.create().genLongId("wf_billsummarycfg"), number, "s", billType, tpl });
		// The configuration row exists, but no metadata with its number does until a rebuild for
		// its template id.
		assertEquals(false, service.checkMetadataNumberUniqueness(number).get("numberHasExit"));
		service.rebuildAllMetadataOfBillSummaryCfg(tpl, null);
		assertEquals(true, service.checkMetadataNumberUniqueness(number).get("numberHasExit"));
		DynamicObject config = ORM.create().newDynamicObject("wf_billsummarycfg");
		config.set("number", number + "b");
		config.set("entitynumber", billType);
		// A configuration object that was never saved is built by number, giving metadata under
		// number plus "b".
		service.rebuildBillSummaryConfigRuntimeMeta(config);
		assertEquals(true, service.checkMetadataNumberUniqueness(number + "b").get("numberHasExit"));
		// A configuration without a number cannot be built, and the caller hears of it.
		DB.execute("insert into t_wf_billsummarycfg (fid, fentitynumber, fsummarytplid) values (?, ?, ?)",
				new Object[] { ORM.create().genLongId("wf_billsummarycfg"), billType, tpl + "b" });
		assertThrows(RuntimeException.class, () -> service.rebuildAllMetadataOfBillSummaryCfg(tpl + "b", null));
	}
}
