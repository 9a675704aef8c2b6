/*
 * Publishes an integration API as an openapi_apilist record. The API's entity chooses the
 * dispatcher plugin class and the URL. The record's fields are then filled in, and the record is
 * saved through the "save" operation with the skip-permission option. The save result goes through
 * CommonUtil.check before the new record is returned.
 */
package kd.isc.iscb.platform.core.api.openapi.v1;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.api.DcTriggerApiDispatcher;
import kd.isc.iscb.platform.core.api.ExternalApiDispatcher;
import kd.isc.iscb.platform.core.api.ScriptApiDispatcher;
import kd.isc.iscb.platform.core.api.ServiceFlowApiDispatcher;
import kd.isc.iscb.platform.core.api.openapi.OpenApiBuilder;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 开放平台 1.0 版本的 API（openapi_apilist）：由 API 种类的转发插件处理。集成 API、外部系统 API 以 URL 末段为
 * API 编码，启动方案 API、服务流程 API 以查询参数 apiNumber 为 API 编码。
 */
public class OpenApiVersion1Builder implements OpenApiBuilder {

	@Override
	public DynamicObject buildApiServiceAndSave(DynamicObject iscApi) {
		String entity = iscApi.getDataEntityType().getName();
		String number = iscApi.getString("number");
		Class<?> dispatcher;
		String url;
		// Script and external APIs put the number in the URL path; launch-scheme and service flow
		// APIs pass it as the apiNumber query parameter. For example, a script API numbered
		// "ORDER" gets /app/iscb/ORDER.
		switch (entity) {
		case "isc_apic_script":
			dispatcher = ScriptApiDispatcher.class;
			url = "/app/iscb/" + number;
			break;
		case "isc_apic_for_external_api":
			dispatcher = ExternalApiDispatcher.class;
			url = "/app/iscb/" + number;
			break;
		case "isc_apic_by_dc_trigger":
			dispatcher = DcTriggerApiDispatcher.class;
			url = DcTriggerApiDispatcher.DC_TRIGGER_API_DISPATCHER + "?apiNumber=" + number;
			break;
		case "isc_apic_by_sf":
			dispatcher = ServiceFlowApiDispatcher.class;
			url = "/app/iscb/ServiceFlowApiDispatcher?apiNumber=" + number;
			break;
		// Any other entity, for example isc_apic_by_vc, raises IscBizException before any record
		// is created.
		default:
			throw new IscBizException(String.format(ResManager.loadKDString("API（%s）只能发布为开放平台2.0版本的API。",
					"OpenApiVersion1Builder_0", "isc-iscb-platform-core"), number));
		}
		DynamicObject svc = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
		// The number is the kind prefix followed by the API number, built by the interface default
		// getOpenApiNumber.
		svc.set("number", getOpenApiNumber(iscApi));
		svc.set("name", iscApi.getString("name"));
		svc.set("appid", "TV3/VDJ86RC");
		svc.set("apiservicetype", 2);
		svc.set("enable", "1");
		svc.set("status", "C");
		svc.set("urlformat", url);
		svc.set("httpmethod", 1);
		// The plugin JSON registers the chosen dispatcher by its fully qualified class name,
		// spliced directly into the JSON text.
		svc.set("plugin", "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"" + dispatcher.getName() + "\",\"Enabled\":true,\"rowKey\":null}]");
		svc.set("creator", 1);
		svc.set("createtime", new Timestamp(System.currentTimeMillis()));
		OperationResult result = OperationServiceHelper.executeOperate("save", "openapi_apilist", new DynamicObject[] { svc },
				CommonUtil.getSkipPermissionOption());
		// The save result is handed to CommonUtil.check before the saved record is returned to the
		// caller.
		CommonUtil.check(result);
		return svc;
	}
}
