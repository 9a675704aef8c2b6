// Stand-in for the Cosmic platform's permission service: permission items granted to users, kept in perm_user_item
// (user, app, entity, permitem).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {
	private static final String ENTITY = "perm_user_item";

	public static List<String> getUserBizApps(long userId) {
		List<String> apps = new ArrayList<String>();
		for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "app", new QFilter[] { new QFilter("user", "=", userId) })) {
			if (!apps.contains(row.getString("app"))) {
				apps.add(row.getString("app"));
			}
		}
		return apps;
	}

	/** Whether the user holds the permission item on the entity (the entity names its application). */
	public static boolean checkPermission(long userId, String appNumber, String entity, String permItemId) {
		return QueryServiceHelper.exists(ENTITY, new QFilter[] { new QFilter("user", "=", userId)
				.and("entity", "=", entity).and("permitem", "=", permItemId) });
	}

	/** Grants the items (the stand-in does not take them back: false when asked to remove). */
	public static boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
			Map<String, Map<String, List<String>>> appEntityPermItems, boolean addOrRemove, boolean includeSub) {
		if (!addOrRemove) {
			return false;
		}
		for (Map.Entry<String, Map<String, List<String>>> app : appEntityPermItems.entrySet()) {
			for (Map.Entry<String, List<String>> entity : app.getValue().entrySet()) {
				for (String item : entity.getValue()) {
					QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entity.getKey()).and("permitem", "=", item);
					DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id", new QFilter[] { filter });
					if (row == null) {
						row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
						row.set("user", userId);
						row.set("app", app.getKey());
						row.set("entity", entity.getKey());
						row.set("permitem", item);
						SaveServiceHelper.save(new DynamicObject[] { row });
					}
				}
			}
		}
		return true;
	}
}
