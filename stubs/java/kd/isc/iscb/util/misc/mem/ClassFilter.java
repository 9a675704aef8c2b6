// Replacement for ISC's utility module: classes whose objects memory accounting leaves out.
package kd.isc.iscb.util.misc.mem;

public interface ClassFilter {
	boolean isIgnored(Class<?> clazz);
}
