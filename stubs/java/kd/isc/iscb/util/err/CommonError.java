// Replacement for ISC's utility module: common errors, created as IscBizException with their text.
package kd.isc.iscb.util.err;

import kd.isc.iscb.util.except.IscBizException;

public enum CommonError {
	INVALID_CHARSET("Invalid charset: %s"), INPUT_READER_FAILURE("Failed to read the input."),
	OUTPUT_WRITER_FAILURE("Failed to write the output.");

	private final String message;

	CommonError(String message) {
		this.message = message;
	}

	public IscBizException create(Throwable cause, Object... args) {
		return new IscBizException(String.format(message, args), cause);
	}

	public IscBizException wrap(Throwable cause) {
		return new IscBizException(message + " " + cause.getMessage(), cause);
	}
}
