// Replacement for ISC's utility module: the unchecked business exception of ISC.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(String message, Throwable cause) {
		super(message, cause);
	}

	public IscBizException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
