// Replacement for ISC's utility module: a holder of one replaceable value (e.g. a service implementation).
package kd.isc.iscb.util.script.misc;

public class Const<T> {
	private volatile T value;

	public Const(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
