// Replacement for ISC's utility module: a named variable that a template refers to, bound when it is translated.
package kd.isc.iscb.util.script.core;

public final class Reference implements Identifier {
	private final String name;

	private Reference(String name) {
		this.name = name;
	}

	public static Reference create(String name) {
		return new Reference(name);
	}

	@Override
	public String name() {
		return name;
	}
}
