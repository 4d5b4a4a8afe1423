package kd.bos.workflow.service.impl;

import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.mvc.SessionManager;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.process.ProcessInstData;

class FormsTest {

	private static FormShowParameter shown(String page) {
		return SessionManager.getCurrent().getShownForm(page);
	}

	@Test
	void formsOpenWithTheParametersACallerReads() {
		String type = billType();
		long approver = user(unique("u"), false), billId = bill(type, 1, "A");
		user(unique("s"), true);
		Long procDefId = publish(type, "submit", graph(start(), audit("a1", null, null, approver), end(), flow("start", "a1", null), flow("a1", "end", null)));
		Long procInstId = submit(type, billId);
		OpenStyle style = new OpenStyle();
		WorkflowServiceImpl s = service();
		s.viewFlowchart("p1", billId);
		s.viewFlowchart("p2", billId, style);
		s.viewFlowchart("p3", style, billId, null);
		s.viewFlowchartWithEntityNumber("p4", type, billId);
		s.viewFlowchartWithEntityNumber("p5", type, billId, style);
		s.viewFlowchartWithEntityNumber("p6", type, billId, style, procDefId);
		for (String page : new String[] { "p1", "p2", "p3", "p4", "p5", "p6" }) {
			assertEquals(procInstId, shown(page).getCustomParam("procInstId"));
			assertEquals(procDefId, shown(page).getCustomParam("procDefId"));
		}
		assertSame(style, shown("p5").getOpenStyle());
		assertThrows(RuntimeException.class, () -> s.viewFlowchart("p7", -1L));
		s.showBillRelationGraph("p8", Collections.singletonList(new BillCard()), type, "7");
		assertEquals("7", shown("p8").getCustomParam("selectBillId"));
		DynamicObject bill = WfUtils.findBusinessObject(String.valueOf(billId), type);
		CloseCallBack back = new CloseCallBack("c", "a");
		Map<String, String> vars = new HashMap<>();
		vars.put("procdefid", String.valueOf(procDefId));
		vars.put("nextNodeId", "a1");
		assertEquals(Collections.singletonList(approver), s.getAllowPersonParameter(vars, bill, back, "mob").getCustomParam("allowpersons"));
		assertEquals("a1", s.getMobAllowPersonList(vars, bill, back).getCustomParam("taskdefinitionkey"));
		assertEquals("wf_tasknodehandlerlistf7", s.getAllowPersonParameter(vars, bill, back, "pc").getFormId());
	}

	@Test
	void rolesRulesSensitiveInfoAndRepairWork() {
		String type = billType();
		long userId = user(unique("u"), true), billId = bill(type, 1, "A");
		WorkflowServiceImpl s = service();
		WorkflowRole role = new WorkflowRole();
		role.setNumber(unique("role"));
		role.setUserIds(Collections.singletonList(userId));
		assertTrue(s.updateWorkflowRole(Collections.singletonList(role)).isSuccess());
		assertTrue(s.isUserBelongToRole(userId, role.getNumber()));
		assertFalse(s.isUserBelongToRole(userId + 1, role.getNumber()));
		assertFalse(s.updateWorkflowRole(Collections.singletonList(new WorkflowRole())).isSuccess());
		Long procDefId = publish(type, "submit", graph(start(), audit("a1", null, null, userId), end(), flow("start", "a1", null), flow("a1", "end", null)));
		submit(type, billId);
		long ruleId = System.nanoTime();
		DB.execute("insert into t_wf_taskcenterrule (fid, fuserid, fname) values (?, ?, 'r')", new Object[] { ruleId, userId });
		s.applyRuleToExistTask(userId, ruleId, null);
		s.addExistTaskToFold(userId, ruleId, false);
		assertEquals(2, DB.query("select fid from t_wf_ruletaskrelation where fuserid = ?", new Object[] { userId }).size());
		DynamicObject bill = WfUtils.findBusinessObject(String.valueOf(billId), type);
		assertNotNull(s.getSensitiveFieldInfo(type, new DynamicObject[] { bill }, "save", null, "c", false).get(String.valueOf(billId)));
		ProcessInstData data = new ProcessInstData();
		data.setProcessDefinitionId(procDefId);
		data.setEntityNumber(type);
		data.setBusinessKey(String.valueOf(bill(type, 1, "A")));
		s.makeProcessInst(data);
		assertNotNull(s.getProcessInstanceIdByBusinessKey(data.getBusinessKey()));
		assertThrows(RuntimeException.class, () -> s.makeProcessInst(data));
		assertNotNull(s.getMessageServiceConfigs());
		assertNotNull(s.getService(RuntimeService.class));
		assertNotNull(s.getJobManager(EvtJobManager.class));
	}
}
