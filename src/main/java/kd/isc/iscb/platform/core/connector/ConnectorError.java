/*
 * Lists connector error messages as localized templates loaded when the enum initializes. Each one
 * becomes an IscBizException by formatting positional arguments, optionally with a cause.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

public enum ConnectorError {
	/**
	 * Uses indexes up to %6$s, so callers must pass six arguments: three for the new connection,
	 * then three for the configured one.
	 */
	CONNECTION_TYPE_NOT_MATCHED(ResManager.loadKDString("连接（%1$s，%2$s，%3$s）与已配置的连接（%4$s，%5$s，%6$s）不一致。",
			"ConnectorError_0", "isc-iscb-platform-core")),
	NO_LICENSE(ResManager.loadKDString("连接（%1$s，%2$s，%3$s）没有许可，不能使用。", "ConnectorError_2",
			"isc-iscb-platform-core")),
	UNKNOWN_CONNECTION_TYPE(ResManager.loadKDString("连接（%1$s）的连接类型（%2$s）不存在。", "ConnectorError_3",
			"isc-iscb-platform-core")),
	KAFKA_CONNECT_ERROR(ResManager.loadKDString("连接Kafka服务（%1$s，%2$s）失败：%3$s", "ConnectorError_1",
			"isc-iscb-platform-core"));

	private final String message;

	ConnectorError(String message) {
		this.message = message;
	}

	/**
	 * Too few arguments makes String.format throw MissingFormatArgumentException instead of
	 * returning the business exception.
	 */
	public IscBizException create(Object... args) {
		return new IscBizException(String.format(message, args));
	}

	public IscBizException create(Throwable cause, Object... args) {
		return new IscBizException(String.format(message, args), cause);
	}
}
