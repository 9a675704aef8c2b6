/*
 * Holds one account's connections split into groups by GroupCategory; it is built while the tenant
 * cache loads and is then only read. Loading calls getOrCreateGroup once per connection, and each
 * lookup method scans the groups in the order they were first created and returns the first match.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 存储指定账号的集成节点信息
 * 
 * 该类实例的全部数据被加载完整后只可读，不可修改。
 */
public class AccountInfo {

	private TenantInfo tenant;
	private String accountId;
	private String accountName;
	/**
	 * Insertion order fixes the order groups are iterated, and so the order lookups search them.
	 */
	private Map<GroupCategory, GroupInfo> groups = new LinkedHashMap<GroupCategory, GroupInfo>();

	public AccountInfo(TenantInfo tenant, String accountId, String accountName) {
		this.tenant = tenant;
		this.accountId = accountId;
		this.accountName = accountName;
	}

	public TenantInfo getTenant() {
		return tenant;
	}

	/**
	 * 获取账号的标识。
	 */
	public String getAccountId() {
		return accountId;
	}

	/**
	 * 获取账号的名称。
	 */
	public String getAccountName() {
		return accountName;
	}

	/**
	 * 获取该账号中按类别划分的所有连接分组。
	 */
	public Map<GroupCategory, GroupInfo> getGroups() {
		// Read-only view over the live map: callers see its current contents but cannot change
		// them.
		return Collections.unmodifiableMap(groups);
	}

	/**
	 * The category depends on the connection type, the MQ flag and this account's id; one group
	 * exists per distinct category and is reused after it is first created.
	 */
	GroupInfo getOrCreateGroup(String connectionType, boolean isMQ) {
		GroupCategory category = GroupCategory.getCategory(connectionType, isMQ, accountId);
		GroupInfo group = groups.get(category);
		if (group == null) {
			group = new GroupInfo(this, category);
			groups.put(category, group);
		}
		return group;
	}

	/**
	 * MQ groups answer null here, so only non-MQ connections are found; getConnectionInfo searches
	 * every group.
	 */
	public ConnectionInfo getSystemConnection(long connectionId) {
		for (GroupInfo g : groups.values()) {
			ConnectionInfo cn = g.getSystemConnection(connectionId);
			if (cn != null) {
				return cn;
			}
		}
		return null;
	}
	
	public ConnectionInfo getMqConnection(long connectionId) {
		for (GroupInfo g : groups.values()) {
			ConnectionInfo cn = g.getMqConnection(connectionId);
			if (cn != null) {
				return cn;
			}
		}
		return null;
	}

	public ConnectionInfo getConnectionInfo(long connectionId) {
		for (GroupInfo g : groups.values()) {
			ConnectionInfo cn = g.getConnectionInfo(connectionId);
			if (cn != null) {
				return cn;
			}
		}
		return null;
	}

}
