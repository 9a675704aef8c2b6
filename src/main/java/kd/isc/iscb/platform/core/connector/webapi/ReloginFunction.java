/*
 * Script function Relogin bound to one connection: calling it logs in again and returns the new
 * session.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 Relogin()：连接重新登录，返回新的会话信息
 */
public class ReloginFunction implements NativeFunction {
	private final ConnectionWrapper connection;

	public ReloginFunction(ConnectionWrapper connection) {
		this.connection = connection;
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The connection must be an HttpConnectionWrapper or the cast throws; the script arguments
		// are ignored.
		return ((HttpConnectionWrapper) connection).relogin();
	}

	@Override
	public String name() {
		return "Relogin";
	}
}
