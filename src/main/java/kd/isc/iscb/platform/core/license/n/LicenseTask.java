/*
 * Holds the platform license data for one LicenseKey and refreshes it on a schedule: product
 * version, license count, expiry date, file type and whether the ISCX and ISCB modules are
 * licensed. getTask creates one task per key, loads it at once and schedules it. Each run reloads
 * the data, rebuilds the tenant cache if the expiry or count no longer match, and reschedules
 * itself. The reload combines the platform license service with product data from MCLicenseUtil.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

/**
 * 周期刷新平台的最新的许可信息
 */
final class LicenseTask implements LightTask {

	private final String id = UUID.randomUUID().toString();
	
	private LicenseKey key;
	
	@Override
	public String getId() {
		return id;
	}
	
	private String version;
	private String expiredDate;
	private int licenseCount = 0;
	private String fileType;
	private Map<String, Object> productInfoFromMC;
	private boolean iscx_enabled;
	private boolean iscb_enabled;
	private int resourceLicenseCount = 0;
	/**
	 * Holds 3 until getModeType is first read.
	 */
	private int mode = 3;
	private int mainVersion;
	
	private LicenseTask(LicenseKey key) {
		this.key = key;
	}
	
	public LicenseKey getKey() {
		return key;
	}
	
	public boolean iscxEnabled() {
		return iscx_enabled;
	}
	
	public boolean iscbEnabled() {
		return iscb_enabled;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getExpiredDate() {
		return expiredDate;
	}
	
	public int getLicenseCount() {
		return licenseCount;
	}
	
	public int getResourceLicenseCount() {
		return resourceLicenseCount;
	}

	public String getFileType() {
		return fileType;
	}
	
	public int getLicenseMode() {
		return mode;
	}
	
	@Override
	public String toString() {
		return "LicenseTask: " + key;
	}

	@Override
	public void run() {
		// A task removed by clear() or replaced under its key fails this check and stops
		// rescheduling. A refresh that throws is logged, and the task still reschedules.
		if (tasks.get(key) == this) {
			try {
				refreshLicense();
				// 许可信息有变化时重建租户缓存
				refreshTenant();
			} catch (Throwable e) {
				logger.warn("刷新许可信息失败", e);
			}
			submit(1800);
		}
	}

	private void refreshTenant() {
		TenantInfo tenant = LicenseCache.getTenant();
		// Only a change in expiry or total count rebuilds the tenant, so routine runs leave the
		// cached license assignment unchanged.
		if (!expiredDate.equals(tenant.getExpiredDate()) || licenseCount != tenant.getTotalLicenseCount()) {
			LicenseCache.refreshTenant2();
		}
	}

	@SuppressWarnings("deprecation")
	private void submit(int seconds) {
		ScheduleManager.submit(this, seconds);
	}

	private void refreshLicense() {
		// Order matters here. MC product data is read first because getExpdate and
		// refreshLicenseCount use it, and the version is read before the count and module checks,
		// which test version and mainVersion.
		refreshLicenseInfoFromMC();
		refreshVersion(); //读取版本
		refreshLicenseCount(); //读取许可数量
		refreshProductInfo(); //读取过期时间
		refreshIscxLicense();
		refreshIscbLicense();
		refreshResourceLicenseCount();
	}

	@SuppressWarnings("deprecation")
	private void refreshIscxLicense() {
		// Main versions up to 6 query the performance group; later versions query license modules.
		if (mainVersion <= 6) {
			LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_ISCX");
			iscx_enabled = result.getHasLicense();
		} else {
			LicenseCheckResult result = LicenseServiceHelper.checkLicenseModules("PRO_ISCX");
			iscx_enabled = result.getHasLicense();
		}
	}

	@SuppressWarnings("deprecation")
	private void refreshIscbLicense() {
		if (mainVersion <= 6) {
			LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_ISCB");
			iscb_enabled = result.getHasLicense();
		} else {
			LicenseCheckResult result = LicenseServiceHelper.checkLicenseModules("PRO_ISCB");
			iscb_enabled = result.getHasLicense();
		}
	}

	private void refreshLicenseInfoFromMC() {
		productInfoFromMC = MCLicenseUtil.getProductInfo();
		if (productInfoFromMC == null) {
			productInfoFromMC = Collections.emptyMap();
		}
	}

	@SuppressWarnings("deprecation")
	private void refreshProductInfo() {
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		logger.info("LicenseServiceHelper.getProductInfo()返回值: " + productInfo);
		// A missing expiry falls back to one second before now, so the license reads as already
		// expired; a missing type falls back to a localized unknown label.
		if (productInfo != null) {
			String s = getExpdate(productInfo);
			if (s != null) {
				expiredDate = s;
			} else {
				expiredDate = new Timestamp(System.currentTimeMillis() - 1000).toString();
			}
			String t = D.s(productInfo.get("type"));
			if (t != null) {
				fileType = t;
			} else {
				fileType = ResManager.loadKDString("未知", "LicenseTask_0", "isc-iscb-platform-core");
			}
		} else {
			expiredDate = new Timestamp(System.currentTimeMillis() - 1000).toString();
			fileType = ResManager.loadKDString("未知", "LicenseTask_0", "isc-iscb-platform-core");
		}
	}

	@SuppressWarnings("deprecation")
	private String getExpdate(Map<String, String> productInfo) {
		String s = D.s(productInfo.get("expdate"));
		try {
			String t = D.s(MCLicenseUtil.getExpireDate(productInfoFromMC));
			logger.info("MCLicenseUtil.getExpireDate：" + t);
			// Takes the later of the platform and MC expiry dates, or whichever one exists. If the
			// MC date cannot be read or compared, the platform value is kept.
			if (s == null) {
				return t;
			} else if (t == null) {
				return s;
			} else if (D.t(t).after(D.t(s))) {
				return t;
			} else {
				return s;
			}
		} catch (Exception e) {
			// 如果获取失败则走原逻辑
			logger.warn("与从MC中获取的过期时间比较失败", e);
			return s;
		}
	}

	@SuppressWarnings({ "deprecation" })
	private void refreshLicenseCount() {
		int mode = this.mode = LicenseServiceHelper.getModeType();
		logger.info("LicenseServiceHelper.getModeType返回值是: " + mode);
		// In mode 3 with version 1.0, the count comes from the isc_license_count system property,
		// and a value of 0 or below gives 10000. Otherwise it is the larger of the platform and MC
		// counts; for example, 20 and 35 give 35.
		if (mode == 3 && "1.0".equals(version)) {
			int count = D.i(System.getProperty("isc_license_count"));
			licenseCount = count <= 0 ? 10000 : count;
		} else {
			// 在平台上购买的许可数量
			int i = LicenseServiceHelper.getTotalNumber(41);
			// 在MC上购买的许可数量
			int j = MCLicenseUtil.getLicenseNum(productInfoFromMC);
			licenseCount = Math.max(i, j);// 取较大值
			logger.info("LicenseServiceHelper.getTotalNumber返回值是: " + i + ", MC获取值是：" + j);
		}
	}
	
	private void refreshResourceLicenseCount() {
		resourceLicenseCount = 0;
	}
	
	private void refreshVersion() {
		String s = D.s(LicenseServiceHelper.getProductVersion());
		logger.info("LicenseServiceHelper.getProductVersion返回值: " + s);
		// A missing version becomes 0.0; mainVersion is the int value of D.n(version) and selects
		// which module check runs.
		if (s != null) {
			version = s;
		} else {
			version = "0.0";
		}
		mainVersion = D.n(version).intValue();
	}

	/**
	 * The first call for a key loads the data synchronously, registers the task and schedules its
	 * first run after 120. A forceRefresh call reloads an existing task in place without changing
	 * its schedule.
	 */
	static LicenseTask getTask(boolean forceRefresh) {
		RequestContext ctx = RequestContext.get();
		LicenseKey key = new LicenseKey(ctx);
		LicenseTask task = tasks.get(key);
		if (task == null) {
			task = new LicenseTask(key);
			task.refreshLicense();
			tasks.put(key, task);
			task.submit(120);
		} else if (forceRefresh) {
			task.refreshLicense();
		}
		return task;
	}
	
	public static void clear() {
		tasks.clear();
	}

	private static final Map<LicenseKey, LicenseTask> tasks = new ReadLockFreeMap<>();
	private static final Log logger = LogFactory.getLog(LicenseTask.class);
	
}
