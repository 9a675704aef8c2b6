/*
 * Turns a throwable into display text through StringUtil.toString.
 */
package kd.isc.iscb.platform.core;

import kd.isc.iscb.util.misc.StringUtil;

public class ShowStackTraceUtil {
	/** 错误信息及其堆栈 */
	public static String getErrorMsg(Throwable e) {
		return StringUtil.toString(e);
	}
}
