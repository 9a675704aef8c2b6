/*
 * One risky object found by a check; toString joins number and description with a full-width
 * colon.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 检查出的一个有风险的对象
 */
public class CheckResult {
	private final String number;
	private final String description;

	public CheckResult(String number, String description) {
		this.number = number;
		this.description = description;
	}

	@Override
	public String toString() {
		return number + "：" + description;
	}
}
