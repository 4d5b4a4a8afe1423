/*
 * Stand-in for the platform's multi-language text: the text per language name (zh_CN, en_US, ...).
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

	void setItem(String lang, String value);
}
