// Stand-in for the Cosmic platform's metadata check error: the property and what is wrong with it.
package kd.bos.metadata.exception;

public class ErrorInfo {
	private final String propertyName;
	private final String error;

	public ErrorInfo(String propertyName, String error) {
		this.propertyName = propertyName;
		this.error = error;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getError() {
		return error;
	}
}
