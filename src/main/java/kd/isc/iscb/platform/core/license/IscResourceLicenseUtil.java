/*
 * Answers whether a resource is licensed by checking that the current tenant's resource license
 * count is above zero.
 */
package kd.isc.iscb.platform.core.license;

import kd.isc.iscb.platform.core.license.n.LicenseCache;

/**
 * 资源许可：按租户的资源许可数量判断
 */
public class IscResourceLicenseUtil {

	public static boolean hasLicense(String type, long id) {
		return LicenseCache.getTenant().getResourceLicenseCount() > 0;
	}
}
