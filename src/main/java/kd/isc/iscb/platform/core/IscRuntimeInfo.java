/*
 * Keeps counters for this process: published message bytes, published message count, API calls,
 * API failures and service flow failures. All callers reach them through the single instance
 * returned by get(). Each counter is an AtomicLong, so any thread can add to it without locking.
 * Nothing in this class reads or resets the counters; they only grow.
 */
package kd.isc.iscb.platform.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 本节点的运行统计：消息发布、API 调用及服务流程失败的次数
 */
public class IscRuntimeInfo {
	private static final IscRuntimeInfo INSTANCE = new IscRuntimeInfo();

	private final AtomicLong mqPublishedBytes = new AtomicLong();
	private final AtomicLong mqPublishedCount = new AtomicLong();
	private final AtomicLong apiTotalCount = new AtomicLong();
	private final AtomicLong apiFailedCount = new AtomicLong();
	private final AtomicLong serviceFlowFailedCount = new AtomicLong();

	public static IscRuntimeInfo get() {
		return INSTANCE;
	}

	public void addMqPublishedBytes(int bytes) {
		// The int is widened to long before it is added, and a negative value lowers the total.
		mqPublishedBytes.addAndGet(bytes);
	}

	public void incMqPublishedCount() {
		mqPublishedCount.incrementAndGet();
	}

	public void incApiTotalCount() {
		apiTotalCount.incrementAndGet();
	}

	public void incApiFailedCount() {
		apiFailedCount.incrementAndGet();
	}

	public void incServiceFlowFailedCount() {
		serviceFlowFailedCount.incrementAndGet();
	}
}
