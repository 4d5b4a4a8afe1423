package kd.bos.workflow.bpmn.model;

/**
 * One subject of a task: a template with ${field} placeholders, used when its condition (a ${...}
 * expression, empty means always) holds.
 */
public class BillSubjectModel {

	/**
	 * Empty means the subject always applies, e.g. condition "" with subject "${billno}".
	 */
	private String condition;
	private String subject;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
