/*
 * Decides whether resources and connections are licensed for the current account. A resource is
 * checked against its own license, then a whitelist item, then, for iscx_resource only, an
 * application license from a remote check service, cached per resource and account for ten
 * minutes. Connection checks read the tenant snapshot in LicenseCache; if the account or
 * connection is missing, they force one refresh before failing. Helpers also expose tenant
 * information, refresh and broadcast the cache, and enforce the PRO_ISCB feature.
 */
package kd.isc.iscb.platform.core.license;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.license.n.TenantSnapshot;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

public class IscLicenseUtil {


	/**
	 * An explicit resource license wins first; if a whitelist item exists, its validity is the
	 * final answer, even when false, and the application license is never consulted.
	 */
	public static boolean resHasLicense(DynamicObject res) {
		String type = res.getDataEntityType().getName();
		long id = D.l(res.get("id"));
		if (IscResourceLicenseUtil.hasLicense(type, id)) {
			return true;
		}

		IscWhiteListItem item = IscWhiteListItem.get(type, id);
		if (item != null) {
			return item.isValid(res);
		}

		return hasAppLicense(type, id);
	}

	/**
	 * Same order as the overload above, but the whitelist item is validated without the loaded
	 * resource object.
	 */
	public static boolean resHasLicense(String type, long id) {
		if (IscResourceLicenseUtil.hasLicense(type, id)) {
			return true;
		}

		IscWhiteListItem item = IscWhiteListItem.get(type, id);
		if (item != null) {
			return item.isValid();
		}

		return hasAppLicense(type, id);
	}

	/**
	 * Maps a resource's source_app value to the service that checks it; only "epm" is registered,
	 * so resources from any other app get false.
	 */
	private final static Map<String, String> bizLicenseMap = new HashMap<String, String>();
	/**
	 * Key is resource id and account id, value is check time in milliseconds and result; 8 * 1024
	 * is passed to LocalCache as its size.
	 */
	private final static LocalCache<Pair<Long, String>, Pair<Long, Boolean>> bizLicenseCache = new LocalCache<Pair<Long, String>, Pair<Long, Boolean>>(8 * 1024);

	static {
		bizLicenseMap.put("epm", "xapi://epm.epdm.EpdmLicenceControlService.check");
	}

	private static boolean hasAppLicense(String type, long id) {
		if ("iscx_resource".equals(type)) {
			long now = System.currentTimeMillis();
			Pair<Long, String> key = new Pair<Long, String>(id, RequestContext.get().getAccountId());
			Pair<Long, Boolean> pair = bizLicenseCache.get(key);
			// Entries older than 600000 ms (ten minutes) are re-verified: a result cached at time
			// t is reused up to t+600000 and checked again after that.
			if (pair == null || pair.getKey() + 600000 < now) {
				pair = new Pair<Long, Boolean>(now, verifyAppLicense(type, id));
				bizLicenseCache.put(key, pair);
			}
			return pair.getValue();
		} else {
			return false;
		}
	}

	private static boolean verifyAppLicense(String type, long id) {
		// Only the source_app and id fields are loaded, through the cached loader.
		DynamicObject res = BusinessDataServiceHelper.loadSingleFromCache(id, type, "source_app,id");
		String app = D.s(res.getString("source_app"));
		String service = bizLicenseMap.get(app);
		if (service == null) {
			return false;
		}
		Object result = SelfConnectionFactory.invokeService(service);
		// The service reply is converted by D.x into the boolean result.
		return D.x(result);
	}

	/**
	 * Same lookup as getLicense, but against MQ connections, and a miss refreshes with isMQ set to
	 * true.
	 */
	public static boolean mqHasLicense(long connectionId) {
		RequestContext current = RequestContext.get();
		TenantInfo tenant = LicenseCache.getTenant();
		String accountId = current.getAccountId();
		AccountInfo account = tenant.getAccount(accountId);
		ConnectionInfo cn = account == null ? null : account.getMqConnection(connectionId);
		if (cn == null) {
			cn = refreshLicense(connectionId, accountId, true);
		}
		return cn.isValid();
	}

	public static boolean hasLicense(long connectionId) {
		return hasLicense(connectionId, null, null, null);
	}

	/**
	 * name is used only in the mismatch error message.
	 */
	public static boolean hasLicense(long connectionId, String name, String number, String type) {
		ConnectionInfo cn = getLicense(connectionId, name, number, type);
		return cn.isValid();
	}

	public static ConnectionInfo getLicense(long connectionId, String name, String number, String type) {
		RequestContext current = RequestContext.get();
		TenantInfo tenant = LicenseCache.getTenant();
		String accountId = current.getAccountId();
		AccountInfo account = tenant.getAccount(accountId);
		ConnectionInfo cn = account == null ? null : account.getSystemConnection(connectionId);
		if (cn == null) {
			cn = refreshLicense(connectionId, accountId, false);
		}
		// The check runs only when type is given, and number must match as well: a non-null type
		// with a null number throws, because equals(null) is false.
		if (type != null && (!cn.getType().equals(type) || !cn.getNumber().equals(number))) {
			throw ConnectorError.CONNECTION_TYPE_NOT_MATCHED.create(name, number, type, cn.getName(), cn.getNumber(), cn.getType());
		}
		return cn;
	}

	private static ConnectionInfo refreshLicense(long connectionId, String accountId, boolean isMQ) {
		// Reloads the tenant once; if the account or the connection is still missing afterwards,
		// the lookup fails with IllegalArgumentException.
		TenantInfo tenant = LicenseCache.refreshTenant2();
		AccountInfo account = tenant.getAccount(accountId);
		if (account == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("当前账套下没有找到任何连接的配置信息！", "IscLicenseUtil_0", "isc-iscb-platform-core"));
		}
		ConnectionInfo cn = isMQ ? account.getMqConnection(connectionId) : account.getSystemConnection(connectionId);
		if (cn == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("当前账套下没有找到连接(%s )的配置信息！", "IscLicenseUtil_3", "isc-iscb-platform-core"), connectionId));
		}
		return cn;
	}

	public static boolean hasUnusedLicenseCount() {
		return LicenseCache.getTenant().getUnusedLicenseCount() > 0;
	}

	public static TenantInfo getTenantLicenseInfo() {
		return LicenseCache.getTenant();
	}

	/**
	 * Refreshes this node first, then broadcasts a message naming LicenseCache's
	 * refreshTenantForMQ with the tenant and account ids.
	 */
	public static void refreshCache() {
		LicenseCache.refreshTenant();
		RequestContext ctx = RequestContext.get();
		BroadcastService.broadcastMessageWithApp("iscb", LicenseCache.class.getName(), "refreshTenantForMQ", new String[]{ctx.getTenantId(), ctx.getAccountId()});
	}

	public static void printTenantLicenseInfo() {
		TenantSnapshot.getInstance().printSnapshot();
	}

	/**
	 * Returns silently when the main version is below 7, when the mode is not 3, or when PRO_ISCB
	 * is enabled; in every other case it throws.
	 */
	public static void check_PRO_ISCB_License() {
		TenantInfo tenantLicenseInfo = getTenantLicenseInfo();
		int version = tenantLicenseInfo.getLicenseMainVersion();
		if (version < 7) {
			return;
		}
		if (tenantLicenseInfo.getLicenseMode() != 3) {//不是集成模式
			return;
		}
		if (tenantLicenseInfo.iscbEnabled()) {//集成模式时且有集成管理（PRO_ISCB）特性许可
			return;
		}
		IscBizException e = new IscBizException(ResManager.loadKDString("当前环境没有“集成管理（PRO_ISCB）”特性许可。", "IscLicenseUtil_1", "isc-iscb-platform-core"));
		// The empty stack trace leaves only the message on the thrown exception.
		e.setStackTrace(new StackTraceElement[0]);
		throw e;
	}

}
