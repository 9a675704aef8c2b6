/*
 * Helpers used when running platform operations and building SQL filters: an operation option that
 * skips permission checks, turning a failed OperationResult into an IscBizException, normalising
 * comparison operators and adjusting their values, repeating placeholders, and testing text as an
 * identifier. parseCompareValue calls parseCompareType first, so an unsupported operator throws
 * before the value is looked at.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class CommonUtil {

	/** 不校验权限的操作选项 */
	public static OperateOption getSkipPermissionOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("skipCheckPermission", "true");
		return option;
	}

	/**
	 * 操作失败时抛出异常，异常信息为各行的错误信息
	 */
	public static void check(OperationResult result) {
		if (!result.isSuccess()) {
			StringBuilder message = new StringBuilder();
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				// The separator goes only between messages, so errors "a" and "b" give "a\r\nb"
				// with no leading line break.
				message.append(message.length() == 0 ? "" : "\r\n").append(info.getMessage());
			}
			throw new IscBizException(message.toString());
		}
	}

	/**
	 * 过滤条件的比较符转为 SQL 的比较符：=、&lt;&gt;（!=）、&gt;、&gt;=、&lt;、&lt;=、like、not like、in、not in、is null、is not null
	 */
	public static String parseCompareType(String compare) {
		// A null operator means "="; trimming, lower-casing with the ENGLISH locale and collapsing
		// whitespace turn " NOT   Like " into "not like", so the locale cannot change how the
		// keywords compare.
		String s = compare == null ? "=" : compare.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
		switch (s) {
		case "!=":
			return "<>";
		case "=":
		case "<>":
		case ">":
		case ">=":
		case "<":
		case "<=":
		case "like":
		case "not like":
		case "in":
		case "not in":
		case "is null":
		case "is not null":
			return s;
		default:
			// The message shows the operator as the caller passed it, not the normalised form.
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的比较符：%s", "CommonUtil_0",
					"isc-iscb-platform-core"), compare));
		}
	}

	/**
	 * 按比较符调整比较值：like 为包含，in 为集合，is null 没有值
	 */
	public static Object parseCompareValue(String compare, Object value) {
		String type = parseCompareType(compare);
		switch (type) {
		case "is null":
		case "is not null":
			return null;
		case "like":
		case "not like":
			String s = D.s(value);
			// Text that already holds a % is kept as given, so caller wildcards win: "abc" becomes
			// "%abc%", while "ab%" stays "ab%".
			return s == null || s.contains("%") ? s : "%" + s + "%";
		case "in":
		case "not in":
			// A collection is returned as it is, an array is wrapped as a fixed-size list view,
			// and any other value, null included, becomes a one-element list.
			if (value instanceof Collection) {
				return value;
			}
			if (value instanceof Object[]) {
				return Arrays.asList((Object[]) value);
			}
			List<Object> list = new ArrayList<Object>();
			list.add(value);
			return list;
		default:
			return value;
		}
	}

	/**
	 * count 个 item 以 separator 连接
	 */
	public static String join(int count, String item, String separator) {
		// join(3, "?", ",") gives "?,?,?"; a count of 0 gives "", and a negative count makes
		// nCopies throw IllegalArgumentException.
		return String.join(separator, Collections.nCopies(count, item));
	}

	/**
	 * 不是合法的标识（字母、数字、下划线、$、# 及点号之外的字符，如空格、引号、分号）
	 */
	public static boolean isIllegalString(String s) {
		// The pattern must match the whole text and needs at least one character, so "" is
		// illegal; \w is ASCII letters, digits and underscore, so "t.f_1$" passes and "a b" or
		// "a;" fail.
		return !s.matches("[\\w$#.]+");
	}
}
