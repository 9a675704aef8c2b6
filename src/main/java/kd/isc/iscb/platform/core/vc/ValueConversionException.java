/*
 * Business exception for value conversion failures, with or without a cause.
 */
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.util.except.IscBizException;

public class ValueConversionException extends IscBizException {
	private static final long serialVersionUID = 1L;

	public ValueConversionException(String message) {
		super(message);
	}

	public ValueConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
