/*
 * Keeps the event subscription rows of an event-triggered trigger in step with its comma-separated
 * events field. detachEvents deletes every subscription of the trigger. attachEvents adds one
 * subscription per event and copies the trigger's source settings into each. attachEvents does not
 * remove existing rows, so re-attaching a trigger calls for detachEvents first to avoid duplicate
 * subscriptions.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 事件触发的启动方案挂接的事件：每个事件一条订阅（isc_dc_event_subscription），
 * 记录来源数据源、来源对象、事件及过滤条件
 */
public class DataCopyTaskUtil {
	private static final String SUBSCRIPTION = "isc_dc_event_subscription";

	public static void detachEvents(DynamicObject trigger) {
		ORM.create().delete(SUBSCRIPTION, new QFilter[] { new QFilter("trigger", "=", trigger.getPkValue()) });
	}

	public static void attachEvents(DynamicObject trigger) {
		String events = D.s(trigger.get("events"));
		// A trigger without events gets no subscriptions.
		if (events == null) {
			return;
		}
		List<DynamicObject> subscriptions = new ArrayList<DynamicObject>();
		// For example, "save, submit" yields two subscriptions with the events "save" and
		// "submit", trimmed of spaces.
		for (String event : events.split(",")) {
			DynamicObject subscription = BusinessDataServiceHelper.newDynamicObject(SUBSCRIPTION);
			subscription.set("trigger", trigger.getPkValue());
			subscription.set("event", event.trim());
			subscription.set("full_name", trigger.get("full_name"));
			subscription.set("data_source", trigger.get("data_source_id"));
			subscription.set("filter_entries", trigger.get("filter_entries"));
			subscription.set("filter_column", trigger.get("filter_column"));
			subscriptions.add(subscription);
		}
		// All subscriptions are saved together in one call.
		SaveServiceHelper.save(subscriptions.toArray(new DynamicObject[0]));
	}
}
