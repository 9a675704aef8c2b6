/*
 * Fills the microservice API document template. The input and output entry rows become tables and
 * property structures, and the samples are JSON trees with empty text. It plugs into
 * AbstractExportApiToXml by overriding its steps, reading the inputs and outputs collections with
 * the input_ and output_ field prefixes.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.util.misc.Json;

/**
 * 微服务 API（isc_apic_mservice）的 Word 文档：输入（inputs）、输出（outputs）表及样例
 */
public class MicroServiceApiToXml extends AbstractExportApiToXml {

	public MicroServiceApiToXml(DynamicObject api, ApiInfo apiInfo) {
		super(api);
		// apiInfo is an inherited field set after super(api), so code run by the superclass
		// constructor sees it unset.
		this.apiInfo = apiInfo;
	}

	@Override
	protected String getFileName() {
		return MSERVICE_TEMPLATE;
	}

	@Override
	protected void setInputTable() {
		setTable(api.getDynamicObjectCollection("inputs"), "input_field", null, true);
	}

	@Override
	protected void setOutputTable() {
		setTable(api.getDynamicObjectCollection("outputs"), "output_field", null, false);
	}

	@Override
	protected void setInputApiStruct(DynamicObjectCollection puts, Map<String, ApiToXmlPropStruct> apiStruct,
			List<DynamicObject> supplier) {
		setApiStruct(puts, "input_", apiStruct, supplier);
	}

	@Override
	protected void setOutputApiStruct(DynamicObjectCollection puts, Map<String, ApiToXmlPropStruct> apiStruct,
			List<DynamicObject> supplier) {
		setApiStruct(puts, "output_", apiStruct, supplier);
	}

	/**
	 * apiStruct is keyed by field name, so a repeated name keeps the last row's structure while
	 * supplier still receives every row in order.
	 */
	private static void setApiStruct(DynamicObjectCollection puts, String prefix,
			Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
		for (DynamicObject put : puts) {
			String name = put.getString(prefix + "field");
			// is_array is read with the prefix, but required and default_value are read without
			// it. A missing property gives false or null instead of failing.
			apiStruct.put(name, new ApiToXmlPropStruct(name, put.getString(prefix + "data_type"),
					put.getString(prefix + "description"), put.containsProperty(prefix + "is_array") && put.getBoolean(prefix + "is_array"),
					put.containsProperty("required") && put.getBoolean("required"),
					put.containsProperty("default_value") ? put.get("default_value") : null));
			supplier.add(put);
		}
	}

	/** 样例：字段树的 JSON，各字段为空文本 */
	@Override
	protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
		// Pretty-printed JSON built only from requires; meta and isInput are not used.
		info.put(sampleName, Json.toString(sample(requires), true));
	}

	@SuppressWarnings("unchecked")
	private static Object sample(Object node) {
		// Every non-map leaf, lists included, becomes empty text; {a:{b:1},c:[1]} gives
		// {"a":{"b":""},"c":""}.
		if (!(node instanceof Map)) {
			return "";
		}
		// LinkedHashMap keeps the keys in the source map's iteration order.
		Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
			map.put(e.getKey(), sample(e.getValue()));
		}
		return map;
	}
}
