package kd.bos.workflow.engine.impl.util;

import java.util.List;
import java.util.Map;

/**
 * Extracts the translatable words of process models and applies translated ones back.
 */
public class ExtractMultiLanguageWordsUtil {

	private ExtractMultiLanguageWordsUtil() {
	}

	public static void applyMultiLanguageWords(Map<String, Object> multiLangDatas) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static Map<String, Object> getMultiLanguageWords(Long resourceId) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static Object getProcessCategoryData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static List<Long> getWorkflowMultiLanguageIds(String applicationId) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static Map<String, Object> makeMultiLanguagePackage(Map<String, Object> multiLangDatas) {
		throw new UnsupportedOperationException("not written yet");
	}
}
