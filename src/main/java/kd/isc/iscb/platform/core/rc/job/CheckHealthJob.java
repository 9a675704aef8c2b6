/*
 * Runs a fixed list of health checks in order and builds a text summary returned by getJobSummary.
 * For each item the handler returns the risky objects, then computes rank, description and
 * suggestion from their count; the item's line is followed by one indented line per risk.
 * CheckHealthJobFactory rebuilds the job from title and param.
 */
package kd.isc.iscb.platform.core.rc.job;

import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.other.EnableControlCheck;
import kd.isc.iscb.platform.core.rc.other.EnableHttpTraceCheck;
import kd.isc.iscb.platform.core.rc.other.EnableTraceCheck;
import kd.isc.iscb.platform.core.rc.other.EventPushTypeCheck;

/**
 * 集成服务管理平台健康管理：执行注册的检查项，汇总各项的风险信息
 */
public class CheckHealthJob implements Job {
	public static final JobFactory FACTORY = new CheckHealthJobFactory();

	/** 注册的检查项 */
	private static final List<RiskItem> ITEMS = Arrays.asList(new RiskItem("enable_control", new EnableControlCheck()),
			new RiskItem("enable_http_trace", new EnableHttpTraceCheck()),
			new RiskItem("enable_trace", new EnableTraceCheck()),
			new RiskItem("event_push_type", new EventPushTypeCheck()));

	private final String title;
	private final String param;
	/**
	 * volatile so a thread calling getJobSummary sees the text written by run; it is null until
	 * run finishes.
	 */
	private volatile String summary;

	public CheckHealthJob(String title, String param) {
		this.title = title;
		this.param = param;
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

	@Override
	public void run() {
		StringBuilder sb = new StringBuilder();
		for (RiskItem item : ITEMS) {
			List<CheckResult> risks = item.getHandler().check(item);
			// Both arguments are the number of risks found.
			RiskInfo info = item.getHandler().calcRiskInfo(risks.size(), risks.size());
			// A line reads like enable_trace[rank]：description, then each risk on its own line,
			// then the suggestion in full-width brackets.
			sb.append(item.getNumber()).append('[').append(info.getRiskRank()).append("]：").append(info.getResultDesc());
			for (CheckResult risk : risks) {
				sb.append("\r\n  ").append(risk);
			}
			sb.append("（").append(info.getSuggestion()).append("）\r\n");
		}
		summary = sb.toString();
	}

	@Override
	public String getJobSummary() {
		return summary;
	}
}
