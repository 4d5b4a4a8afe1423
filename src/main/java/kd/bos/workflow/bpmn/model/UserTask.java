/*
 * Describes one user task node as a bean filled by setters or deserialisation: who handles it, its
 * bill form, due date, subject templates and task options. It meets IEntitySupport through
 * entityNumber. participant and billSetting start as fresh objects, so they can be read without a
 * null check. Every other reference field starts null, which means the setting is absent. BillTask
 * and YunzhijiaTask extend it without adding members.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * A node that makes a task for people: its participants, the bill's form, due date, subject and
 * the options of its task.
 */
public class UserTask extends FlowNode implements IEntitySupport {

	private String entityNumber;
	/**
	 * Created eagerly, so getParticipant is non-null until setParticipant is given null.
	 */
	private ParticipantModel participant = new ParticipantModel();
	/**
	 * Created eagerly for the same reason as participant.
	 */
	private BillSetting billSetting = new BillSetting();
	private AutoCoordinateModel autoCoordinateModel;
	private CirculateModel circulateModel;
	private ExpireModel expireModel;
	/**
	 * Null when the node has no control parameters; each entry is a number with its value.
	 */
	private List<CustomParam> customParams;
	/**
	 * Holds several entries, each pairing a condition with its own ${field} template.
	 */
	private List<BillSubjectModel> subject;
	private List<Variable> variables;
	private String endType;
	/**
	 * Stored as text because it may hold an expression rather than a number.
	 */
	private String priority;
	/**
	 * The pc page; processingMobilePage holds the mobile one separately.
	 */
	private String processingPage;
	private String processingMobilePage;
	/**
	 * False unless set, as is hideTaskInCenter.
	 */
	private boolean allowTransfer;
	private boolean hideTaskInCenter;

	/**
	 * Implements the only method of IEntitySupport.
	 */
	@Override
	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public ParticipantModel getParticipant() {
		return participant;
	}

	public void setParticipant(ParticipantModel participant) {
		this.participant = participant;
	}

	public BillSetting getBillSetting() {
		return billSetting;
	}

	public void setBillSetting(BillSetting billSetting) {
		this.billSetting = billSetting;
	}

	public AutoCoordinateModel getAutoCoordinateModel() {
		return autoCoordinateModel;
	}

	public void setAutoCoordinateModel(AutoCoordinateModel autoCoordinateModel) {
		this.autoCoordinateModel = autoCoordinateModel;
	}

	public CirculateModel getCirculateModel() {
		return circulateModel;
	}

	public void setCirculateModel(CirculateModel circulateModel) {
		this.circulateModel = circulateModel;
	}

	public ExpireModel getExpireModel() {
		return expireModel;
	}

	public void setExpireModel(ExpireModel expireModel) {
		this.expireModel = expireModel;
	}

	public List<CustomParam> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(List<CustomParam> customParams) {
		this.customParams = customParams;
	}

	public List<BillSubjectModel> getSubject() {
		return subject;
	}

	public void setSubject(List<BillSubjectModel> subject) {
		this.subject = subject;
	}

	/**
	 * Variables the node sets on its task, with their default values.
	 */
	public List<Variable> getVariables() {
		return variables;
	}

	public void setVariables(List<Variable> variables) {
		this.variables = variables;
	}

	/**
	 * Where the task is handled: "pc", "mobile", or empty for all.
	 */
	public String getEndType() {
		return endType;
	}

	public void setEndType(String endType) {
		this.endType = endType;
	}

	/**
	 * The task's priority: a number or an expression giving one.
	 */
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getProcessingPage() {
		return processingPage;
	}

	public void setProcessingPage(String processingPage) {
		this.processingPage = processingPage;
	}

	public String getProcessingMobilePage() {
		return processingMobilePage;
	}

	public void setProcessingMobilePage(String processingMobilePage) {
		this.processingMobilePage = processingMobilePage;
	}

	public boolean isAllowTransfer() {
		return allowTransfer;
	}

	public void setAllowTransfer(boolean allowTransfer) {
		this.allowTransfer = allowTransfer;
	}

	public boolean isHideTaskInCenter() {
		return hideTaskInCenter;
	}

	public void setHideTaskInCenter(boolean hideTaskInCenter) {
		this.hideTaskInCenter = hideTaskInCenter;
	}
}
