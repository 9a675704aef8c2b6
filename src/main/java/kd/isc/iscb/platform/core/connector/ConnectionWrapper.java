/*
 * Base for an open connection to one business system, keeping the link record it was opened from.
 * Subclasses supply close and may override executeQuery, which refuses by default. getFactory and
 * isFree look up the factory and the license state from the stored record on each call.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.ConnectionState;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 到一个业务系统的连接
 */
public abstract class ConnectionWrapper implements AutoCloseable {
	private final DynamicObject config;

	protected ConnectionWrapper(DynamicObject config) {
		this.config = config;
	}

	/** 业务系统连接（isc_database_link）的配置 */
	public DynamicObject getConfig() {
		return config;
	}

	/** 连接类型的连接工厂 */
	public ConnectionFactory getFactory() {
		return DatabaseType.find(config.getString("database_type"), RequestContext.get().getAccountId());
	}

	/**
	 * 执行查询，逐行读取结果；只有数据库连接支持
	 */
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> params, List<Integer> sqlTypes) {
		// The message formats the wrapper itself through its toString.
		throw new UnsupportedOperationException(String.format(
				ResManager.loadKDString("连接（%s）不是数据库连接，不能执行SQL查询。", "ConnectionWrapper_0", "isc-iscb-platform-core"),
				this));
	}

	/** 连接类型是否免费（不占用许可） */
	public boolean isFree() {
		// Compares the license state for this link's id, name, number and type with free.
		return ConnectionState.free == IscLicenseUtil.getLicense(config.getLong("id"), config.getString("name"),
				config.getString("number"), config.getString("database_type")).getState();
	}

	@Override
	public abstract void close();
}
