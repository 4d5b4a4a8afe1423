/*
 * Holds a check point's identity and type, the text shown to the handler (display name,
 * instruction, error message), two conditional rules and three flags. The rules are stored as
 * ConditionalRuleEntityImpl but read back through the ConditionalRuleEntity interface. The
 * booleans default to false, and the strings and rules stay null until set.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

/**
 * A check point of an audit task: shown when its rule holds; an automatic one ("type") passes when
 * its business rule holds, a manual one is confirmed by the handler.
 */
public class AuditPoint {

	private String id;
	private String type;
	private String displayname;
	private String instruction;
	private String errormessage;
	/**
	 * The setters take the implementation class, while the getters expose only the interface.
	 */
	private ConditionalRuleEntityImpl rule;
	private ConditionalRuleEntityImpl bizrule;
	/**
	 * Each of the three flags is a plain boolean with no link to the others in this bean.
	 */
	private boolean immediately;
	private boolean needmark;
	private boolean needreason;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public String getErrormessage() {
		return errormessage;
	}

	public void setErrormessage(String errormessage) {
		this.errormessage = errormessage;
	}

	public ConditionalRuleEntity getRule() {
		return rule;
	}

	public void setRule(ConditionalRuleEntityImpl rule) {
		this.rule = rule;
	}

	public ConditionalRuleEntity getBizrule() {
		return bizrule;
	}

	public void setBizrule(ConditionalRuleEntityImpl bizrule) {
		this.bizrule = bizrule;
	}

	public boolean isImmediately() {
		return immediately;
	}

	public void setImmediately(boolean immediately) {
		this.immediately = immediately;
	}

	public boolean isNeedmark() {
		return needmark;
	}

	public void setNeedmark(boolean needmark) {
		this.needmark = needmark;
	}

	public boolean isNeedreason() {
		return needreason;
	}

	public void setNeedreason(boolean needreason) {
		this.needreason = needreason;
	}
}
