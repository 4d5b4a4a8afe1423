/*
 * Stand-in for the platform's languages.
 */
package kd.bos.lang;

public enum Lang {
	zh_CN, en_US, zh_TW;

	/**
	 * The language of the current request.
	 */
	public static Lang get() {
		// Fixed at zh_CN in this stub; the platform returns the request's language.
		return zh_CN;
	}
}
