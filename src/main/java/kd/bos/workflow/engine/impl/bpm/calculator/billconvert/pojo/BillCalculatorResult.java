/*
 * Gathers the outcome of one bill calculation, built only through createInstance, which keeps the
 * context and the execution id for toString. Target pks are grouped by entity number, and each pk
 * is normalised to a long whether it arrives as a number or as text. Operations are kept per pk,
 * and log lines are joined by newlines.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The outcome of a bill calculation: the target bills per entity, the operation run on each new
 * target, how they were found or made, and a log of the steps.
 */
public class BillCalculatorResult {

	private final BillCalculatorCtx context;
	private final Long executionId;
	/**
	 * Entities keep their first-added order, pks keep insertion order within an entity, and a
	 * repeated pk is stored once: adding ("a",1), ("b",2), ("a","1") gives {a=[1], b=[2]}.
	 */
	private final Map<String, Set<Long>> targetBills = new LinkedHashMap<>();
	/**
	 * Keyed by pk alone, not by entity; a second put for the same pk replaces its operation.
	 */
	private final Map<Long, String> targetBillOperations = new HashMap<>();
	private final StringBuilder logInfo = new StringBuilder();
	private boolean scuess;
	private String conversionType;

	private BillCalculatorResult(BillCalculatorCtx context, Long executionId) {
		this.context = context;
		this.executionId = executionId;
	}

	public static BillCalculatorResult createInstance(BillCalculatorCtx context, ExecutionEntity execution) {
		// A null execution gives a null id, printed as "execution=null".
		return new BillCalculatorResult(context, execution == null ? null : execution.getId());
	}

	/**
	 * Adds a target bill; the pk is taken as a long (a number, or text holding one).
	 */
	public void addTargetBill(String entityNumber, Object pk) {
		targetBills.computeIfAbsent(entityNumber, k -> new LinkedHashSet<>()).add(toLong(pk));
	}

	public void addTargetBillOperation(Object pk, String operation) {
		targetBillOperations.put(toLong(pk), operation);
	}

	private static Long toLong(Object pk) {
		// Numbers are truncated by longValue, so 3.9 becomes 3; anything else goes through
		// String.valueOf, so "42" becomes 42, while null turns into "null" and any non-numeric
		// text throws NumberFormatException.
		return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : Long.valueOf(String.valueOf(pk));
	}

	public void logInfo(String info) {
		// The newline goes only between entries: logging "a" then "b" yields "a\nb", with no
		// trailing newline.
		if (logInfo.length() > 0) {
			logInfo.append('\n');
		}
		logInfo.append(info);
	}

	public String getLogInfo() {
		return logInfo.toString();
	}

	public BillCalculatorCtx getContext() {
		return context;
	}

	public Map<String, Set<Long>> getTargetBills() {
		return targetBills;
	}

	public Map<Long, String> getTargetBillOperations() {
		return targetBillOperations;
	}

	public boolean isScuess() {
		return scuess;
	}

	public void setScuess(boolean scuess) {
		this.scuess = scuess;
	}

	public String getConversionType() {
		return conversionType;
	}

	public void setConversionType(String conversionType) {
		this.conversionType = conversionType;
	}

	@Override
	public String toString() {
		// The source entity number is printed directly followed by the pk list, for example
		// "bill[100]".
		return String.format("BillCalculatorResult[execution=%s, source=%s%s, success=%s, conversionType=%s, targetBills=%s]",
				executionId, context == null ? null : context.getSrcEntityNumber(),
				context == null ? null : context.getSrcPkIds(), scuess, conversionType, targetBills);
	}
}
