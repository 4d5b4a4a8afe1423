package kd.bos.workflow.bpmn.model;

/**
 * How target bills relate to source bills: relation type (e.g. "findByPlugin"), conversion rule
 * id or "automatch", plugin setting (JSON with a "value"), target bill range.
 */
public class BillRelationshipModel {

	/**
	 * All four are null until set. conversionMethod holds either a rule id or the literal
	 * "automatch".
	 */
	private String relationType;
	private String conversionMethod;
	private String plugin;
	private String targetBillRage;

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public String getConversionMethod() {
		return conversionMethod;
	}

	public void setConversionMethod(String conversionMethod) {
		this.conversionMethod = conversionMethod;
	}

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public String getTargetBillRage() {
		return targetBillRage;
	}

	public void setTargetBillRage(String targetBillRage) {
		this.targetBillRage = targetBillRage;
	}
}
