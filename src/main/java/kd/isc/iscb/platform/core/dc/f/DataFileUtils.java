/*
 * Reads the size limits from system properties on every call, so changed values apply without a
 * restart.
 */
package kd.isc.iscb.platform.core.dc.f;

/**
 * 数据与文件大小的上限，由 JVM 参数 ISC_MAX_DATA_SIZE、ISC_MAX_FILE_SIZE（字节）设置
 */
public class DataFileUtils {
	/**
	 * 100 * 1024 * 1024 = 104857600 bytes; Long.getLong also falls back to it when the property is
	 * not a valid long.
	 */
	private static final long DEFAULT_MAX_SIZE = 100L * 1024 * 1024;

	public static long getMaxDataSize() {
		return Long.getLong("ISC_MAX_DATA_SIZE", DEFAULT_MAX_SIZE);
	}

	public static long getMaxFileSize() {
		return Long.getLong("ISC_MAX_FILE_SIZE", DEFAULT_MAX_SIZE);
	}
}
