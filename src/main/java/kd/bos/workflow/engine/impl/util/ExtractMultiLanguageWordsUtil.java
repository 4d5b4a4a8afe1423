package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;

/**
 * Extracts the translatable words of process models and applies translated ones back. The words of a
 * graph resource are its process's and elements' names, keyed "process.name" and "<element id>.name";
 * their translations are kept as a "multilang" resource named by the graph resource's id:
 * {lang: {key: text}}.
 */
public class ExtractMultiLanguageWordsUtil {

	private static final String MULTILANG = "multilang";
	/**
	 * Only graph resources with no deployment are included. Callers append one condition that
	 * takes a single parameter.
	 */
	private static final String RESOURCES = "select r.fid, m.fkey, m.fname from t_wf_resource r join t_wf_model m on r.fmodelid = m.fid "
			+ "where r.ftype = ? and r.fdeploymentid is null and ";

	private ExtractMultiLanguageWordsUtil() {
	}

	/**
	 * Stores the translations {"resourceId", "lang", "words": {key: text}} with those kept already.
	 */
	@SuppressWarnings("unchecked")
	public static void applyMultiLanguageWords(Map<String, Object> multiLangDatas) {
		// resourceId must be present and numeric, or this throws.
		Long resourceId = ((Number) multiLangDatas.get("resourceId")).longValue();
		ORM orm = ORM.create();
		DynamicObjectCollection rows = orm.query("wf_resource", "id,data", translationFilter(resourceId));
		// Only the first translation row is used. With none, translations start empty and a row is
		// inserted below.
		JSONObject translations = rows.isEmpty() ? new JSONObject() : JSON.parseObject(rows.get(0).getString("data"));
		String lang = (String) multiLangDatas.get("lang");
		JSONObject words = translations.getJSONObject(lang);
		if (words == null) {
			words = new JSONObject();
			translations.put(lang, words);
		}
		// Given keys overwrite, keys not given keep their stored text, and other languages stay
		// untouched.
		words.putAll((Map<String, ?>) multiLangDatas.get("words"));
		DynamicObject row = rows.isEmpty() ? orm.newDynamicObject("wf_resource") : rows.get(0);
		row.set("data", translations.toJSONString());
		// A new row is typed "multilang" and named by the resource id so translationFilter finds
		// it later. It takes the graph resource's model.
		if (rows.isEmpty()) {
			row.set("type", MULTILANG);
			row.set("name", String.valueOf(resourceId));
			// This fails when no resource has that id.
			row.set("modelid", orm.query("wf_resource", "modelid", new QFilter[] { new QFilter("id", "=", resourceId) }).get(0).get("modelid"));
			orm.insert(row);
		} else {
			orm.update(row);
		}
	}

	/**
	 * {"resourceId", "words": {key: text}, "translations": {lang: {key: text}}}.
	 */
	public static Map<String, Object> getMultiLanguageWords(Long resourceId) {
		DynamicObjectCollection graphs = ORM.create().query("wf_resource", "data", new QFilter[] { new QFilter("id", "=", resourceId) });
		// The graph resource must exist, or get(0) fails.
		Process process = GraphCodecUtils.fromJson(graphs.get(0).getString("data")).getMainProcess();
		Map<String, Object> words = new LinkedHashMap<>();
		// The process name is added even when null, while null element names are skipped.
		words.put("process.name", process.getName());
		for (FlowElement element : process.getFlowElements()) {
			if (element.getName() != null) {
				words.put(element.getId() + ".name", element.getName());
			}
		}
		DynamicObjectCollection rows = ORM.create().query("wf_resource", "data", translationFilter(resourceId));
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("resourceId", resourceId);
		result.put("words", words);
		result.put("translations", rows.isEmpty() ? new JSONObject() : JSON.parseObject(rows.get(0).getString("data")));
		return result;
	}

	private static QFilter[] translationFilter(Long resourceId) {
		// The translation row is found by its name, the resource id as text; for example, id 1001
		// gives "1001".
		return new QFilter[] { new QFilter("type", "=", MULTILANG), new QFilter("name", "=", String.valueOf(resourceId)) };
	}

	/**
	 * The process categories: id, number and name.
	 */
	public static Object getProcessCategoryData() {
		return ORM.create().query("wf_processcategory", "id,number,name", null, "id");
	}

	/**
	 * The ids of the graph resources of the app's models.
	 */
	public static List<Long> getWorkflowMultiLanguageIds(String applicationId) {
		List<Long> ids = new ArrayList<>();
		for (Map<String, Object> resource : resources("m.fapplicationid = ?", applicationId)) {
			ids.add((Long) resource.get("resourceId"));
		}
		return ids;
	}

	/**
	 * The graph resources of the category's models: resourceId, number and name of the model.
	 */
	public static List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId) {
		return resources("m.fprocesscategoryid = ?", categoryId);
	}

	private static List<Map<String, Object>> resources(String condition, Object value) {
		List<Map<String, Object>> resources = new ArrayList<>();
		// Ordered by resource id, so repeated calls list resources in the same order.
		for (Map<String, Object> row : DB.query(RESOURCES + condition + " order by r.fid", new Object[] { "graph_json", value })) {
			Map<String, Object> resource = new LinkedHashMap<>();
			// Read through Number, so any integral column type gives a Long.
			resource.put("resourceId", ((Number) row.get("fid")).longValue());
			resource.put("number", row.get("fkey"));
			resource.put("name", row.get("fname"));
			resources.add(resource);
		}
		return resources;
	}

	/**
	 * The package of a language for the resources {"resourceIds": [..], "lang"}: {"lang", "items":
	 * [{"resourceId", "key", "text", "translation"}]}, the translation null where there is none yet.
	 */
	public static Map<String, Object> makeMultiLanguagePackage(Map<String, Object> multiLangDatas) {
		String lang = (String) multiLangDatas.get("lang");
		List<Map<String, Object>> items = new ArrayList<>();
		// Each id reads its graph and translations anew. Items follow resource order, then word
		// order.
		for (Object id : (List<?>) multiLangDatas.get("resourceIds")) {
			Map<String, Object> words = getMultiLanguageWords(((Number) id).longValue());
			JSONObject translated = ((JSONObject) words.get("translations")).getJSONObject(lang);
			((Map<?, ?>) words.get("words")).forEach((key, text) -> {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("resourceId", words.get("resourceId"));
				item.put("key", key);
				item.put("text", text);
				// A missing language and a missing key both give null.
				item.put("translation", translated == null ? null : translated.get(key));
				items.add(item);
			});
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("lang", lang);
		result.put("items", items);
		return result;
	}
}
