/*
 * Tells whether an API record uses version 2 of the open API format, from its entity type and an
 * optional version field.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class ApiUtil {
    /**
     * 判断是否为版本2的API
     * @param api
     * @return
     */
    public static boolean isVersion2Api(DynamicObject api) {
        if ("isc_apic_webapi".equals(api.getDataEntityType().getName()))
            return true;
        DataEntityPropertyCollection properties = api.getDataEntityType().getProperties();
        // The property check avoids reading a field the entity lacks; only the exact string "2"
        // counts.
        return properties.get("openapi_version") != null && "2".equals(api.get("openapi_version"));
    }
}
