package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

import java.util.Map;

/**
 * A page of a user's process data of one type ("toHandle", "handled", "toApply", "applyed", ...),
 * with the terminal ("pc" or mobile), the order and extra named SQL filters.
 */
public class ProcessDataEntityQueryParams {

	private final Long userId;
	private final String type;
	/**
	 * Start and limit stay 0, and orderBy null, with the two-argument constructor.
	 */
	private int start;
	private int limit;
	private String orderBy;
	private String endType;
	private Map<String, String> sqlFilterMap;

	public ProcessDataEntityQueryParams(Long userId, int start, int limit, String type, String orderBy) {
		this.userId = userId;
		this.start = start;
		this.limit = limit;
		this.type = type;
		this.orderBy = orderBy;
	}

	public ProcessDataEntityQueryParams(String type, Long userId) {
		this.type = type;
		this.userId = userId;
	}

	/**
	 * Setters return this so calls chain. The map is kept as given, not copied.
	 */
	public ProcessDataEntityQueryParams setEndType(String endType) {
		this.endType = endType;
		return this;
	}

	public ProcessDataEntityQueryParams setSqlFilterMap(Map<String, String> sqlFilterMap) {
		this.sqlFilterMap = sqlFilterMap;
		return this;
	}

	public Long getUserId() {
		return userId;
	}

	public String getType() {
		return type;
	}

	public int getStart() {
		return start;
	}

	public int getLimit() {
		return limit;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public String getEndType() {
		return endType;
	}

	public Map<String, String> getSqlFilterMap() {
		return sqlFilterMap;
	}
}
