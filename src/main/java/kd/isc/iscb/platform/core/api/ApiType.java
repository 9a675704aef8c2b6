/*
 * Links three API definition entities to the script function built for each. getType finds the
 * constant by entity number, and generateFunc turns an ApiInfo into a NativeFunction. EXTERNAL and
 * INTERNAL build function objects directly from the API id and caller number. WEBAPI instead
 * builds a resource from the stored config and evaluates it.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public enum ApiType {
    EXTERNAL("isc_apic_for_external_api") {
        @Override
        public NativeFunction generateFunc(ApiInfo apiInfo) {
            return new ExternalApiFunc(apiInfo.getApiId(), apiInfo.getCallerNumber());
        }
    },
    INTERNAL("isc_apic_script") {
        @Override
        public NativeFunction generateFunc(ApiInfo apiInfo) {
            return new ScriptApiFunc(apiInfo.getApiId(), apiInfo.getCallerNumber());
        }
    },
    WEBAPI("isc_apic_webapi") {
        @Override
        public NativeFunction generateFunc(ApiInfo apiInfo) {
            // The caller number is not used on this path; the function comes only from the stored
            // web API config.
            long apiId = apiInfo.getApiId();
            WebApi webApi = WebApi.get(apiId);
            DynamicObject cfg = webApi.getCfg();
            String name = cfg.getString("number");
            String title = cfg.getString("name");
            Resource resource = ResourceCategory.ISC_APIC_WEBAPI.create(apiId, name, title);
            // The resource is evaluated with a null argument and the result is cast, so a resource
            // that does not yield a NativeFunction throws ClassCastException.
            return (NativeFunction) resource.eval(null);
        }
    };
    private final String metaNumber;

    ApiType(String metaNumber) {
        this.metaNumber = metaNumber;
    }

    public String getMetaNumber() {
        return metaNumber;
    }


    public abstract NativeFunction generateFunc(ApiInfo apiInfo);

    public static ApiType getType(String metaNumber) {
        for (ApiType apiType : ApiType.values()) {
            if (apiType.getMetaNumber().equals(metaNumber)) {
                return apiType;
            }
        }
        // No constant matched, which includes null input, so this fails rather than returning
        // null.
        throw new IscBizException(String.format(ResManager.loadKDString("根据元数据编码[%s]找不到对应的API处理类", "ApiType_2", "isc-iscb-platform-core"), metaNumber));
    }
}
