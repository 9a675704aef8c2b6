/*
 * Fetches the current tenant's license content from the MC service over HTTP, then reads the
 * PRO_ISC module's license count and the expiry date from it. getProductInfo sends the tenant id
 * from RequestContext to the URL in the system property mc.server.url plus LICENSE_SUFFIX. Each
 * returned item's content is cut down to productVersion, expireDate and moduleDetails. The first
 * item for the same tenant that has a PRO_ISC module supplies the result. getLicenseNum and
 * getExpireDate are meant to take the map getProductInfo returns, and both public lookups log
 * failures instead of throwing them.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class MCLicenseUtil {

	private final static Log logger = LogFactory.getLog(MCLicenseUtil.class);

	/**
	 * MC内置的接口路径
	 */
	private final static String LICENSE_SUFFIX = "/kapi/app/mc/getlicensebytenantid";
	/**
	 * MC返回的licenseInfo下时license属性的信息属性
	 */
	private final static String PRODUCT_VERSION = "productVersion";
	private final static String EXPIRE_DATE = "expireDate";
	private final static String MODULE_DETAILS = "moduleDetails";
	private final static String CONTENT = "content";

	/**
	 * Any throwable, including the IllegalArgumentException for an empty data list, gives a new
	 * empty HashMap. When the call succeeds but no item matches, the result is the immutable
	 * Collections.emptyMap(), so callers should not write to it.
	 */
	public static Map<String, Object> getProductInfo() {
		try {
			return innerGetProductInfo();
		} catch (Throwable e) {
			logger.warn("从MC接口获取到的许可信息失败。", e);
		}
		return new HashMap<>();
	}

	private static Map<String, Object> innerGetProductInfo() {
		Map<Object, Object> params = new HashMap<>();
		// The tenant id is used twice: as the request parameter, and to skip returned items whose
		// own tenantId differs.
		String tenantId = RequestContext.get().getTenantId();
		params.put("tenantId", tenantId);
		List<Map<String, Object>> dataList = getLicenseInfo(params, tenantId);
		// Only the first matching item that has a PRO_ISC module counts; later items are never
		// examined.
		for (Map<String, Object> item : dataList) {
			if (!tenantId.equals(item.get("tenantId"))) {
				continue;
			}
			Map<String, Object> content = getIscProductInfo(item);
			if (!CollectionUtils.isEmpty(content)) {
				return content;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Returns the whole reduced content map, not the module entry. The module's fields only feed
	 * the log line.
	 */
	private static Map<String, Object> getIscProductInfo(Map<String, Object> item) {
		// 获取许可信息
		Map<String, Object> content = (Map<String, Object>) item.get("content");
		Object module_details = content.get("moduleDetails");
		if (module_details != null) {
			List<Map<String, Object>> moduleDetails = (List<Map<String, Object>>) module_details;
			for (Map<String, Object> module : moduleDetails) {
				if (!"PRO_ISC".equals(module.get("moduleName"))) {
					continue;
				}
				Map<String, Object> logMap = new HashMap<>(6);
				logMap.put("moduleAlias", module.get("moduleAlias"));
				logMap.put("licenseNum", module.get("licenseNum"));
				logMap.put("moduleName", module.get("moduleName"));
				logMap.put("groupName", module.get("groupName"));
				logMap.put("beginDate", module.get("beginDate"));
				logMap.put("endDate", module.get("endDate"));
				logger.info("从MC接口获取到的集成云许可信息：" + Json.toString(logMap, true));
				return content;
			}
		}
		logger.info("从MC接口没有获取到moduleName为PRO_ISC的集成云许可信息");
		return Collections.emptyMap();
	}

	/**
	 * 根据获取到的许可信息获取License的数量，-1为未获取到集成云模块的数量，-2为1.0的许可，-3为获取失败
	 */
	public static int getLicenseNum(Map<String, Object> productInfo) {
		// Result codes: -2 when productVersion is "1.0", -1 when no PRO_ISC module is found, -3
		// when anything is thrown, otherwise the module's licenseNum. For example, the empty map
		// from a failed getProductInfo has neither key, so it yields -1.
		try {
			return innerGetLicenseNum(productInfo);
		} catch (Throwable e) {
			logger.warn("从MC接口获取到的许可信息失败。", e);
		}
		return -3;
	}

	/**
	 * Reads one of the three keys that removeSensitiveInfo keeps.
	 */
	public static String getExpireDate(Map<String, Object> productInfo) {
		return D.s(productInfo.get(EXPIRE_DATE));
	}

	private static int innerGetLicenseNum(Map<String, Object> content) {
		// The version check runs before the module scan, so a "1.0" license returns -2 even if it
		// lists a PRO_ISC module.
		if ("1.0".equals(content.get(PRODUCT_VERSION))) {
			return -2;
		}
		int licenseNum = -1;
		Object module_details = content.get(MODULE_DETAILS);
		if (module_details != null) {
			List<Map<String, Object>> moduleDetails = (List<Map<String, Object>>) module_details;
			for (Map<String, Object> module : moduleDetails) {
				if ("PRO_ISC".equals(module.get("moduleName"))) {
					// Only the first PRO_ISC entry is used, and its licenseNum goes through D.i.
					licenseNum = D.i(module.get("licenseNum"));
					break;
				}
			}
		}
		return licenseNum;
	}

	/**
	 * 调用MC接口获取租户的许可信息
	 */
	private static List<Map<String, Object>> getLicenseInfo(Map<Object, Object> params, String tenantId) {
		// Trailing slashes are stripped because LICENSE_SUFFIX starts with "/". A base ending in
		// "//" loses both slashes, which avoids a doubled separator in the request URL.
		String url = System.getProperty("mc.server.url");
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		Object result = NetUtil.httpInvoke(url + LICENSE_SUFFIX, params);
		Object data = ((Map) result).get("data");
		// A missing or empty data list becomes an exception with a localized message naming the
		// tenant and URL. getProductInfo catches it.
		if (data == null || ((List) data).isEmpty()) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("根据%1$s从%2$s中获取的data为空。", "MCLicenseUtil_3",
									"isc-iscb-platform-core"), tenantId, url));
		}
		List<Map<String, Object>> dataList = (List<Map<String, Object>>) data;
		// Changes the maps inside dataList in place before anything else reads them.
		removeSensitiveInfo(dataList);
		return dataList;
	}

	private static void removeSensitiveInfo(List<Map<String, Object>> dataList) {
		for (Map<String, Object> map : dataList) {
			// Replaces content with a new map holding only three keys; every other key of the
			// original content is dropped.
			Map<String, Object> content = (Map<String, Object>) map.get(CONTENT);
			Map<String, Object> remainContent = new HashMap<>(4);
			remainContent.put(PRODUCT_VERSION, content.get(PRODUCT_VERSION));
			remainContent.put(EXPIRE_DATE, content.get(EXPIRE_DATE));
			remainContent.put(MODULE_DETAILS, content.get(MODULE_DETAILS));
			map.put(CONTENT, remainContent);
		}
	}

}
