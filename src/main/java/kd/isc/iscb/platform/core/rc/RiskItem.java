/*
 * Pairs a check item's number with the handler that checks it; CheckHealthJob passes the item
 * itself to that handler.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 健康检查的检查项：编码及其检查处理
 */
public class RiskItem {
	private final String number;
	private final RiskHandler handler;

	public RiskItem(String number, RiskHandler handler) {
		this.number = number;
		this.handler = handler;
	}

	public String getNumber() {
		return number;
	}

	public RiskHandler getHandler() {
		return handler;
	}
}
