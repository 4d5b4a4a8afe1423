/*
 * Stand-in for the platform's parameters of a form to show: the form, its caption, custom
 * parameters, the close callback, whether the title is shown and how it is opened.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {

	private String formId;
	private String caption;
	private final Map<String, Object> customParams = new LinkedHashMap<>();
	private CloseCallBack closeCallBack;
	private boolean showTitle = true;
	private OpenStyle openStyle;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Object getCustomParam(String name) {
		return customParams.get(name);
	}

	public void setCustomParam(String name, Object value) {
		customParams.put(name, value);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public void setOpenStyle(OpenStyle openStyle) {
		this.openStyle = openStyle;
	}
}
