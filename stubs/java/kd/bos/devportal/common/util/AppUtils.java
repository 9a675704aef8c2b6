// Stand-in for the Cosmic platform's developer portal: the developer of this data centre (see ISVService).
package kd.bos.devportal.common.util;

import kd.bos.isv.ISVService;

public class AppUtils {
	public static String getDeveloperInfo() {
		return ISVService.getISVInfo().getId();
	}
}
