/*
 * Saves one data object by wrapping it in a single-element array for SaveServiceHelper.
 */
package kd.isc.iscb.platform.core.connector.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Util {
	/** 保存一个数据对象 */
	public static void save(DynamicObject object) {
		SaveServiceHelper.save(new DynamicObject[] { object });
	}
}
