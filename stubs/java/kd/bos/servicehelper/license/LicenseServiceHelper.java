// Stand-in for the Cosmic platform's licence service: the licence server always refuses. It answers as a
// licence of the current kind (product version 7.0) in integration mode (3) with nothing licensed: no modules, no
// licences, no product information.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
	public static LicenseCheckResult checkPerformGroup(String group) {
		return new LicenseCheckResult(false);
	}

	public static LicenseCheckResult checkLicenseModules(String module) {
		return new LicenseCheckResult(false);
	}

	public static Map<String, String> getProductInfo() {
		return Collections.emptyMap();
	}

	public static int getModeType() {
		return 3;
	}

	public static int getTotalNumber(int group) {
		return 0;
	}

	public static String getProductVersion() {
		return "7.0";
	}
}
