/*
 * Builds and saves the version 2 custom open API record in openapi_customapi for an integration
 * API. buildOpen2ApiByDynamic loads the existing record found by the prefixed number, or creates a
 * new one. It overwrites the header fields with fixed values that route calls to the route method
 * of the dispatcher class, and copies web service base info. The subclass then rebuilds the
 * request and response entry collections, and the record is saved with the skip-permission option.
 * Subclasses supply only makeBodyEntries and makeRespEntries.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.openapi.OpenApi;
import kd.isc.iscb.platform.core.api.openapi.OpenApiBuilder;
import kd.isc.iscb.platform.core.util.CommonUtil;

public abstract class OpenApiVersion2Builder implements OpenApiBuilder {

    protected static final String DISPATCHER_CLASS_NAME = "kd.isc.iscb.platform.core.api.OpenApiVersion2Dispatcher";
    protected static final String DISPATCH_METHOD = "route";

    @Override
    public DynamicObject buildApiServiceAndSave(DynamicObject iscApi) {
        return buildOpen2ApiByDynamic(iscApi);
    }

    /**
     * 获取到发布后openapi_customapi的动态对象，如果没有对应的动态对象会创建一个“新建的”的动态对象
     */
    private DynamicObject getOpenApiDynamicObject(DynamicObject iscApi) {
        // 先检查openapi_customapi是否有数据，有就按它的pk加载
        String number = ApiClassify.getPrefix(iscApi.getDataEntityType().getName()) + iscApi.get("number");
        // OpenApi.getOpenApi finds the key in openapi_apilist; the record is then reloaded below
        // by that key from openapi_customapi.
        DynamicObject openApi = OpenApi.getOpenApi(number, "openapi_customapi");
        DynamicObject svc = null;
        if (openApi == null) {
            svc = BusinessDataServiceHelper.newDynamicObject("openapi_customapi");
            // Creator and creation time are set only on new records, so republishing keeps the
            // original ones while modifier and modifytime are rewritten every time.
            svc.set("creator", 1);
            svc.set("createtime", new Timestamp(System.currentTimeMillis()));
        } else {
            svc = BusinessDataServiceHelper.loadSingle(openApi.getPkValue(), "openapi_customapi");
        }
        return svc;
    }


    public DynamicObject buildOpen2ApiByDynamic(DynamicObject iscApi) {
        DynamicObject svc = this.getOpenApiDynamicObject(iscApi);
        String openApiNumber = getOpenApiNumber(iscApi);
        svc.set("number", openApiNumber);
        // The route path ends with the open API number; for example, number N gives
        // /v2/iscb/route/N.
        svc.set("urlformat", "/v2/iscb/route/" + openApiNumber);
        svc.set("name", iscApi.getString("name"));
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1);
        svc.set("status", "C");
        svc.set("httpmethod", 1);
        svc.set("modifier", 1);
        svc.set("version", "2");
        svc.set("modifytime", new Timestamp(System.currentTimeMillis()));
        svc.set("classname", DISPATCHER_CLASS_NAME);
        svc.set("methodname", DISPATCH_METHOD);
        svc.set("customsort", 1338403334104677376L);
        svc.set("apideftype", ApiDefType.WSDL.getCode());

        // Base info is copied before the entries are built; each make method receives svc and
        // returns the collection that is then set back on it.
        appendBaseInfo(svc, iscApi);
        svc.set("bodyentryentity", makeBodyEntries(svc, iscApi));
        svc.set("respentryentity", makeRespEntries(svc, iscApi));
        // Saved with the skip-permission option and the result handed to CommonUtil.check before
        // svc is returned.
        OperationResult result = OperationServiceHelper.executeOperate("save", "openapi_customapi", new DynamicObject[]{svc}, CommonUtil.getSkipPermissionOption());
        CommonUtil.check(result);
        return svc;
    }

    private static final String WEB_API_FIELD_NAMESPACE = "namespace";
    private static final String WEB_API_FIELD_WS_INPUT_PARAM = "wsinputparam";
    private static final String WEB_API_FIELD_WS_OUTPUT_PARAM = "wsoutputparam";
    private static final String WEB_API_FIELD_WS_METHOD_NAME = "wsmethodname";

    protected void appendBaseInfo(DynamicObject svc, DynamicObject api) {
        svc.set(WEB_API_FIELD_NAMESPACE, api.get(WEB_API_FIELD_NAMESPACE));
        svc.set(WEB_API_FIELD_WS_INPUT_PARAM, api.get(WEB_API_FIELD_WS_INPUT_PARAM));
        svc.set(WEB_API_FIELD_WS_OUTPUT_PARAM, api.get(WEB_API_FIELD_WS_OUTPUT_PARAM));
        // wsmethodname is written, with the API's number, only when the record's entity has that
        // property; the other three fields are copied unconditionally.
        if (svc.containsProperty(WEB_API_FIELD_WS_METHOD_NAME)) {
            svc.set(WEB_API_FIELD_WS_METHOD_NAME, api.get("number"));
        }
    }

    /**
     * Returns the request parameter rows that buildOpen2ApiByDynamic stores in bodyentryentity.
     */
    protected abstract DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api);

    /**
     * Returns the response parameter rows that buildOpen2ApiByDynamic stores in respentryentity.
     */
    protected abstract DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api);
}
