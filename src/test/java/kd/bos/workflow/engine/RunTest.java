package kd.bos.workflow.engine;

import static kd.bos.workflow.WfTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;

/**
 * Triggering processes on bills, building their tasks, and the queries and administration of
 * running instances.
 */
class RunTest {

	@Test
	void submittingABillStartsItsProcessAtTheAuditTask() {
		long approver = user(unique("approver"), false);
		user(unique("starter"), true);
		String type = billType();
		publish(type, "submit", graph(start(), audit("audit1", null, null, approver), end(),
				flow("start", "audit1", null), flow("audit1", "end", null)));
		long bill = bill(type, 100, "B");
		Long procInstId = submit(type, bill);
		assertNotNull(procInstId);
		assertTrue(service().inProcess(String.valueOf(bill)));
		Long taskId = taskOf(bill, approver);
		assertNotNull(taskId);
		assertEquals("audit1", DB.query("select ftaskdefinitionkey from t_wf_task where fid = ?", new Object[] { taskId })
				.get(0).get("ftaskdefinitionkey"));
	}
}
