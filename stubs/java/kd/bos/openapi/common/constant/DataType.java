// Stand-in for the Cosmic open platform's parameter types.
package kd.bos.openapi.common.constant;

public enum DataType {
	INTEGER("Integer"), LONG("Long"), DECIMAL("BigDecimal"), BOOLEAN("Boolean"), STRING("String"), DATE("Date"),
	DATE_TIME("DateTime"), STRUCT("Struct"), ANY("Any");

	private final String type;

	DataType(String type) {
		this.type = type;
	}

	public String type() {
		return type;
	}
}
