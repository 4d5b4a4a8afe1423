/*
 * Stand-in for the platform's selected row of a list: the primary key of a bill and whether it is
 * selected. Its text is the primary key.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

	private final Object primaryKeyValue;
	private final boolean selected;

	public ListSelectedRow(Object primaryKeyValue, boolean selected) {
		this.primaryKeyValue = primaryKeyValue;
		this.selected = selected;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public String toString() {
		return String.valueOf(primaryKeyValue);
	}
}
