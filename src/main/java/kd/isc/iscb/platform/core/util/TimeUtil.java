/*
 * Formats a date with a given format and appends the format's time-zone offset in GMT+hh:mm form.
 */
package kd.isc.iscb.platform.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
	/**
	 * 带时区的时间：按格式输出本地时间，后接时区（如 GMT+08:00）
	 */
	public static String getInteTime(Date date, SimpleDateFormat format) {
		TimeZone zone = format.getTimeZone();
		// The offset is taken at that instant, so daylight saving counts; 330 minutes gives "
		// GMT+05:30" and -90 gives " GMT-01:30", with Math.abs keeping both parts positive.
		int minutes = zone.getOffset(date.getTime()) / 60000;
		return format.format(date) + String.format(" GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60,
				Math.abs(minutes) % 60);
	}
}
