// Stand-in for the Cosmic platform's save service: writes data objects to their tables.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objects) {
		return ORM.create().save(objects);
	}

	public static void update(DynamicObject object) {
		save(new DynamicObject[] { object });
	}
}
