/*
 * Name, entity and count are fixed by the constructor, and the map of extra properties grows
 * through addToSpecialProperty. WorkflowDevopsService logs all four.
 */
package kd.bos.workflow.devopos.info;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An operations indicator: what was counted, for which entity, how many, plus free properties.
 */
public class IndicatorInfo {

	private final String name;
	private final String entityNumber;
	private final int count;
	/**
	 * LinkedHashMap keeps insertion order, so the logged properties appear in the order they were
	 * added.
	 */
	private final Map<String, Object> specialProperties = new LinkedHashMap<>();

	public IndicatorInfo(String name, String entityNumber, int count) {
		this.name = name;
		this.entityNumber = entityNumber;
		this.count = count;
	}

	/**
	 * A repeated key replaces the earlier value but keeps its original position.
	 */
	public void addToSpecialProperty(String key, Object value) {
		specialProperties.put(key, value);
	}

	public String getName() {
		return name;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public int getCount() {
		return count;
	}

	public Map<String, Object> getSpecialProperties() {
		return specialProperties;
	}
}
