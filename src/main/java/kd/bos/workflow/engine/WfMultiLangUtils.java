package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * Helpers for multi-language texts.
 */
public class WfMultiLangUtils {

	private WfMultiLangUtils() {
	}

	/**
	 * All constants of Lang, via WfUtils.
	 */
	public static List<Lang> getSupportLangs() {
		return WfUtils.getSupportLangs();
	}

	/**
	 * Per language: first + separator + second. A language that only one side holds keeps that
	 * side's text alone.
	 */
	public static ILocaleString jointILocaleString(ILocaleString first, ILocaleString second, String separator) {
		// Always a new object, and the inputs are only read. A null first or second counts as
		// holding nothing.
		LocaleString result = new LocaleString();
		for (Lang lang : getSupportLangs()) {
			String a = first == null ? null : first.get(lang.name());
			String b = second == null ? null : second.get(lang.name());
			// Blank counts as empty. With "-" as separator, ("A", "B") gives "A-B", ("A", " ")
			// gives "A", and two blanks give no entry for that language.
			if (WfUtils.isNotEmpty(a) && WfUtils.isNotEmpty(b)) {
				result.put(lang.name(), a + separator + b);
			} else if (WfUtils.isNotEmpty(a) || WfUtils.isNotEmpty(b)) {
				result.put(lang.name(), WfUtils.isNotEmpty(a) ? a : b);
			}
		}
		return result;
	}
}
