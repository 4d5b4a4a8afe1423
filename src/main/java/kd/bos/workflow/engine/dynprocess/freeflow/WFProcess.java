/*
 * Mutable holder of a process's number, name, bill entity number, operation and element list.
 * RepositoryServiceImpl.toWFProcess fills it from a definition's key, name, entrabill and
 * operation, and lists only the non-flow elements. getElements returns the stored list itself, so
 * a caller that changes it changes this object.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

/**
 * A process as the service hands it out, or a free flow as a caller designs it.
 */
public class WFProcess {

	private String number;
	private String name;
	private String entityNumber;
	private String operation;
	private List<WFFlowElement> elements;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public List<WFFlowElement> getElements() {
		return elements;
	}

	public void setElements(List<WFFlowElement> elements) {
		this.elements = elements;
	}
}
