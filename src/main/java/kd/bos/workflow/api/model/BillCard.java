/*
 * Names one bill by its entity number, its id held as a string rather than a number, and its bill
 * number; it has no behavior beyond getters and setters.
 */
package kd.bos.workflow.api.model;

/**
 * One bill shown in the bill relation graph.
 */
public class BillCard {

	private String entityNumber;
	private String billId;
	private String billNo;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
}
