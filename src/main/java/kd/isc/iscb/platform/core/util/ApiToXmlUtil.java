package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * API 文档中的字段
 */
public class ApiToXmlUtil {

	/** 数据类型的说明：集成对象的类型（如 string、int、entity:xxx）为中文名称，未知的原样 */
	public static String translateType(String dataType) {
		if (dataType == null) {
			return "";
		}
		String type = dataType.toLowerCase();
		if (isRef(type)) {
			return ResManager.loadKDString("集成对象", "ApiToXmlUtil_0", "isc-iscb-platform-core") + "("
					+ dataType.substring(dataType.indexOf(':') + 1) + ")";
		}
		switch (type) {
		case "string":
		case "text":
			return ResManager.loadKDString("字符串", "ApiToXmlUtil_1", "isc-iscb-platform-core");
		case "int":
		case "integer":
		case "long":
		case "bigint":
			return ResManager.loadKDString("整数", "ApiToXmlUtil_2", "isc-iscb-platform-core");
		case "decimal":
		case "number":
		case "double":
			return ResManager.loadKDString("数值", "ApiToXmlUtil_3", "isc-iscb-platform-core");
		case "boolean":
			return ResManager.loadKDString("布尔", "ApiToXmlUtil_4", "isc-iscb-platform-core");
		case "date":
		case "datetime":
		case "timestamp":
			return ResManager.loadKDString("日期时间", "ApiToXmlUtil_5", "isc-iscb-platform-core");
		default:
			return dataType;
		}
	}

	/** 引用集成对象的类型（entity:xxx、struct:xxx） */
	public static boolean isRef(String dataType) {
		return dataType != null && dataType.matches("(?i)(entity|struct):.+");
	}
}
