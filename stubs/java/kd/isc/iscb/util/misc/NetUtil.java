// Replacement for ISC's utility module: this server's id and reading text from streams.
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import kd.isc.iscb.util.dt.D;

public final class NetUtil {
	private static final String SERVER_ID = serverId();

	private NetUtil() {
	}

	public static String getServerId() {
		return SERVER_ID;
	}

	private static String serverId() {
		String host;
		try {
			InetAddress address = InetAddress.getLocalHost();
			host = address.getHostName() + "/" + address.getHostAddress();
		} catch (UnknownHostException e) {
			host = "localhost/127.0.0.1";
		}
		return host + ":" + ManagementFactory.getRuntimeMXBean().getPid();
	}

	public static String readText(InputStream in) {
		return readText(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	public static String readText(Reader reader) {
		StringBuilder s = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
				s.append(buffer, 0, n);
			}
			return s.toString();
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
