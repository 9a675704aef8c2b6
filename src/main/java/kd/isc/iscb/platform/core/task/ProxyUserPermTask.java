/*
 * Light task that scans database links and logs a warning for each link that has a proxy user set
 * but no permission assigned.
 */
package kd.isc.iscb.platform.core.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;

/**
 * 检查业务系统连接的代理用户是否已分配权限：未分配的连接写入日志
 */
public class ProxyUserPermTask implements LightTask {
	private final DynamicObject[] dbLinks;
	private final String accountId;

	public ProxyUserPermTask(DynamicObject[] dbLinks, DynamicObject[] mqServers, String accountId) {
		this.dbLinks = dbLinks;
		this.accountId = accountId;
	}

	@Override
	public String getId() {
		// The id depends only on the account, so repeated submissions for one account share the
		// same id.
		return "ProxyUserPermTask@" + accountId;
	}

	@Override
	public void run() {
		for (DynamicObject link : dbLinks) {
			// A link without a proxy user is skipped whatever its permission flag says.
			if (link.get("ierp_proxy_user") != null && !link.getBoolean("has_assign_perm")) {
				LogFactory.getLog(ProxyUserPermTask.class).warn("The proxy user of connection " + link.getString("number")
						+ " in account " + accountId + " has no permission assigned.");
			}
		}
	}
}
