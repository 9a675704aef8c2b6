package kd.isc.iscb.platform.core.connector.webapi;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;

/**
 * 通过 Web API 访问的业务系统（连接类型由 isc_connection_type 定义）的连接工厂
 */
public class WebApiConnectionFactory extends ConnectionFactory {
	public static final WebApiConnectionFactory INSTANCE = new WebApiConnectionFactory();
}
