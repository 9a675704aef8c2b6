/*
 * Runs after a data copy schema is saved: it loads every enabled trigger of type "event" that
 * belongs to the saved schema and re-registers each one's event listeners, so they match the
 * schema's current state.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;

public class DataCopySchemaAfterSaveHandler implements AfterSaveHandler {

    @Override
    public void handle(DynamicObject o) {
        handleTrigger(o);
    }

    private void handleTrigger(DynamicObject o){
        QFilter qFilter=new QFilter("data_copy","=",o.getPkValue())
                .and(new QFilter("trigger_type","=","event"))
                .and("enable","=","1");
        DynamicObject[] triggers = BusinessDataServiceHelper.load("isc_data_copy_trigger", "id,enable,trigger_type,events,data_copy_id,source_schema_id,full_name,data_source_id,new_source_system_id,filter_entries,filter_column", new QFilter[]{qFilter});
        for (DynamicObject trigger:triggers){
            // Each trigger is detached before it is attached, so any registration from its earlier
            // state is dropped before the current one is added.
            DataCopyTaskUtil.detachEvents(trigger);
            DataCopyTaskUtil.attachEvents(trigger);
        }
    }
}
