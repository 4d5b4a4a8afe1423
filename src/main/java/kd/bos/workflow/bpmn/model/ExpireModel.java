/*
 * Plain bean of due-date settings that stores the given values and checks none of them. Whoever
 * reads expireTime must interpret it by expireType and timeUnit.
 */
package kd.bos.workflow.bpmn.model;

/**
 * The due date of a task: expireType "fixedValue", "expression" or "plugin" gives expireTime,
 * in timeUnit ("d", "h", "m").
 */
public class ExpireModel {

	/**
	 * False unless set.
	 */
	private boolean expirebtn;
	private String expireType;
	/**
	 * Kept as text because, depending on expireType, it holds a fixed value, an expression or a
	 * plugin setting.
	 */
	private String expireTime;
	private String expressionType;
	private String timeUnit;

	public boolean isExpirebtn() {
		return expirebtn;
	}

	public void setExpirebtn(boolean expirebtn) {
		this.expirebtn = expirebtn;
	}

	public String getExpireType() {
		return expireType;
	}

	public void setExpireType(String expireType) {
		this.expireType = expireType;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public String getExpressionType() {
		return expressionType;
	}

	public void setExpressionType(String expressionType) {
		this.expressionType = expressionType;
	}

	public String getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}
}
