/*
 * Writes a text snapshot of the current tenant's licenses to the info log. getSnapshot walks
 * tenant, accounts, groups and connections, indenting each level two spaces more so the tree shape
 * shows in the log.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 把当前租户的连接许可信息写入日志
 */
public class TenantSnapshot {
	private static final TenantSnapshot INSTANCE = new TenantSnapshot();
	private static final Log logger = LogFactory.getLog(TenantSnapshot.class);

	public static TenantSnapshot getInstance() {
		return INSTANCE;
	}

	public void printSnapshot() {
		logger.info(getSnapshot(LicenseCache.getTenant()));
	}

	String getSnapshot(TenantInfo tenant) {
		StringBuilder s = new StringBuilder();
		// The first line shows version, expiry date and used/total licenses, for example licenses
		// 3/10.
		s.append("tenant ").append(tenant.getId()).append(": version ").append(tenant.getLicenseVersion())
				.append(", expired date ").append(tenant.getExpiredDate()).append(", licenses ")
				.append(tenant.getUsedLicenseCount()).append('/').append(tenant.getTotalLicenseCount());
		for (AccountInfo account : tenant.getAccounts().values()) {
			s.append("\n  account ").append(account.getAccountId()).append(' ').append(account.getAccountName());
			for (Map.Entry<GroupCategory, GroupInfo> group : account.getGroups().entrySet()) {
				s.append("\n    ").append(group.getKey()).append(": used ").append(group.getValue().getUsedLicenseCount());
				for (ConnectionInfo cn : group.getValue().getConnections().values()) {
					// Each connection line gives its number, type and license state.
					s.append("\n      ").append(cn.getNumber()).append(' ').append(cn.getType()).append(' ')
							.append(cn.getState());
				}
			}
		}
		return s.toString();
	}
}
