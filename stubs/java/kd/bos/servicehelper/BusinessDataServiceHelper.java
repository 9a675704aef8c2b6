// Stand-in for the Cosmic platform's business data service: loads whole data objects (all fields, all entries;
// the field lists that callers name are a subset of that).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entity) {
		return ORM.create().newDynamicObject(entity);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return ORM.create().loadSingle(pk, entity);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		DynamicObject[] objects = ORM.create().load(entity, filters, null, 1);
		return objects.length == 0 ? null : objects[0];
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, fields, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return load(entity, fields, filters, null);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
		return ORM.create().load(entity, filters, orderBy, -1);
	}

	/** Loads the referenced objects of the objects; the stand-in loads references on first access. */
	public static void loadRefence(Object[] objects, IDataEntityType type) {
	}

	/** The objects with the keys, in the order of the keys; missing ones are left out. */
	public static DynamicObject[] load(Object[] pks, MainEntityType type) {
		List<DynamicObject> objects = new ArrayList<DynamicObject>();
		for (Object pk : pks) {
			DynamicObject object = loadSingle(type.getName(), null, new QFilter[] { new QFilter("id", "=", pk) });
			if (object != null) {
				objects.add(object);
			}
		}
		return objects.toArray(new DynamicObject[0]);
	}
}
