/*
 * Imports solutions from a cloud source into local data as a background job and reports progress.
 * param picks the path: the literal "update_solution_list" pages through a fixed solution-list API
 * and imports each solution with its resource lists emptied. Any other value is fetched once
 * through queryListByGet, and each solution is saved with its resources; whitelist entries for the
 * collected resources are then refreshed and the saved ids uploaded. Both paths update the shared
 * success, failed and omitted counters and the current label, which the progress and summary
 * methods read.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscb.platform.core.license.UpdateCloudWhiteListJob;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class UpdateCloudSolutionJob implements Job {
	private static final Log LOGGER = LogFactory.getLog(UpdateCloudSolutionJob.class);
	public static final UpdateCloudSolutionJobFactory FACTORY = new UpdateCloudSolutionJobFactory();

	private final String param;
	private final String title;

	public UpdateCloudSolutionJob(String title, String param) {
		this.title = title;
		this.param = param;
	}

	public String getParam() {
		return param;
	}

	public String getTitle() {
		return title;
	}

	public JobFactory getFactory() {
		return FACTORY;
	}

	/** 总数 */
	private volatile int total = 10000;
	/** 成功的 */
	private final AtomicInteger success = new AtomicInteger(0);
	/** 失败的 */
	private final AtomicInteger failed = new AtomicInteger(0);
	/** 忽略的 */
	private final AtomicInteger omitted = new AtomicInteger(0);
	/** 当前正在处理 */
	private String current;

	@Override
	public String refreshProgress() {
		return current;
	}

	@Override
	public long getOwnerId() {
		// Hashes a fixed string, so every instance of this job reports the same owner id.
		return Math.abs(Hash.mur64("UpdateCloudSolutionJob".getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public Progress getRealtimeProgress() {
		// Omitted solutions count as completed; on the update_solution_list path total keeps its
		// initial 10000 because only newSaveSolution sets it.
		int completed = success.get() + failed.get() + omitted.get();
		return new Progress(total, completed, current);
	}

	@Override
	public String getJobSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("订阅成功：", "UpdateCloudSolutionJob_0", "isc-iscb-platform-core")).append(success);
		// Failures and omissions appear only when nonzero, e.g. 3 successes with no failures or
		// omissions give just the success part.
		if (failed.get() > 0) {
			sb.append(ResManager.loadKDString("；订阅失败：", "UpdateCloudSolutionJob_1", "isc-iscb-platform-core")).append(failed);
		}
		if (omitted.get() > 0) {
			sb.append(String.format(ResManager.loadKDString("；忽略：%1$s，本地方案和云端一致，不需要更新。", "UpdateCloudSolutionJob_2", "isc-iscb-platform-core"), omitted));
		}
		return sb.toString();
	}

	@Override
	public void run() {
		try {
			innerRun();
		} catch (Exception e) {
			// An error escaping innerRun, such as from a category update or the fetch, adds one
			// failure and is logged before being rethrown to the caller.
			failed.incrementAndGet();
			LOGGER.error("UpdateCloudSolutionJob,更新云端解决方案失败。" + StringUtil.getCascadeMessage(e), e);
			throw e;
		}
	}

	private void innerRun() {
		// param is read as the mode switch here and otherwise as the address passed to
		// queryListByGet.
		if (param.equals("update_solution_list")) {
			SolutionUtil.updateSolutionCategory();
			this.updateSolution();
		} else {
			SolutionUtil.updateSolutionCategory();
			SolutionUtil.updateSolutionDomain();
			List<Map<String, Object>> solutionList = PublicResourceUtil.queryListByGet(param, null);
			newSaveSolution(solutionList);
		}
	}

	private void updateSolution() {
		String api = "kapi/v2/kdec/iscb/isc_solution_center/query_solution_list";
		// Pre-increment makes the first request page 1; paging stops at the first empty page, so
		// three non-empty pages cost four requests.
		int pageNo = 0;
		List<Map<String, Object>> list = querySolutionByPage(api, ++pageNo);
		while (list.size() != 0) {
			saveSolution(list);
			list = querySolutionByPage(api, ++pageNo);
		}

	}

	private void saveSolution(List<Map<String, Object>> solutions) {
		for (Map<String, Object> solution : solutions) {
			Object name = solution.get("name");
			current = String.format(ResManager.loadKDString("云资源更新：解决方案（%s)", "UpdateCloudSolutionJob_11", "isc-iscb-platform-core"), name);
			try {
				// Per-solution try: one failing solution is counted and logged, and the rest still
				// run.
				if (SolutionUtil.isOmitted(solution)) {
					omitted.incrementAndGet();
				} else {
					this.saveSolution(solution);
					success.incrementAndGet();
				}
			} catch (Exception e) {
				failed.incrementAndGet();
				LOGGER.error("UpdateCloudSolutionJob,更新云端解决方案[" + name + "]失败。" + StringUtil.getCascadeMessage(e), e);
			}
		}

	}

	private static List<Map<String, Object>> querySolutionByPage(String api, int pageNo) {
		Map<String, Object> param = new HashMap<>(2);
		param.put("pageSize", PublicResourceUtil.DEFAULT_PAGE_SIZE);
		param.put("pageNo", pageNo);
		return PublicResourceUtil.queryListByGet(api, param);
	}

	private void saveSolution(Map<String, Object> solution) {
		SolutionUtil.uploadLogo(solution);
		// The import gets only the solution record, because preHandleData empties both resource
		// lists and adds the $-prefixed keys the import reads.
		this.preHandleData(solution);
		ImportDynamicObject.innerImport(Json.toString(solution));
	}

	/**
	 * 保存解决方案及其资源
	 * 
	 * @param solutions　解决方案列表
	 */
	private void newSaveSolution(List<Map<String, Object>> solutions) {
		// total is the fetched list size, so on this path the progress ratio reaches exactly
		// total.
		total = solutions.size();
		List<Long> solutionIds = new ArrayList<>(solutions.size());
		// 更新白名单
		Set<String> resourceIds = new HashSet<>(64);
		for (Map<String, Object> solution : solutions) {
			Object name = solution.get("name");
			current = String.format(ResManager.loadKDString("云资源更新：解决方案（%s）", "UpdateCloudSolutionJob_12", "isc-iscb-platform-core"), name);
			// Omitted solutions are skipped before saving, so they add neither an id nor whitelist
			// resources.
			if (SolutionUtil.isOmitted(solution)) {
				omitted.incrementAndGet();
				continue;
			}
			try {
				SolutionUtil.saveSolutionAndResource(solution);
				solutionIds.add(D.l(solution.get("id")));
				// This runs after the save; if a content tag can't be parsed or names an unknown
				// MetaType, the solution is counted as failed although its save and id are already
				// recorded.
				collectBuildWhitelistResourceId(solution, resourceIds);
				success.incrementAndGet();
			} catch (Exception e) {
				failed.incrementAndGet();
				LOGGER.error("UpdateCloudSolutionJob,更新云端解决方案[" + name + "]失败。" + StringUtil.getCascadeMessage(e), e);
			}
		}

		// The whitelist refresh runs once for the ids pooled from all saved solutions, with the
		// set dropping ids shared between solutions.
		if (!resourceIds.isEmpty()) {
			this.updateWhiteList(resourceIds);
		}
		// Runs even when no solution was saved, passing an empty id list.
		SolutionSyncCloudUtil.uploadSolutionDownLoadInfo(solutionIds);
	}

	/**
	 * 收集可以构建白名单的资源ID，元数据资源只收集SERVICE和QUERY类型
	 */
	private void collectBuildWhitelistResourceId(Map<String, Object> solution, Set<String> resourceIds) {
		// Main and referenced resources use parallel keys with main_res_ and ref_res_ prefixes;
		// each qualifying pk is added as a string.
		List<Map<String, Object>> mainResources = (List<Map<String, Object>>) solution.get("main_resources");
		List<Map<String, Object>> refResources = (List<Map<String, Object>>) solution.get("ref_resources");
		for (Map<String, Object> res : mainResources) {
			String type = D.s(res.get("main_res_type_id"));
			String dts = D.s(res.get("main_res_content_tag"));
			if (canBuildWhitelist(type, dts)) {
				String pk = D.s(res.get("main_res_pk"));
				resourceIds.add(pk);
			}
		}
		for (Map<String, Object> res : refResources) {
			String type = D.s(res.get("ref_res_type_id"));
			String dts = D.s(res.get("ref_res_content_tag"));
			if (canBuildWhitelist(type, dts)) {
				String pk = D.s((res.get("ref_res_pk")));
				resourceIds.add(pk);
			}
		}
	}

	private boolean canBuildWhitelist(String type, String dts) {
		// Metadata schemas are judged by the type field in their JSON content tag, and
		// MetaType.valueOf throws for a name outside the enum; other types defer to
		// IscWhiteListUtil.
		if ("isc_metadata_schema".equals(type)) {
			Map<String, Object> object = (Map<String, Object>) Json.toObject(dts);
			MetaType metaType = MetaType.valueOf(D.s(object.get("type")));
			return MetaType.SERVICE == metaType || MetaType.QUERY == metaType;
		} else {
			return IscWhiteListUtil.isBuildWhitelistType(type);
		}
	}

	private void updateWhiteList(Set<String> resourceIds) {
		current = ResManager.loadKDString("正在更新云端白名单数据到本地", "UpdateCloudSolutionJob_15", "isc-iscb-platform-core");
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("resourceIdList", resourceIds);
		UpdateCloudWhiteListJob updateJob = new UpdateCloudWhiteListJob(ResManager.loadKDString("更新云端白名单", "UpdateCloudSolutionJob_16", "isc-iscb-platform-core"),
				Json.toString(paramMap));
		// Runs the whitelist job synchronously in this thread rather than through a job factory,
		// so its work finishes before the solution ids are uploaded.
		updateJob.run();
	}

	private void preHandleData(Map<String, Object> solution) {
		// Empty lists keep the import from bringing in resources along with the solution record.
		solution.put("main_resources", Collections.emptyList());
		solution.put("ref_resources", Collections.emptyList());
		solution.put("$id", D.l(solution.get("id")));
		solution.put("$entityname", "isc_solution_center_m");
		solution.put("$isref", Boolean.FALSE);
	}
}
