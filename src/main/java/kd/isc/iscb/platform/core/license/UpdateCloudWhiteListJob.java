/*
 * A background job that pulls whitelist entries from a cloud query API and imports those not
 * already valid locally. run either pages through the full list or splits the given resource ids
 * into requests of at most 20, each paged by queryWhiteListAndsave until an empty page comes back.
 * Each entry goes through IscWhiteListUtil.importPreCheckData and then
 * ImportDynamicObject.innerImport. The success, omitted and failed counters feed the progress and
 * the summary, and the cache is cleared at the end.
 */
package kd.isc.iscb.platform.core.license;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 根据云环境资源数据更新本地白名单信息
 */
public class UpdateCloudWhiteListJob implements Job {
	private static final Log LOGGER = LogFactory.getLog(UpdateCloudWhiteListJob.class);
	
	public static final UpdateCloudWhiteListJobFactory FACTORY = new UpdateCloudWhiteListJobFactory();
	
	private final String param;
	private final String title;
	/**
	 * Fixed denominator for progress, not the real entry count; the summary reports the sum of the
	 * three counters instead.
	 */
	private final int total = 10000;
	private final AtomicInteger success = new AtomicInteger(0);
	private final AtomicInteger failed = new AtomicInteger(0);
	private final AtomicInteger omitted = new AtomicInteger(0);
	private String current;
	private List<String> resourceIdList;
	
	public UpdateCloudWhiteListJob(String title, String param) {
		this.title = title;
		this.param = param;
		// param must be JSON for an object whose optional resourceIdList selects specific
		// resources; if the list is absent or empty, run does a full update.
		Map<String, Object> paramMap = (Map<String, Object>) Json.toObject(param);
		resourceIdList = (List<String>) paramMap.get("resourceIdList");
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
	public String refreshProgress() {
		return current;
	}
	
	@Override
	public long getOwnerId() {
		// A fixed hash of a constant string, so every instance reports the same owner id.
		return Math.abs(Hash.mur64("UpdateCloudWhiteListJob".getBytes(StandardCharsets.UTF_8)));
	}
	
	@Override
	public Progress getRealtimeProgress() {
		int completed = success.get() + failed.get() + omitted.get();
		return new Progress(this.total, completed, this.current);
	}
	
	@Override
	public String getJobSummary() {
		StringBuilder sb = new StringBuilder();
		int total = success.get() + failed.get() + omitted.get();
		sb.append(ResManager.loadKDString("云环境白名单总数：", "UpdateCloudWhiteListJob_0", "isc-iscb-platform-core")).append(total).append('；');
		sb.append('\n').append(ResManager.loadKDString("当前环境更新成功：", "UpdateCloudWhiteListJob_8", "isc-iscb-platform-core")).append(success).append('；');
		if (omitted.get() > 0) {
			sb.append(String.format(ResManager.loadKDString("\n忽略：%s，忽略原因：此白名单在当前环境中许可状态为正常，无需导入；", "UpdateCloudWhiteListJob_9", "isc-iscb-platform-core"), omitted));
		}
		if (failed.get() > 0) {
			sb.append('\n').append(ResManager.loadKDString("失败：", "UpdateCloudWhiteListJob_10", "isc-iscb-platform-core")).append(failed);
		}
		return sb.toString();
	}
	
	@Override
	public void run() {
		String queryUrl = "kapi/v2/kdec/iscb/isc_white_list/query_white_list";
		if (resourceIdList == null || resourceIdList.isEmpty()) {//全量更新
			queryWhiteListAndsave(queryUrl);
		} else { //指定资源ID增量更新
			// Ids are grouped 20 per request as "id=a&id=b…", and the trailing '&' is cut before
			// each call; for example, 45 ids give requests of 20, 20 and 5.
			int count = 0;
			StringBuilder sb = new StringBuilder();
			for (String resId : resourceIdList) {
				sb.append("id=").append(resId).append('&');
				if (++count == 20) {
					String requestUrl = queryUrl + "?" + sb.substring(0, sb.length() - 1);
					queryWhiteListAndsave(requestUrl);
					count = 0;
					sb = new StringBuilder();
				}
			}
			if (count > 0) {
				String requestUrl = queryUrl + "?" + sb.substring(0, sb.length() - 1);
				queryWhiteListAndsave(requestUrl);
			}
		}
		CacheableObjectManager.clearCache();
	}

	/**
	 * 根据api更新本地白名单
	 *
	 * @param url
	 */
	private void queryWhiteListAndsave(String url) {
		int pageNo = 0;
		List<Map<String, Object>> whiteList = queryWhiteListByPage(url, ++pageNo);
		// Pages are numbered from 1, and fetching stops at the first empty page.
		while (whiteList.size() != 0) {
			saveWhiteList(whiteList);
			whiteList = queryWhiteListByPage(url, ++pageNo);
		}
	}
	
	/**
	 * 保存白名单
	 *
	 * @param whiteList
	 */
	private void saveWhiteList(List<Map<String, Object>> whiteList) {
		for (Map<String, Object> white : whiteList) {
			Object name = white.get("name");
			// current names the entry being processed and is what refreshProgress and
			// getRealtimeProgress report.
			current = String.format(ResManager.loadKDString("云资源更新：白名单（%s)", "UpdateCloudWhiteListJob_11", "isc-iscb-platform-core"), name);
			try {
				// The check refreshes the local state and returns false when it is already NORMAL,
				// which counts as omitted. It also adds import keys to the map, so serialising
				// must happen after it.
				if (IscWhiteListUtil.importPreCheckData(white)) {
					ImportDynamicObject.innerImport(Json.toString(white));
					success.incrementAndGet();
				} else {
					omitted.incrementAndGet();
				}
			} catch (Exception e) {
				failed.incrementAndGet();
				LOGGER.error("UpdateCloudWhiteListJob,更新云端白名单[" + name + "]失败。" + StringUtil.getCascadeMessage(e), e);
			}
		}
	}
	
	/**
	 * 从云端查询白名单列表
	 *
	 * @param api
	 * @param pageNo
	 * @return
	 */
	private static List<Map<String, Object>> queryWhiteListByPage(String api, int pageNo) {
		Map<String, Object> param = new HashMap<>(2);
		param.put("pageSize", PublicResourceUtil.DEFAULT_PAGE_SIZE);
		param.put("pageNo", pageNo);
		List<Map<String, Object>> whiteList = PublicResourceUtil.queryListByGet(api, param);
		return whiteList;
	}

}
