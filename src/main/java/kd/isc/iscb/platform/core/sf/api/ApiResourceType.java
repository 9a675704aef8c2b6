/*
 * Lists the internal API kinds a flow node can call. For each kind it defines how to invoke an API
 * by id and how to list its input and output parameter names with their types. ApiFunctionParser
 * picks a constant by upper-casing the node's api_type. Each call loads the API metadata by id.
 * The two names helpers flatten either metadata form into an ordered map from name to type.
 */
package kd.isc.iscb.platform.core.sf.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.api.webapi.Param;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.api.webapi.WebReqBody;
import kd.isc.iscb.platform.core.api.webapi.WebRespBody;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;

/**
 * 流程可调用的内部 API 的类别：参数名（名称 → 类型）及调用
 */
public enum ApiResourceType {
	ISC_APIC_SCRIPT {
		@Override
		public Object invoke(long apiId, Map<String, Object> input, String caller) {
			// The script API receives the caller string along with the input map.
			return IscApicUtil.invoke(ScriptApiMeta.get(apiId), input, caller);
		}

		@Override
		public Map<String, Object> getInputNames(long apiId) {
			return names(ScriptApiMeta.get(apiId).getInputs());
		}

		@Override
		public Map<String, Object> getOutputNames(long apiId) {
			return names(ScriptApiMeta.get(apiId).getOutputs());
		}
	},
	ISC_APIC_WEBAPI {
		@Override
		public Object invoke(long apiId, Map<String, Object> input, String caller) {
			// For web APIs the caller argument is not passed on; only the API and the input map
			// are.
			return WebApiDispatcher.execute(WebApi.get(apiId), input);
		}

		@Override
		public Map<String, Object> getInputNames(long apiId) {
			WebApi api = WebApi.get(apiId);
			// Input names come from the web_req_body entries of the API configuration, wrapped in
			// WebReqBody.
			return names(new WebReqBody(api.getCfg().getDynamicObjectCollection("web_req_body")).getNameToParam());
		}

		@Override
		public Map<String, Object> getOutputNames(long apiId) {
			WebApi api = WebApi.get(apiId);
			return names(new WebRespBody(api.getCfg().getDynamicObjectCollection("web_resp_body")).getNameToParam());
		}
	};

	public abstract Object invoke(long apiId, Map<String, Object> input, String caller);

	public abstract Map<String, Object> getInputNames(long apiId);

	public abstract Map<String, Object> getOutputNames(long apiId);

	private static Map<String, Object> names(IscApiParam params) {
		Map<String, Object> names = new LinkedHashMap<>();
		// LinkedHashMap keeps the declared field order. A repeated name keeps its first position
		// but takes the later type.
		for (IscApiParam.Field field : params.getFields()) {
			names.put(field.getName(), field.getDataType());
		}
		return names;
	}

	private static Map<String, Object> names(Map<String, Param> params) {
		Map<String, Object> names = new LinkedHashMap<>();
		// Same shape as the field version, with each type taken from its Param.
		for (Map.Entry<String, Param> e : params.entrySet()) {
			names.put(e.getKey(), e.getValue().getType());
		}
		return names;
	}
}
