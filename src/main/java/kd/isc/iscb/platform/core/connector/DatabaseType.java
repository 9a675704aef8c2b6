/*
 * Maps a connection type name to its factory. The dedicated built-in types and the Oracle and SQL
 * Server JDBC factories are registered at class initialization, and register can add or replace
 * entries later. find falls back to the shared Web API factory when the name is a number in
 * isc_connection_type.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.jdbc.AbstractConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.OracleConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.SqlServerConnectionFactory;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;

/**
 * 连接类型到连接工厂的注册表。内置的专用连接（本系统、模拟连接、集成中心、金蝶数据库、当前数据库）由本模块提供；
 * Oracle、SQLServer 连接类型（其数据库方言名）通过 JDBC 连接；isc_connection_type 中定义的连接类型通过 Web API 连接。
 */
public class DatabaseType {
	private static final Map<String, ConnectionFactory> factories = new ConcurrentHashMap<String, ConnectionFactory>();

	static {
		for (String type : new String[] { "self", "DummyConnector", "isc_hub", "KDB", "CurrentDB" }) {
			// Each dedicated type gets a factory that keeps the refusing getConnection, so opening
			// a connection of these types throws.
			register(type, new DedicatedConnectionFactory());
		}
		for (AbstractConnectionFactory factory : new AbstractConnectionFactory[] { new OracleConnectionFactory(),
				new SqlServerConnectionFactory() }) {
			// The key is the dialect name the factory reports, not a fixed string.
			register(factory.getDatabaseType().getName(), factory);
		}
	}

	public static void register(String connectionType, ConnectionFactory factory) {
		factories.put(connectionType, factory);
	}

	/**
	 * 连接类型的工厂，未知类型返回 null
	 */
	public static ConnectionFactory find(String connectionType, String accountId) {
		// ConcurrentHashMap rejects null keys, which is why null is checked explicitly.
		ConnectionFactory factory = connectionType == null ? null : factories.get(connectionType);
		// A registered factory wins over a same-named isc_connection_type entry, and an
		// unregistered name costs one query on every call.
		if (factory == null && connectionType != null && QueryServiceHelper.exists("isc_connection_type",
				new QFilter[] { new QFilter("number", "=", connectionType) })) {
			factory = WebApiConnectionFactory.INSTANCE;
		}
		// accountId takes no part in this lookup.
		return factory;
	}

	private static final class DedicatedConnectionFactory extends ConnectionFactory {
	}
}
