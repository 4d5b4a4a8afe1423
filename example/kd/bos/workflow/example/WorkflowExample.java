/*
 * Drives the workflow service end to end from main. Users, the entity metadata row, the bill table
 * and both bills go straight into the database through DB. The process JSON is built from the
 * audit and flow helpers, then saved and published. Both bills are triggered under one transaction
 * handle, and then decide runs once per bill. The request context's user id is the shared state:
 * main sets it to the applicant and decide switches it to each approver. decide finds a task by
 * bill and user, so it runs only after the triggers.
 */
package kd.bos.workflow.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

/**
 * The start: plays the platform's part. Loads demo users, an expense bill type with two bills and
 * a process (small expenses to the manager, large ones to the director), publishes the process,
 * submits both bills and prints where each one stands; then the manager approves the small one
 * to the end and the director rejects the large one; it prints each outcome, and at the end the
 * approval records of both bills.
 */
public class WorkflowExample {

	public static void main(String[] args) {
		WorkflowServiceImpl service = (WorkflowServiceImpl) ServiceFactory.getService(WorkflowService.class);
		long applicant = user("applicant");
		long manager = user("manager");
		long director = user("director");
		// Submissions below run with the applicant as the context user; decide later replaces this
		// id, and it does not switch back.
		RequestContext.get().setUserId(String.valueOf(applicant));

		// Registers the bill type demo_expense with billno and org as its bill number and main org
		// properties; the same entity number is used as the model's entraBill and in
		// tryTriggerProcess.
		DB.execute("insert into t_bos_entitymeta (fid, fnumber, fname, ftype, fbillnoprop, fmainorgprop, fappid) values (?, 'demo_expense', ?, 'bill', 'billno', 'org', 'demo')",
				new Object[] { ORM.create().genLongId("bos_entitymeta"), "{\"zh_CN\":\"Expense\"}" });
		DB.execute("create table t_demo_expense (fid bigint primary key, fbillno varchar(50), fbillstatus char(1) default 'A', famount decimal(19,2), forg bigint, fcreatorid bigint)", null);
		long small = bill("EXP-001", 300);
		// With the conditions written below, 300 satisfies amount <= 1000 and takes the
		// start_manager flow, while 8000 satisfies amount > 1000 and takes start_director.
		long large = bill("EXP-002", 8000);

		ProcessModel model = new ProcessModel();
		model.setNumber("demo_expense_flow");
		model.setName(new LocaleString("Expense approval"));
		model.setEntraBill("demo_expense");
		model.setOperation("submit");
		model.setType("AuditFlow");
		// Nodes and flows sit in one flat flowElements list; each type string must be a key
		// GraphCodecUtils knows, and every sourceRef and targetRef must match a node id.
		model.setData("{\"process\":{\"id\":\"demo_expense_flow\",\"name\":\"Expense approval\",\"flowElements\":["
				+ "{\"type\":\"StartEvent\",\"id\":\"start\",\"name\":\"Start\"},"
				+ audit("manager", manager) + "," + audit("director", director) + ","
				+ "{\"type\":\"EndEvent\",\"id\":\"end\",\"name\":\"End\"},"
				+ flow("start", "manager", "${amount <= 1000}") + "," + flow("start", "director", "${amount > 1000}") + ","
				+ flow("manager", "end", null) + "," + flow("director", "end", null) + "]}}");
		Map<String, Object> props = new HashMap<>();
		props.put("ignoreValidateInfo", Boolean.TRUE);
		// saveProcess runs first, and its result is what gets published together with the props
		// flag.
		ProcPublishResult published = service.publishProcess(service.saveProcess(model), props);
		System.out.println("published process definition " + published.getProcDefId());

		// Both triggers share one transaction handle, and finally closes it even when a trigger
		// throws.
		TXHandle tx = TX.required();
		try {
			service.tryTriggerProcess(String.valueOf(small), "submit", "demo_expense", new HashMap<>());
			service.tryTriggerProcess(String.valueOf(large), "submit", "demo_expense", new HashMap<>());
		} finally {
			tx.close();
		}

		for (long bill : new long[] { small, large }) {
			String key = String.valueOf(bill);
			System.out.println(String.format("bill %s: in process %s, instance %s", key, service.inProcess(key),
					service.getProcessInstanceIdByBusinessKey(key)));
			List<BizProcessStatus> tasks = service.getBizProcessStatus(new String[] { key }).get(key);
			for (BizProcessStatus task : tasks) {
				System.out.println(String.format("  task %s, participants %s", task.getCurrentNodeName(), task.getParticipantName()));
			}
		}

		// Consent and Reject must be decision numbers that audit() puts on every audit task.
		decide(service, small, manager, "Consent", "fine");
		decide(service, large, director, "Reject", "too much");

		for (long bill : new long[] { small, large }) {
			System.out.println("approval record of bill " + bill + ":");
			for (IApprovalRecordGroup node : service.getAllApprovalRecord(String.valueOf(bill))) {
				for (IApprovalRecordItem line : node.getChildren()) {
					// A record line with no result yet prints as to handle; a missing message or
					// time prints as empty.
					System.out.println(String.format("  %s: %s, %s, \"%s\" %s", node.getActivityName(), line.getAssignee(),
							line.getResult() == null ? "to handle" : line.getResult(), line.getMessage() == null ? "" : line.getMessage(),
							line.getTime() == null ? "" : line.getTime()));
				}
			}
		}
	}

	/**
	 * The user decides the bill's task, then prints what became of the process and the bill.
	 */
	private static void decide(WorkflowServiceImpl service, long bill, long userId, String decision, String opinion) {
		String key = String.valueOf(bill);
		RequestContext.get().setUserId(String.valueOf(userId));
		// The task is found by the bill's id string and the approver's id, and the same user id is
		// passed again as the handler.
		service.completeTask(service.getTaskIdByBusinessKeyAndUserId(key, userId), userId, decision, opinion);
		System.out.println(String.format("bill %s after %s: process %s, bill status %s", key, decision,
				service.getProcessInstancePropertiesByBusinesskey(key).get("state"),
				DB.query("select fbillstatus from t_demo_expense where fid = ?", new Object[] { bill }).get(0).get("fbillstatus")));
	}

	private static long user(String name) {
		long id = ORM.create().genLongId("bos_user");
		DB.execute("insert into t_bos_user (fid, fnumber, fname, fenable) values (?, ?, ?, '1')",
				new Object[] { id, name, "{\"zh_CN\":\"" + name + "\"}" });
		return id;
	}

	private static long bill(String billNo, double amount) {
		long id = ORM.create().genLongId("demo_expense");
		DB.execute("insert into t_demo_expense (fid, fbillno, fbillstatus, famount, forg) values (?, ?, 'B', ?, 1)",
				new Object[] { id, billNo, amount });
		return id;
	}

	private static String audit(String id, long user) {
		// Builds one AuditTask element whose id, name and number are all the given string and
		// whose single participant is the given user; for example, audit("manager", 12) makes node
		// manager with person 12, Consent as the default decision and Reject as the other.
		return "{\"type\":\"AuditTask\",\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"number\":\"" + id + "\","
				+ "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"" + user + "\"}]},"
				+ "\"billSetting\":{\"operationWhenSubmit\":\"audit\"},"
				+ "\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"Consent\",\"auditType\":\"approve\",\"defaultDecision\":true},"
				+ "{\"number\":\"Reject\",\"name\":\"Reject\",\"auditType\":\"reject\"}]}";
	}

	private static String flow(String from, String to, String condition) {
		// The flow id is from_to; for example, flow("manager", "end", null) yields id manager_end
		// with no conditionExpression key, because a null condition adds nothing.
		return "{\"type\":\"SequenceFlow\",\"id\":\"" + from + "_" + to + "\",\"sourceRef\":\"" + from + "\",\"targetRef\":\"" + to + "\""
				+ (condition == null ? "" : ",\"conditionExpression\":\"" + condition + "\"") + "}";
	}
}
