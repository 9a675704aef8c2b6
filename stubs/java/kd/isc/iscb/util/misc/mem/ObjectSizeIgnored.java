// Replacement for ISC's utility module: marks objects that memory accounting does not measure.
package kd.isc.iscb.util.misc.mem;

public interface ObjectSizeIgnored {
}
