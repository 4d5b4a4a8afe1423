package kd.bos.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

/**
 * Test data: users, bill types and bills, process graphs, published processes. Every name it makes
 * is new, so tests sharing the one database do not meet.
 */
public final class WfTestSupport {

	/**
	 * Shared by all tests in the JVM; atomic, so parallel tests never get the same suffix.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	private WfTestSupport() {
	}

	public static WorkflowServiceImpl service() {
		// The cast holds because ServiceFactory gives its one WorkflowServiceImpl for this
		// interface.
		return (WorkflowServiceImpl) ServiceFactory.getService(WorkflowService.class);
	}

	public static String unique(String prefix) {
		// Example: unique("wft_bill") gives "wft_bill1", then "wft_bill2".
		return prefix + SEQ.incrementAndGet();
	}

	/**
	 * A new enabled user, who is also the current request user when asked.
	 */
	public static long user(String name, boolean current) {
		long id = ORM.create().genLongId("bos_user");
		// The name goes into a JSON locale string unescaped, so it must hold no quote or
		// backslash.
		DB.execute("insert into t_bos_user (fid, fnumber, fname, fenable) values (?, ?, ?, '1')",
				new Object[] { id, name, "{\"zh_CN\":\"" + name + "\"}" });
		if (current) {
			// Later calls in this request then run as this user.
			RequestContext.get().setUserId(String.valueOf(id));
		}
		return id;
	}

	/**
	 * A new bill type with bill number, status, amount and organisation fields.
	 */
	public static String billType() {
		String number = unique("wft_bill");
		// Registers the type with its bill number in billno and its main organisation in org.
		DB.execute("insert into t_bos_entitymeta (fid, fnumber, fname, ftype, fbillnoprop, fmainorgprop, fappid) values (?, ?, ?, 'bill', 'billno', 'org', 'wfapp')",
				new Object[] { ORM.create().genLongId("bos_entitymeta"), number, "{\"zh_CN\":\"" + number + "\"}" });
		// The table is "t_" plus the number, built straight into the DDL. New bills default to
		// status 'A'.
		DB.execute("create table t_" + number + " (fid bigint primary key, fbillno varchar(50), fbillstatus char(1) default 'A', famount decimal(19,2), forg bigint, fcreatorid bigint)", null);
		return number;
	}

	/**
	 * A new bill in the given status ('A' saved, 'B' submitted); gives its id.
	 */
	public static long bill(String billType, double amount, String status) {
		// Id from the bill type's own sequence.
		long id = ORM.create().genLongId(billType);
		// Organisation is always 1 and the creator is left null.
		DB.execute("insert into t_" + billType + " (fid, fbillno, fbillstatus, famount, forg) values (?, ?, ?, ?, 1)",
				new Object[] { id, unique("NO-"), status, amount });
		return id;
	}

	/**
	 * A process graph of the given elements.
	 */
	public static String graph(String... elements) {
		// Each call gives a new process id, e.g. "p7".
		return "{\"process\":{\"id\":\"" + unique("p") + "\",\"name\":\"test\",\"flowElements\":[" + String.join(",", elements) + "]}}";
	}

	public static String start() {
		return "{\"type\":\"StartEvent\",\"id\":\"start\",\"name\":\"start\"}";
	}

	public static String end() {
		return "{\"type\":\"EndEvent\",\"id\":\"end\",\"name\":\"end\"}";
	}

	public static String flow(String from, String to, String condition) {
		// The flow id is source_target, so two flows between the same nodes share an id. The
		// condition is placed unescaped.
		return "{\"type\":\"SequenceFlow\",\"id\":\"" + from + "_" + to + "\",\"sourceRef\":\"" + from + "\",\"targetRef\":\"" + to + "\""
				+ (condition == null ? "" : ",\"conditionExpression\":\"" + condition + "\"") + "}";
	}

	/**
	 * An audit task of the given people, deciding by "Consent" (approve) or "Reject" (reject, back to
	 * the given node when one is named). Extra JSON properties may follow.
	 */
	public static String audit(String id, String rejectTo, String extra, long... users) {
		StringBuilder ids = new StringBuilder();
		for (long user : users) {
			// Comma-separated ids with none before the first, e.g. 11,12.
			ids.append(ids.length() == 0 ? "" : ",").append(user);
		}
		// Approve is the default decision; rejectTo is added only when given.
		return "{\"type\":\"AuditTask\",\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"number\":\"" + id + "\","
				+ "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"" + ids + "\"}]},"
				+ "\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"Consent\",\"auditType\":\"approve\",\"defaultDecision\":true},"
				+ "{\"number\":\"Reject\",\"name\":\"Reject\",\"auditType\":\"reject\"" + (rejectTo == null ? "" : ",\"rejectTo\":\"" + rejectTo + "\"") + "}]"
				+ (extra == null ? "" : "," + extra) + "}";
	}

	/**
	 * Saves a model of the graph for the bill type and operation.
	 */
	public static Long saveModel(String billType, String operation, String graph) {
		ProcessModel model = new ProcessModel();
		// The number is unique, and the name is made from it.
		model.setNumber(unique("proc"));
		model.setName(new LocaleString(model.getNumber()));
		model.setEntraBill(billType);
		model.setOperation(operation);
		model.setType("AuditFlow");
		model.setData(graph);
		return service().saveProcess(model);
	}

	/**
	 * Saves and publishes a process; gives the new definition's id.
	 */
	public static Long publish(String billType, String operation, String graph) {
		Map<String, Object> props = new HashMap<>();
		// Asks publishing to ignore validation info.
		props.put("ignoreValidateInfo", Boolean.TRUE);
		ProcPublishResult result = service().publishProcess(saveModel(billType, operation, graph), props);
		if (!result.isSuccess()) {
			// Stops the test setup with the validation result as the message.
			throw new IllegalStateException(String.valueOf(result.getValidateResult()));
		}
		return result.getProcDefId();
	}

	/**
	 * Submits the bill as the current user in a transaction, as a bill operation does, which triggers the process published on "submit";
	 * gives the process instance id (null when none started).
	 */
	public static Long submit(String billType, long billId) {
		// Triggers inside a required transaction, as a real bill operation does; the handle is
		// closed even when triggering throws.
		TXHandle tx = TX.required();
		try {
			service().tryTriggerProcess(String.valueOf(billId), "submit", billType, new HashMap<>());
		} finally {
			tx.close();
		}
		// Looked up after the transaction closes; null when no process started.
		return service().getProcessInstanceIdByBusinessKey(String.valueOf(billId));
	}

	/**
	 * The bill's open task of the user, or null.
	 */
	public static Long taskOf(long billId, long userId) {
		// No order is set, so when the user has several tasks on the bill, which row comes first
		// is not fixed.
		List<Map<String, Object>> rows = DB.query("select t.fid from t_wf_task t join t_wf_participant p on p.ftaskid = t.fid"
				+ " where t.fbusinesskey = ? and p.fuserid = ?", new Object[] { String.valueOf(billId), userId });
		// fid comes back as some Number type, so it is read through Number.
		return rows.isEmpty() ? null : ((Number) rows.get(0).get("fid")).longValue();
	}
}
