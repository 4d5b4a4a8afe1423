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

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

class TaskHandlingTest {

	private final WorkflowServiceImpl wf = service();
	private final long u1 = user(unique("ua"), true);
	private final long u2 = user(unique("ub"), false);
	private final String type = billType();

	/** start, a1 (u1), a2 (u2; audits the bill, rejects back to a1), end; gives the running bill. */
	private long twoSteps() {
		publish(type, "submit", graph(start(), audit("a1", null, null, u1),
				audit("a2", "a1", "\"billSetting\":{\"operationWhenSubmit\":\"audit\"}", u2), end(),
				flow("start", "a1", null), flow("a1", "a2", null), flow("a2", "end", null)));
		long bill = bill(type, 10, "B");
		assertNotNull(submit(type, bill));
		return bill;
	}

	private static String state(Long procInstId) {
		return DB.query("select fstate from t_wf_hiprocinst where fid = ?", new Object[] { procInstId }).get(0).get("fstate").toString();
	}

	private String billStatus(long bill) {
		return DB.query("select fbillstatus from t_" + type + " where fid = ?", new Object[] { bill }).get(0).get("fbillstatus").toString();
	}

	@Test
	void twoStepApprovalRunsToTheEndAndAuditsTheBill() {
		long bill = twoSteps();
		String key = String.valueOf(bill);
		Long procInstId = wf.getProcessInstanceIdByBusinessKey(key);
		wf.completeTask(taskOf(bill, u1), u1, "Consent", "fine");
		assertEquals(Collections.singletonList(u2), wf.getApproverByBusinessKey(key));
		assertEquals("B", billStatus(bill));
		wf.completeTask(key, "a2", u2, "Consent", "good", true);
		assertEquals("completed", state(procInstId));
		assertEquals("C", billStatus(bill));
		assertEquals(2, DB.query("select fid from t_wf_hicomment where fprocessinstanceid = ? and fdecision = 'Consent'",
				new Object[] { procInstId }).size());
	}
}
