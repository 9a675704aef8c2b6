// Stand-in for the Cosmic platform's operation arguments after an operation: the operation's key.
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
	private final String operationKey;

	public AfterOperationArgs(String operationKey) {
		this.operationKey = operationKey;
	}

	public String getOperationKey() {
		return operationKey;
	}
}
