/*
 * Stand-in for the platform's multi-language text. The one-argument constructor holds the text in the
 * current language; toString() gives the text of the current language, else the first one held.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		put(Lang.get().name(), value);
	}

	@Override
	public void setItem(String lang, String value) {
		put(lang, value);
	}

	@Override
	public String toString() {
		String value = get(Lang.get().name());
		if (value == null && !isEmpty()) {
			value = values().iterator().next();
		}
		return value == null ? "" : value;
	}
}
