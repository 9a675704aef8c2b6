// Stand-in for the Cosmic platform's broadcast: calls the named static method in this process.
package kd.bos.mq.broadcast;

import java.lang.reflect.Method;

public class BroadcastService {
	public static void broadcastMessageWithApp(String app, String className, String methodName, Object[] params) {
		try {
			for (Method method : Class.forName(className).getDeclaredMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
					method.setAccessible(true);
					method.invoke(null, params);
					return;
				}
			}
			throw new NoSuchMethodException(className + "." + methodName);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
