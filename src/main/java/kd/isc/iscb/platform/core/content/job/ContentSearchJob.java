/*
 * Background job that scans every resource type for a keyword. run first deletes the current
 * user's old results, then adds up the count of each type to get the total, then lets each type
 * search with this job. The types call back to read the keyword and to raise the checked and
 * matched counters. These counters are atomic, and total and current are volatile, so progress and
 * summary can read them from other threads while run works.
 */
package kd.isc.iscb.platform.core.content.job;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 在所有类型的集成资源的脚本和默认值中检索关键词，参数为 {"keyword": 关键词}；先清除当前用户以前的检索结果
 */
public class ContentSearchJob implements Job {
	/**
	 * The factory rebuilds a job from its stored title and param, and parses the keyword again.
	 */
	public static final JobFactory FACTORY = new JobFactory() {
		@Override
		public String getType() {
			return "CONTENT_SEARCH";
		}

		@Override
		public Job restore(String title, String param) {
			return new ContentSearchJob(title, param);
		}
	};

	private final String title;
	private final String param;
	private final String keyword;
	private volatile long total;
	private volatile String current;
	private final AtomicLong checked = new AtomicLong();
	private final AtomicLong matched = new AtomicLong();

	public ContentSearchJob(String title, String param) {
		this.title = title;
		this.param = param;
		Map<String, Object> map = Json.toObject(param);
		// A missing or null keyword fails construction, so restore fails too for such a param.
		this.keyword = map == null ? null : D.s(map.get("keyword"));
		if (keyword == null) {
			throw new IscBizException(ResManager.loadKDString("请输入检索的关键词。", "ContentSearchJob_0", "isc-iscb-platform-core"));
		}
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	public String getKeyword() {
		return keyword;
	}

	public void incCheckedCount() {
		checked.incrementAndGet();
	}

	public void incMatchedCount() {
		matched.incrementAndGet();
	}

	@Override
	public String refreshProgress() {
		// Until run sets total this shows e.g. 0/0; later it shows e.g. 120/350.
		return checked.get() + "/" + total;
	}

	@Override
	public Progress getRealtimeProgress() {
		return new Progress(total, checked.get(), String.format(ResManager.loadKDString("正在检索%1$s，已命中%2$s个资源。",
				"ContentSearchJob_1", "isc-iscb-platform-core"), current, matched.get()));
	}

	@Override
	public String getJobSummary() {
		return String.format(ResManager.loadKDString("检索资源%1$s个，命中%2$s个。", "ContentSearchJob_2",
				"isc-iscb-platform-core"), checked.get(), matched.get());
	}

	@Override
	public void run() {
		// Old results are removed before the search starts, so the user's rows in the table come
		// only from this run.
		clearResults();
		long count = 0;
		for (ResourceType type : ResourceType.values()) {
			// total is set once, from all types, before any search begins, so the progress has a
			// fixed denominator.
			count += type.count();
		}
		total = count;
		for (ResourceType type : ResourceType.values()) {
			// Here cancellation is checked before each type.
			SignalManager.checkCancelSignal();
			current = type.getTitle();
			type.search(this);
		}
	}

	private void clearResults() {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// Rows are deleted by fcreator equal to the current user id; other users' results
			// stay.
			DbUtil.executeUpdate(cn, "DELETE FROM t_isc_content_search_result WHERE fcreator=?",
					Collections.<Object>singletonList(RequestContext.get().getCurrUserId()),
					Collections.singletonList(Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
