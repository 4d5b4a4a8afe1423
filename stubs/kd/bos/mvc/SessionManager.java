/*
 * Stand-in for the platform's session of pages: the view of a page keeps the form last shown on it,
 * so a caller can see what was opened.
 */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {

	private static final SessionManager CURRENT = new SessionManager();

	private final Map<String, FormShowParameter> shownForms = new ConcurrentHashMap<>();

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	public IFormView getView(String pageId) {
		return parameter -> shownForms.put(pageId, parameter);
	}

	/**
	 * The form last shown on the page, or null.
	 */
	public FormShowParameter getShownForm(String pageId) {
		return shownForms.get(pageId);
	}
}
