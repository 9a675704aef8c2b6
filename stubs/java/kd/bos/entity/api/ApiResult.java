// Stand-in for the Cosmic platform's web-API result: success flag, data, message and error code.
package kd.bos.entity.api;

public class ApiResult {
	private boolean success;
	private Object data;
	private String message;
	private String errorCode;

	public static ApiResult success(Object data) {
		ApiResult result = new ApiResult();
		result.success = true;
		result.data = data;
		result.errorCode = "0";
		return result;
	}

	public static ApiResult fail(String message, String errorCode) {
		ApiResult result = new ApiResult();
		result.message = message;
		result.errorCode = errorCode;
		return result;
	}

	public static ApiResult fail(String message) {
		return fail(message, "1");
	}

	public boolean getSuccess() {
		return success;
	}

	public Object getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "ApiResult{success=" + success + ", errorCode=" + errorCode + ", message=" + message + ", data=" + data + "}";
	}
}
