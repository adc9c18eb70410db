// Stand-in for the business platform (kd.bos): calls a method of a service class
// kd.<cloud>.<app>.service.<service> in this process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		try {
			Class<?> type = Class.forName("kd." + cloud + "." + app + ".service." + service);
			for (Method candidate : type.getMethods()) {
				if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
					return candidate.invoke(type.getDeclaredConstructor().newInstance(), args);
				}
			}
			throw new IllegalArgumentException("no method " + method + " on " + type.getName());
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
