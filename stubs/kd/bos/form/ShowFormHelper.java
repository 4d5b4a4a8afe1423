/*
 * Stand-in for the platform's form helper: builds the parameters of forms to show.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

	/**
	 * The list of the bills of that form, shown in the generic list form "bos_list".
	 */
	public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(billFormId);
		parameter.setLookUp(isLookUp);
		return parameter;
	}
}
