/*
 * Read-only license record for one connection, linked to its group so that validity can reach the
 * tenant's expiry.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Date;

/**
 * 一个连接（业务系统或消息服务）的许可信息，创建后只读
 */
public class ConnectionInfo {
	private final long id;
	private final String type;
	private final String number;
	private final String name;
	private final ConnectionState state;
	private final Date createTime;
	private final int licenseSN;
	private final GroupInfo group;

	ConnectionInfo(long id, String type, String number, String name, ConnectionState state, Date createTime,
			int licenseSN, GroupInfo group) {
		this.id = id;
		this.type = type;
		this.number = number;
		this.name = name;
		this.state = state;
		this.createTime = createTime;
		this.licenseSN = licenseSN;
		this.group = group;
	}

	public String getType() {
		return type;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public ConnectionState getState() {
		return state;
	}

	/**
	 * 免费连接总是可用；占用许可的连接在许可到期（含宽限期）前可用；没有许可的连接不可用
	 */
	public boolean isValid() {
		// free is always valid, yes is valid while the tenant of the group's account has not
		// expired, and no is invalid; a null state makes the switch throw.
		switch (state) {
		case free:
			return true;
		case yes:
			return !group.getAccount().getTenant().isExpired();
		default:
			return false;
		}
	}
}
