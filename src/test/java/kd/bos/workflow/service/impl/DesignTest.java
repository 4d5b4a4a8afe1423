package kd.bos.workflow.service.impl;

import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

class DesignTest {

	@Test
	void publishStoresAnEnabledDefinitionWhoseModelReadsBack() {
		String bill = billType();
		Long procDefId = publish(bill, "submit", graph(start(), audit("a1", null, null, user(unique("u"), false)), end(),
				flow("start", "a1", null), flow("a1", "end", null)));
		assertTrue(ProcessDefinitionUtil.getProcess(procDefId, null).getFlowElement("a1") instanceof AuditTask);
		Map<String, Object> row = DB.query("select * from t_wf_processdefinition where fid = ?", new Object[] { procDefId }).get(0);
		assertEquals(bill, row.get("fentrabill"));
		assertEquals("submit", row.get("foperation"));
		assertEquals("enable", row.get("fenable"));
		assertEquals("1", row.get("fversion"));
	}
}
