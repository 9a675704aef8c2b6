/*
 * Maps entity type keys to the pre-handler that prepares their incoming data. The map is filled
 * once in a static initializer and read through get. Several keys use the same handler class, but
 * each key gets its own instance.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.dts.handler.iscx.DataFlowResourcePreHandler;
import kd.isc.iscb.platform.core.dts.handler.iscx.DataFlowTriggerPreHandler;

public class PreHandlerFactory {
    /**
     * Written only by the static block below and only read afterwards.
     */
    private static Map<String, PreHandler> factory = new HashMap<>();
    static{
        factory.put("isc_metadata_schema", new MetaSchemaPreHandler());
        // The event, message-queue and timer variants of the call-API schema all use
        // ApiSchemaPreHandler.
        factory.put("isc_call_api_by_evt", new ApiSchemaPreHandler());
        factory.put("isc_call_api_by_mq", new ApiSchemaPreHandler());
        factory.put("isc_call_api_by_timer", new ApiSchemaPreHandler());
        factory.put("isc_service_flow", new ServiceFlowPreHandler());
        factory.put("isc_data_copy", new DataCopySchemaPreHandler());
        factory.put("isc_data_copy_trigger", new DataCopyTriggerPreHandler());
        factory.put("isc_data_source", new DataSourcePreHandler());
        factory.put("dbc_table_copy", new TableCopyPreHandler());
        factory.put("dbc_database", new DbcDatabasePreHandler());
        factory.put("iscx_data_flow_trigger", new DataFlowTriggerPreHandler());
        factory.put("iscx_resource", new DataFlowResourcePreHandler());
        factory.put("isc_apic_webapi", new IscbApiPreHandler());
        factory.put("isc_apic_script", new IscbApiPreHandler());
        factory.put("isc_apic_for_external_api", new IscbApiPreHandler());
        factory.put("isc_apic_mservice", new IscbApiPreHandler());
    }

    /**
     * Returns null for any key not registered above, so callers get null for entity types that
     * have no pre-handler.
     */
    public static PreHandler get(String key){
        return factory.get(key);
    }
}
