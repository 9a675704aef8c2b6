/*
 * Holds the connections of one category within an account and decides, as each one is added,
 * whether it is free, charged a license or left without one. Charges are drawn from the tenant's
 * pool through deductLicense and capped per group by the category's budget. The order of
 * addConnection calls therefore decides which connections get licenses.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupInfo {

	private GroupCategory category;
	private AccountInfo account;
	private int usedLicenseCount;
	/**
	 * Serial number of the last license this group drew from the tenant; it is -1 until one is
	 * drawn, and charged connections record it.
	 */
	private int lastLicenseSN = -1;
	private Map<Long, ConnectionInfo> connections = new LinkedHashMap<Long, ConnectionInfo>();

	public GroupInfo(AccountInfo account, GroupCategory category) {
		this.category = category;
		this.account = account;
		this.usedLicenseCount = 0;
	}

	public GroupCategory getCategory() {
		return category;
	}

	public AccountInfo getAccount() {
		return account;
	}

	public int getUsedLicenseCount() {
		return usedLicenseCount;
	}

	public int getFreeConnectionCount() {
		ConnectionState target = ConnectionState.free;
		return count(target);
	}

	public int getWithoutLicenseConnectionCount() {
		ConnectionState target = ConnectionState.no;
		return count(target);
	}

	public int getWithLicenseConnectionCount() {
		ConnectionState target = ConnectionState.yes;
		return count(target);
	}

	public int getConnectionCount() {
		return connections.size();
	}

	private int count(ConnectionState target) {
		int count = 0;
		for (ConnectionInfo cn : connections.values()) {
			if (cn.getState() == target) {
				count++;
			}
		}
		return count;
	}

	void addConnection(long id, String type, String number, String name, Date createTime) {
		ConnectionState state = calcState(type, createTime);
		// Only charged connections carry a serial; free and unlicensed ones get 0.
		int licenseSN = state == ConnectionState.yes ? lastLicenseSN : 0;
		ConnectionInfo cn = new ConnectionInfo(id, type, number, name, state, createTime, licenseSN, this);
		connections.put(id, cn);
	}
	
	public Map<Long, ConnectionInfo> getConnections() {
		return Collections.unmodifiableMap(connections);
	}

	private ConnectionState calcState(String type, Date createTime) {
		if (category.isFree(type)) {
			return ConnectionState.free;
		} else if (createTime == null) {
			return ConnectionState.no;
		} else if (deductLicense()) {
			return ConnectionState.yes;
		} else {
			return ConnectionState.no;
		}
	}

	/**
	 * Once the group's budget is used up, this returns true without drawing again. With a budget
	 * of 1, the first charged connection draws serial s, and the second is also marked yes and
	 * shares s. A negative serial from the tenant means the pool gave nothing, so the connection
	 * stays unlicensed.
	 */
	private boolean deductLicense() {
		if (usedLicenseCount < category.maxLicenseBudgetCount(this)) {
			int sn = account.getTenant().deductLicense();
			if (sn < 0) {
				return false;
			} else {
				lastLicenseSN = sn;
				usedLicenseCount++;
				return true;
			}
		} else {
			return true;
		}
	}

	public ConnectionInfo getSystemConnection(long connectionId) {
		if (category.isMQ()) {
			return null;
		} else {
			return connections.get(connectionId);
		}
	}

	public ConnectionInfo getMqConnection(long connectionId) {
		if (category.isMQ()) {
			return connections.get(connectionId);
		} else {
			return null;
		}
	}

	public ConnectionInfo getConnectionInfo(long connectionId) {
		return connections.get(connectionId);
	}

}
