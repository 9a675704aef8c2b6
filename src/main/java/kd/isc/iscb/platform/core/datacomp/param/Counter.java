/*
 * Holds eight independent counts for a data comparison run, each backed by an AtomicInteger so
 * that worker threads can increment and read them without locks. Each getter reads its counter on
 * its own, so values fetched one after another are not taken at the same instant. The fields are
 * final and no method resets them, so a run that needs zeroed counts needs a new Counter.
 * DataCompTaskState persists total, success, failed and not-exist counts from this object.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据对比的计数，可并发累加
 */
public class Counter {
	/**
	 * Each counter starts at 0 and only grows by one per add call; past Integer.MAX_VALUE,
	 * incrementAndGet wraps around to Integer.MIN_VALUE.
	 */
	private final AtomicInteger total_count = new AtomicInteger();
	private final AtomicInteger success_count = new AtomicInteger();
	private final AtomicInteger failed_count = new AtomicInteger();
	private final AtomicInteger not_exist_count = new AtomicInteger();
	private final AtomicInteger not_update_count = new AtomicInteger();
	private final AtomicInteger syn_total_count = new AtomicInteger();
	private final AtomicInteger syn_suc_count = new AtomicInteger();
	private final AtomicInteger syn_err_count = new AtomicInteger();

	public int getTotal_count() {
		return total_count.get();
	}

	public int getSuccess_count() {
		return success_count.get();
	}

	public int getFailed_count() {
		return failed_count.get();
	}

	public int getNot_exist_count() {
		return not_exist_count.get();
	}

	public int getNot_update_count() {
		return not_update_count.get();
	}

	public int getSyn_total_count() {
		return syn_total_count.get();
	}

	public int getSyn_suc_count() {
		return syn_suc_count.get();
	}

	public int getSyn_err_count() {
		return syn_err_count.get();
	}

	/**
	 * incrementAndGet is atomic, so concurrent calls from several threads are each counted once.
	 */
	public void addTotal_count() {
		total_count.incrementAndGet();
	}

	public void addSuccess_count() {
		success_count.incrementAndGet();
	}

	public void addFailed_count() {
		failed_count.incrementAndGet();
	}

	public void addNot_exist_count() {
		not_exist_count.incrementAndGet();
	}

	public void addNot_update_count() {
		not_update_count.incrementAndGet();
	}

	public void addSyn_total_count() {
		syn_total_count.incrementAndGet();
	}

	public void addSyn_suc_count() {
		syn_suc_count.incrementAndGet();
	}

	public void addSyn_err_count() {
		syn_err_count.incrementAndGet();
	}
}
