/*
 * Helper for flow steps; any value that is not an ExprGetter, null included, is returned
 * unchanged.
 */
package kd.isc.iscb.platform.core.sf.util;

import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.util.flow.core.Execution;

public class ExprUtil {
	/** 参数的值：取值表达式计算其值，其它值原样 */
	public static Object evalAssignValue(Execution e, Object value) {
		return value instanceof ExprGetter ? ((ExprGetter) value).get(e) : value;
	}
}
