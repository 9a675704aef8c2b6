/*
 * Publishes, disables and removes the open API record for one integration API object. The
 * constructor picks a builder once. It uses the version 2 factory builder when
 * ApiUtil.isVersion2Api holds, and the version 1 builder otherwise. The public methods then branch
 * on the same check. Version 2 records in openapi_customapi are disabled by saving them with
 * changed flags. Version 1 records in openapi_apilist are deleted outright, which also happens
 * just before each version 1 rebuild.
 */
package kd.isc.iscb.platform.core.api.openapi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.api.openapi.v1.OpenApiVersion1Builder;
import kd.isc.iscb.platform.core.api.openapi.v2.OpenApiVersion2BuilderFactory;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;

public class OpenApi implements OpenApiConstFields {

    private DynamicObject iscApi;
    private OpenApiBuilder builder;

    public OpenApi(DynamicObject iscApi) {
        this.iscApi = iscApi;
        if (ApiUtil.isVersion2Api(iscApi)) {
            builder = OpenApiVersion2BuilderFactory.getBuilder(iscApi);
        } else {
            builder = new OpenApiVersion1Builder();
        }
    }

    public DynamicObject buildOpenApiAndSave() {
        // A version 1 record is deleted before building, so the builder starts without the old
        // list entry; version 2 builders instead load and overwrite their existing record.
        if (!ApiUtil.isVersion2Api(iscApi)) {
            delete();
        }
        return builder.buildApiServiceAndSave(iscApi);
    }

    public void disable() {
        if (ApiUtil.isVersion2Api(iscApi)) {
            String number = getApiNumber();
            DynamicObject obj = getOpenApi(number, "openapi_customapi");
            if (obj != null) {
                // Only the status and enable flags change before the save, so the version 2 record
                // is kept but switched off.
                obj.set("status", "D");
                obj.set("enable", "0");
                OperationResult result = OperationServiceHelper.executeOperate("save", "openapi_customapi", new DynamicObject[] { obj }, CommonUtil.getSkipPermissionOption());
                CommonUtil.check(result);
            }
        } else {
            this.delete();
        }
    }

    public void delete() {
        String number = getApiNumber();
        DynamicObject obj = getOpenApi(number, "openapi_apilist");
        if (obj != null) {
            obj.set("status", "D");
            obj.set("enable", "0");
            OperationResult result = OperationServiceHelper.executeOperate("delete", "openapi_apilist", new DynamicObject[] { obj }, CommonUtil.getSkipPermissionOption());
            CommonUtil.check(result);
        }
    }

    private String getApiNumber() {
        // Key is the prefix that ApiClassify derives from the entity type name, followed by the
        // API's number; OpenApiVersion2Builder builds the same key for its lookup.
        return ApiClassify.getPrefix(iscApi.getDataEntityType().getName()) + iscApi.get("number");
    }

    /**
     * Queries at most one primary key in openapi_apilist that matches the number, the iscb
     * application and apiservicetype 2. It then loads that key from the given entity, which may be
     * openapi_customapi, and returns null when nothing matches.
     */
    public static DynamicObject getOpenApi(String number, String entity) {
        QFilter[] filters = QFilterUtil.builder()
                .put("number", "=", number)
                .put("appid.number", "=", "iscb")
                .put("apiservicetype", "=", "2")
                .build();
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("openapi_apilist", filters, null, 1);
        if (pks.size() == 1) {
            return BusinessDataServiceHelper.loadSingle(pks.get(0), entity);
        }
        return null;
    }
}
