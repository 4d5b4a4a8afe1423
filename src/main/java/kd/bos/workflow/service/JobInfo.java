package kd.bos.workflow.service;

/**
 * What the job being run tells about its bill.
 */
public class JobInfo {

	/**
	 * Null until the job sets it.
	 */
	private String billNo;

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
}
