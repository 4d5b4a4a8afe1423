/*
 * Stand-in for the platform's reference to one business object: its entity and primary key.
 */
package kd.bos.bec.engine.pojo;

public class BusinessObject {

	private String entityNumber;
	private String businessKey;

	public BusinessObject() {
	}

	public BusinessObject(String entityNumber, String businessKey) {
		this.entityNumber = entityNumber;
		this.businessKey = businessKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}
}
