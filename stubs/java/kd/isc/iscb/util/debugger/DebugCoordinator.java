// Replacement for ISC's utility module: the debugger that scripts and SQL report to. REF holds the one in use;
// until the host sets one, debugging and logging are off.
package kd.isc.iscb.util.debugger;

import java.util.Set;

public interface DebugCoordinator {
	Ref REF = new Ref();

	boolean isDebuggerEnabled();

	boolean isLoggerEnabled();

	/** Logs the value at the line of the runtime. */
	void info(DebuggableRuntime runtime, int line, Object value);

	/** Stops at the line when it has a breakpoint, until the debugger goes on. */
	void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints);

	final class Ref {
		private volatile DebugCoordinator coordinator = new DebugCoordinator() {
			public boolean isDebuggerEnabled() {
				return false;
			}

			public boolean isLoggerEnabled() {
				return false;
			}

			public void info(DebuggableRuntime runtime, int line, Object value) {
			}

			public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
			}
		};

		public DebugCoordinator get() {
			return coordinator;
		}

		public void set(DebugCoordinator coordinator) {
			this.coordinator = coordinator;
		}
	}
}
