// Replacement for ISC's utility module: an error that the code that catches it must pass on, not swallow.
package kd.isc.iscb.util.except;

public class UneatableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UneatableException(String message, Throwable cause) {
		super(message, cause);
	}
}
