// Stand-in for the Cosmic platform's query service.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		// fields is ignored; the platform returns only the selected fields, this stub the whole
		// object.
		DynamicObject[] objects = ORM.create().load(entity, filters, null, 1);
		return objects.length == 0 ? null : objects[0];
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return queryOne(entity, null, filters) != null;
	}

	public static boolean exists(String entity, Object pk) {
		return exists(entity, new QFilter[] { new QFilter("id", "=", pk) });
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
		List<Object> pks = new ArrayList<Object>();
		for (DynamicObject object : ORM.create().load(entity, filters, orderBy, top)) {
			pks.add(object.getPkValue());
		}
		return pks;
	}
}
