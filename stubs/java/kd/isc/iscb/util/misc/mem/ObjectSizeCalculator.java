// Replacement for ISC's utility module: the estimated memory size of values (DbUtil's estimate), leaving out
// objects of the classes that the registered filters ignore.
package kd.isc.iscb.util.misc.mem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.isc.iscb.util.db.DbUtil;

public final class ObjectSizeCalculator {
	private static final List<ClassFilter> filters = new CopyOnWriteArrayList<ClassFilter>();

	private ObjectSizeCalculator() {
	}

	public static void registerFilter(ClassFilter filter) {
		filters.add(filter);
	}

	public static long getObjectSize(Object value) {
		if (value == null || value instanceof ObjectSizeIgnored) {
			return 0;
		}
		for (ClassFilter filter : filters) {
			if (filter.isIgnored(value.getClass())) {
				return 0;
			}
		}
		return DbUtil.getObjectSize(value);
	}
}
