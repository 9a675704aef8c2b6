package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据库连接的工厂
 */
public abstract class JdbcConnectionFactory extends ConnectionFactory {
	/** 新建的物理连接交给连接池之前的处理（如设置会话的模式） */
	public void afterCreateHandle(Connection connection, DynamicObject cfg) {
	}
}
