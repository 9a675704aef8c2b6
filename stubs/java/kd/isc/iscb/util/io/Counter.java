// Replacement for ISC's utility module: the total, success and failed counts of a run, safe under concurrent use.
package kd.isc.iscb.util.io;

import java.util.concurrent.atomic.AtomicInteger;

public class Counter {
	private final AtomicInteger total = new AtomicInteger();
	private final AtomicInteger success = new AtomicInteger();
	private final AtomicInteger failed = new AtomicInteger();

	public void addSuccess() {
		total.incrementAndGet();
		success.incrementAndGet();
	}

	public void addFailed() {
		total.incrementAndGet();
		failed.incrementAndGet();
	}

	public int getTotal() {
		return total.get();
	}

	public int getSuccess() {
		return success.get();
	}

	public int getFailed() {
		return failed.get();
	}
}
