/*
 * Error kinds of the API center. Each holds a localized format message that is used to build an
 * IscBizException with a cause.
 */
package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * API 中心的错误
 */
public enum ApicError {
	PDF_WRITER_ERROR(ResManager.loadKDString("生成PDF文档失败：%s", "ApicError_0", "isc-iscb-platform-core")),
	API_INVOCATION_FAILED(ResManager.loadKDString("API（%1$s，%2$s）调用失败：%3$s", "ApicError_1", "isc-iscb-platform-core"));

	private final String message;

	ApicError(String message) {
		this.message = message;
	}

	public IscBizException create(Throwable cause, String... args) {
		// create fills the placeholders with the given strings in order; API_INVOCATION_FAILED
		// needs three of them.
		return new IscBizException(String.format(message, (Object[]) args), cause);
	}

	public IscBizException wrap(Throwable cause) {
		// wrap fills a single placeholder with the cause's own message, which matches the one
		// placeholder in PDF_WRITER_ERROR.
		return new IscBizException(String.format(message, cause.getMessage()), cause);
	}
}
