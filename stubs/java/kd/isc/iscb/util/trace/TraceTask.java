// Replacement for ISC's utility module: a unit of work run inside a trace frame.
package kd.isc.iscb.util.trace;

public abstract class TraceTask {
	public void run() {
	}

	public Object invoke() {
		run();
		return null;
	}
}
