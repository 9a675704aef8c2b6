// Stand-in for the Cosmic platform's operation result: the keys that succeeded and the messages of the others.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<Object>();
	private final List<IOperateInfo> errors = new ArrayList<IOperateInfo>();

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public void addError(final Object pk, final String message) {
		errors.add(new IOperateInfo() {
			public Object getPkValue() {
				return pk;
			}

			public String getMessage() {
				return message;
			}
		});
	}
}
