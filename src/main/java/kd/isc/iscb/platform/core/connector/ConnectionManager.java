/*
 * Opens a connection for a link id. It loads the link record, checks licensing, finds the factory
 * for the record's type and delegates to it. A per-thread stack of resource license flags lets a
 * licensed resource skip the per-connection license check. Callers push before using connections
 * and pop afterwards, and nesting works because only the top flag counts.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 建立到业务系统的连接。使用连接的资源（如 WebAPI、服务流程）有资源许可时，连接不再校验连接许可。
 */
public class ConnectionManager {
	/**
	 * One deque per thread. ArrayDeque.pop on an empty stack throws NoSuchElementException, so
	 * every push needs exactly one pop.
	 */
	private static final ThreadLocal<Deque<Boolean>> resLicenses = ThreadLocal.withInitial(ArrayDeque::new);

	public static void pushResLicense(boolean hasLicense) {
		resLicenses.get().push(hasLicense);
	}

	public static void popResLicense() {
		resLicenses.get().pop();
	}

	/** 当前使用连接的资源是否有许可 */
	public static boolean hasResLicense() {
		Boolean top = resLicenses.get().peek();
		// An empty stack means no license. For example, push(true) then push(false) gives false
		// until the inner pop.
		return top != null && top;
	}

	public static ConnectionWrapper getConnection(long dbLinkId) {
		DynamicObject cfg = ConnectionConfig.getConfig(dbLinkId);
		if (cfg == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("业务系统连接（%s）不存在。",
					"ConnectionManager_0", "isc-iscb-platform-core"), dbLinkId));
		}
		String type = cfg.getString("database_type");
		String number = cfg.getString("number");
		// The resource flag is checked first, so the license utility is not consulted when the top
		// flag is true.
		if (!hasResLicense() && !IscLicenseUtil.hasLicense(dbLinkId, cfg.getString("name"), number, type)) {
			throw ConnectorError.NO_LICENSE.create(cfg.getString("name"), number, type);
		}
		// The type lookup comes after the license check, so an unlicensed link of unknown type
		// reports the license error.
		ConnectionFactory factory = DatabaseType.find(type, RequestContext.get().getAccountId());
		if (factory == null) {
			throw ConnectorError.UNKNOWN_CONNECTION_TYPE.create(number, type);
		}
		try {
			return factory.getConnection(cfg);
		} catch (Exception e) {
			// D.e's result is thrown from a method without a throws clause, so it must be an
			// unchecked exception.
			throw D.e(e);
		}
	}
}
