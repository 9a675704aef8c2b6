// Replacement for ISC's utility module: a named element of the script engine (function or tool kit).
package kd.isc.iscb.util.script.core;

public interface Identifier {
	String name();
}
