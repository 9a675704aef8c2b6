/*
 * Chooses the version 2 builder for an integration API from the name of its entity type, as used
 * by OpenApi when ApiUtil.isVersion2Api holds.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;

public class OpenApiVersion2BuilderFactory {

    public static OpenApiVersion2Builder getBuilder(DynamicObject iscApi) {
        IDataEntityType type = iscApi.getDataEntityType();
        String name = type.getName();
        // Each call returns a new builder instance. Nine entity type names are supported, and the
        // name must match exactly. For example, isc_apic_webapi yields OpenApiFromIscWebApi.
        switch (name) {
            case "isc_apic_script":
                return new OpenApiFromIscScriptApi();
            case "isc_apic_by_meta_schema":
                return new OpenApiFormIscMetaApi();
            case "isc_apic_by_dc_schema":
                return new OpenApiFormIscDCSchemaApi();
            case "isc_apic_by_dc_trigger":
                return new OpenApiFormIscDCTriggerApi();
            case "isc_apic_by_vc":
                return new OpenApiFormIscVCApi();
            case "isc_apic_by_sf":
                return new OpenApiFormIscFlowApi();
            case "isc_apic_for_external_api":
                return new OpenApiFormIscExternalApi();
            case "isc_apic_mservice":
                return new OpenApiFormIscMServiceApi();
            case "isc_apic_webapi":
                return new OpenApiFromIscWebApi();
            default:
                // Any other type name throws UnsupportedOperationException, whose localized
                // message carries the type's alias and name, so OpenApi construction fails for it.
                throw new UnsupportedOperationException(
                        String.format(ResManager.loadKDString("不支持【%1$s(%2$s)】发布为开放平台2.0版本API", "OpenApiVersion2BuilderFactory_2", "isc-iscb-platform-core", new Object[0]), type.getAlias(), type.getName()));
        }
    }

}
