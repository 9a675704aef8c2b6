// Replacement for ISC's utility module: the check that a running script's task was cancelled; REF holds the one in
// use (by default never cancelled).
package kd.isc.iscb.util.script;

import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.script.misc.Const;

public abstract class CancelSignal {
	public static final Const<CancelSignal> REF = new Const<CancelSignal>(new CancelSignal() {
		@Override
		public void check() {
		}
	});

	public abstract void check() throws TaskCancelException;
}
