// Stand-in for the Cosmic platform's server instance: its id is this process's name.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
	public static String getInstanceId() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}
}
