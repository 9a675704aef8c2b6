/*
 * Turns a record of one integration-platform entity type into a property map with the keys number,
 * name, schemaid and desc, choosing the routine by the enum constant whose name equals the entity
 * name. getMeta finds that constant and falls back to default_meta. Constants without a body, and
 * the two that call super, use the base getProperties, which reads the given object directly. Many
 * overrides first reload the record by primary key with BusinessDataServiceHelper.loadSingle and
 * take number and name from it or from a referenced object such as a flow, connector or message
 * queue. Some constants read the operation key from AfterOperationArgs and build a detailed desc
 * only for "save".
 */
package kd.isc.iscb.platform.core.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * getMeta matches constants against the entity name with name(), so a constant must be spelled
 * exactly like its entity. Most overrides repeat that name in loadSingle; isc_service_flow_editor
 * instead loads isc_service_flow.
 */
public enum IscMetaEnum {

    /**
     * Reloads the job instance and uses its "type" field as number and "title" as name. schemaid
     * comes from the id field of the passed object, not from the reloaded record.
     */
    isc_job_inst {
        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_job_inst");
            // A capacity of 5 fits the four keys written here without a resize.
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.get("type"));
            properties.put(NAME, object.get("title"));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },
    /**
     * Number and name are read from the message_queue object referenced by the reloaded record,
     * not from the received-data row itself.
     */
    isc_mq_data_received {
        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_mq_data_received");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.getDynamicObject("message_queue").get(NUMBER));
            properties.put(NAME, object.getDynamicObject("message_queue").get(NAME));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },
    /**
     * Follows the same steps as isc_mq_data_received but reloads the published-data entity before
     * reading its message_queue reference.
     */
    isc_mq_data_published {
        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_mq_data_published");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.getDynamicObject("message_queue").get(NUMBER));
            properties.put(NAME, object.getDynamicObject("message_queue").get(NAME));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },
    /**
     * The label comes from the data_copy_execution referenced by the reloaded log row. schemaid is
     * the log's own id from the passed object.
     */
    isc_data_copy_exec_log {
        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_data_copy_exec_log");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.getDynamicObject("data_copy_execution").get(NUMBER));
            properties.put(NAME, object.getDynamicObject("data_copy_execution").get(NAME));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },
    /**
     * Constants without a body inherit the base getProperties. That method reads number and name
     * from the passed object as it stands, with no reload.
     */
    isc_metadata_schema,
    isc_data_copy_trigger,
    isc_data_copy_execution,
    isc_service_flow,
    /**
     * Number is the instance's own number and name is the referenced flow's "name" field. That
     * literal is the same key that NAME holds.
     */
    isc_sf_proc_inst {
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_sf_proc_inst");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.get(NUMBER));
            properties.put(NAME, object.getDynamicObject("flow").get("name"));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },
    isc_export_file_trigger,
    isc_import_file_trigger,
    /**
     * Reloads the export job and copies its own number and name. isc_import_file_job follows the
     * same pattern.
     */
    isc_export_file_job {
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_export_file_job");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.get(NUMBER));
            properties.put(NAME, object.get(NAME));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },
    /**
     * Same steps as isc_export_file_job, but this reloads from the import-job entity.
     */
    isc_import_file_job {
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_import_file_job");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.get(NUMBER));
            properties.put(NAME, object.get(NAME));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },

    isc_database_link,
    isc_mq_server,
    /**
     * Uses the passed object without a reload. Its id goes into desc and schemaid is always 0L.
     * For example, a connection type with id 123 yields desc 123 and schemaid 0.
     */
    isc_connection_type {
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            Map<String, Object> properties = new HashMap<>();
            properties.put(NUMBER, object.get(NUMBER));
            properties.put(NAME, object.get(NAME));
            properties.put(DESC, object.get(ID));
            properties.put(SCHEMAID, 0L);
            return properties;
        }
    },
    isc_apic_for_external_api,
    isc_apic_by_sf,
    isc_apic_by_meta_schema,
    isc_apic_by_vc,
    isc_apic_by_dc_schema,
    isc_apic_by_dc_trigger,
    isc_apic_script,
    isc_apic_mservice,
    isc_call_api_by_evt,
    isc_call_api_by_mq,
    isc_call_api_by_timer,
    isc_mq_publisher,
    isc_mq_subscriber,
    isc_mq_bill_data_pub,
    isc_mq_bill_data_sub,
    /**
     * Number and name come from the "dblink" object referenced by the reloaded notification, read
     * with literal keys that equal NUMBER and NAME.
     */
    isc_link_notification {
        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_link_notification");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put(NUMBER, object.getDynamicObject("dblink").get("number"));
            properties.put(NAME, object.getDynamicObject("dblink").get("name"));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },
    isc_message_notification{
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Replaces the parameter with the stored record so that the base method reads
            // persisted number, name and primary key instead of the operation's copy.
            object = BusinessDataServiceHelper.loadSingle(object.getPkValue(), "isc_message_notification");
            return super.getProperties(object, args);
        }
    },

    /**
     * Labels the notification with the number and name of its referenced flow, taken from the
     * reloaded record.
     */
    isc_flow_notification {
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_flow_notification");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.getDynamicObject("flow").get(NUMBER));
            properties.put(NAME, object.getDynamicObject("flow").get(NAME));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },
    isc_custom_function,
    /**
     * Mixes two sources: number is the execution's own, while name belongs to the referenced
     * data_comp object.
     */
    isc_data_comp_exe {
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_data_comp_exe");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.get(NUMBER));
            properties.put(NAME, object.getDynamicObject("data_comp").get(NAME));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },
    /**
     * Works on the passed object without a reload. desc is filled only for the "save" operation
     * and is empty for every other key.
     */
    isc_job_mutex {
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.get(NUMBER));
            properties.put(NAME, object.get(NAME));
            Object id = object.getPkValue();
            // The primary key is preferred. When it is null, the id field of the object is used
            // instead.
            properties.put(SCHEMAID, id != null ? id : object.get(ID));
            if ("save".equals(args.getOperationKey())) {
                // Each label is a localized template loaded by key and filled with String.format,
                // and the two parts are joined by a newline. For example, max_threads 4 and scope
                // S give "最大线程数：4" then "范围：S".
                properties.put(DESC, String.format(ResManager.loadKDString("最大线程数：%s", "IscMetaEnum_66", "isc-iscb-platform-core", new Object[0]), object.get("max_threads")) + "\n" + String.format(ResManager.loadKDString("范围：%s", "IscMetaEnum_67", "isc-iscb-platform-core", new Object[0]), object.get("scope")));
            } else {
                properties.put(DESC, "");
            }
            return properties;
        }
    },
    isc_data_comp,
    isc_data_source,
    isc_value_conver_rule,
    isc_data_copy,
    /**
     * No reload: the referenced flow supplies number, name and schemaid. desc is a fixed localized
     * label meaning service-flow event compensation.
     */
    isc_sf_event_param {
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            DynamicObject flow = object.getDynamicObject("flow");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put(NUMBER, flow.get(NUMBER));
            properties.put(NAME, flow.get(NAME));
            properties.put(SCHEMAID, flow.getPkValue());
            properties.put(DESC, ResManager.loadKDString("服务流程事件补偿", "IscMetaEnum_43", "isc-iscb-platform-core", new Object[0]));
            return properties;
        }
    },
    /**
     * Mirrors isc_sf_event_param but reads from the referenced "trigger". Its fixed desc labels
     * start-scheme event compensation.
     */
    isc_event_trigger_param {
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            DynamicObject trigger = object.getDynamicObject("trigger");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put(NUMBER, trigger.get(NUMBER));
            properties.put(NAME, trigger.get(NAME));
            properties.put(SCHEMAID, trigger.getPkValue());
            properties.put(DESC, ResManager.loadKDString("启动方案事件补偿", "IscMetaEnum_45", "isc-iscb-platform-core", new Object[0]));
            return properties;
        }
    },
    /**
     * Reads the connector referenced by the deployment record and uses that connector's primary
     * key as schemaid. desc is left empty.
     */
    isc_connector_deploy {
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            DynamicObject connector = object.getDynamicObject("connector");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put(NUMBER, connector.get(NUMBER));
            properties.put(NAME, connector.get(NAME));
            properties.put(SCHEMAID, connector.getPkValue());
            properties.put(DESC, "");
            return properties;
        }
    },
    /**
     * Delegates to isc_connector_deploy, so any change there also affects this constant,
     * isc_ierp_connector_deploy and isc_eas_connector_deploy.
     */
    isc_connector_deploy_test{
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            return isc_connector_deploy.getProperties(object,args);
        }
    },
    isc_ierp_connector_deploy{
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            return isc_connector_deploy.getProperties(object,args);
        }
    },
    isc_eas_connector_deploy{
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            return isc_connector_deploy.getProperties(object,args);
        }
    },
    /**
     * schemaid is always set, using the primary key with the id field as fallback. Number, name
     * and desc are added only on "save".
     */
    isc_env_variable{
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            Map<String, Object> properties = new HashMap<String, Object>(4);
            Object id = object.getPkValue();
            properties.put(SCHEMAID, id != null ? id : object.get(ID));
            // For any other operation key the map holds schemaid alone, so a caller's get on
            // number, name or desc returns null.
            if ("save".equals(args.getOperationKey())) {
                properties.put(DESC, getIscVariableDesc(object));
                properties.put(NUMBER, object.get(NUMBER));
                properties.put(NAME, object.get(NAME));
            }
            return properties;
        }

        // Builds six newline-separated localized lines: number, name, type name, is_array,
        // description and value. "type" is cast to DynamicObject and its name is read from it.
        private Object getIscVariableDesc(DynamicObject object) {
            StringBuilder str = new StringBuilder();
            str.append(String.format(ResManager.loadKDString("编码：%1$s", "IscMetaEnum_49", "isc-iscb-platform-core", new Object[0]), object.get(NUMBER)));
            str.append('\n').append(String.format(ResManager.loadKDString("名称：%1$s", "IscMetaEnum_68", "isc-iscb-platform-core", new Object[0]), object.get(NAME)));
            DynamicObject type = (DynamicObject)object.get("type");
            str.append('\n').append(String.format(ResManager.loadKDString("类型：%1$s", "IscMetaEnum_69", "isc-iscb-platform-core", new Object[0]), type.get(NAME)));
            str.append('\n').append(String.format(ResManager.loadKDString("是否数组：%1$s", "IscMetaEnum_70", "isc-iscb-platform-core", new Object[0]), object.get("is_array")));
            str.append('\n').append(String.format(ResManager.loadKDString("描述：%1$s", "IscMetaEnum_71", "isc-iscb-platform-core", new Object[0]), object.get("description")));
            str.append('\n').append(String.format(ResManager.loadKDString("变量值：%1$s", "IscMetaEnum_72", "isc-iscb-platform-core", new Object[0]), object.get("value")));
            return str.toString();
        }
    },
    /**
     * Not tied to a single record. Number is the fixed entity name, name is a localized label,
     * schemaid is null, and desc lists the current parameter values.
     */
    isc_app_params{
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            Map<String, Object> properties = new HashMap<String, Object>(4);
            properties.put(NUMBER, "isc_app_params");
            properties.put(NAME, ResManager.loadKDString("集成云应用参数", "IscMetaEnum_55", "isc-iscb-platform-core", new Object[0]));
            properties.put(SCHEMAID, null);
            properties.put(DESC, getAppParamsDesc(object));
            return properties;
        }

        // Each setting becomes one line of localized label plus value, taken from the parameter
        // object's fields in a fixed order.
        private Object getAppParamsDesc(DynamicObject object) {
            StringBuilder str = new StringBuilder();
            str.append(String.format(ResManager.loadKDString("集成云业务调用全链路追溯:%s", "IscMetaEnum_56", "isc-iscb-platform-core", new Object[0]), object.get("enable_trace")));
            str.append('\n').append(String.format(ResManager.loadKDString("苍穹事件推送方式:%s", "IscMetaEnum_73", "isc-iscb-platform-core", new Object[0]), object.get("event_push_type")));
            str.append('\n').append(String.format(ResManager.loadKDString("仅启用的资源才允许执行:%s", "IscMetaEnum_74", "isc-iscb-platform-core", new Object[0]), object.get("enable_control")));
            str.append('\n').append(String.format(ResManager.loadKDString("记录http追溯信息:%s", "IscMetaEnum_75", "isc-iscb-platform-core", new Object[0]), object.get("enable_http_trace")));
            str.append('\n').append(String.format(ResManager.loadKDString("转储日志到ES（全文检索）:%s", "IscMetaEnum_76", "isc-iscb-platform-core", new Object[0]), object.get("enable_isc_es")));
            // The retention-days entry is appended only when the D.x check on enable_isc_es
            // passes. It uses a tab, so it stays on the same line as the ES setting.
            if (D.x(object.get("enable_isc_es"))) {
                str.append('\t').append(String.format(ResManager.loadKDString("数据库保留天数:%s", "IscMetaEnum_77", "isc-iscb-platform-core", new Object[0]), object.get("max_db_exist_days")));
            }  return str.toString();
        }
    },
    isc_service_flow_editor{

        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // The editor form's record is reloaded as an isc_service_flow entity, and the base
            // method then reads that stored flow.
            object = BusinessDataServiceHelper.loadSingle(object.getPkValue(),"isc_service_flow");
            return super.getProperties(object, args);
        }
    },
    /**
     * Returned by getMeta for any name that matches no constant, so unknown entities get the base
     * behaviour.
     */
    default_meta,
    /**
     * Reads fields of the resource recorded in the recycle entry: res_number, res_name, and
     * res_type as desc. schemaid is the reloaded entry's own primary key.
     */
    isc_res_recycle {
        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_res_recycle");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.get("res_number"));
            properties.put(NAME, object.get("res_name"));
            properties.put(SCHEMAID, object.getPkValue());
            properties.put(DESC, object.get("res_type"));
            return properties;
        }
    },
    /**
     * Same mapping as isc_res_recycle, but the fields are read from the reloaded history entry.
     */
    isc_res_history {
        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_res_history");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.get("res_number"));
            properties.put(NAME, object.get("res_name"));
            properties.put(SCHEMAID, object.getPkValue());
            properties.put(DESC, object.get("res_type"));
            return properties;
        }
    },
    /**
     * Puts no desc key, so the map holds three entries and a caller's get on DESC returns null.
     */
    isc_dc_bill_notify {
        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_dc_bill_notify");
            Map<String, Object> properties = new HashMap<String, Object>(5);
            properties.put(NUMBER, object.get(NUMBER));
            properties.put(NAME, object.get(NAME));
            properties.put(SCHEMAID, object.getPkValue());
            return properties;
        }
    };

    /**
     * Keys of the returned map. NUMBER, NAME and ID are also used as field names when reading
     * records.
     */
    public static final String ID ="id";
    public static final String DESC = "desc";
    public static final String SCHEMAID = "schemaid";
    public static final String NAME = "name";
    public static final String NUMBER = "number";


    /**
     * Scans all constants with a case-sensitive comparison. A null or unknown name matches
     * nothing, because equals(null) is false, so default_meta is returned.
     */
    public static IscMetaEnum getMeta(String name) {
        for (IscMetaEnum value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return default_meta;
    }



    /**
     * Default mapping: number and name are read from the passed object, schemaid is its primary
     * key or else its id field, and desc is empty. Overrides that reload and then call this method
     * make it read stored data.
     */
    public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
        Map<String, Object> properties = new HashMap<String, Object>(5);
        properties.put(NUMBER, object.get(NUMBER));
        properties.put(NAME, object.get(NAME));
        Object id = object.getPkValue();
        properties.put(SCHEMAID, id != null ? id : object.get(ID));
        properties.put(DESC, "");
        return properties;
    }
}
