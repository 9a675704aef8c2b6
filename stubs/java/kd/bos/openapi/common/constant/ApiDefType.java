// Stand-in for the Cosmic open platform's kinds of API definition.
package kd.bos.openapi.common.constant;

public enum ApiDefType {
	CUSTOM("0"), WSDL("1");

	private final String code;

	ApiDefType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
