// Replacement for ISC's utility module: thrown when a running task is cancelled.
package kd.isc.iscb.util.except;

public class TaskCancelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TaskCancelException(String message) {
		super(message);
	}
}
