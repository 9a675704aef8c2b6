// Replacement for ISC's utility module: whether a value is too large to hold in memory; REF holds the control in
// use (by default none is).
package kd.isc.iscb.util.misc.mem;

import kd.isc.iscb.util.script.misc.Const;

public abstract class MemoryControl {
	public static final Const<MemoryControl> REF = new Const<MemoryControl>(new MemoryControl() {
		@Override
		public boolean isOverLimit(Object value) {
			return false;
		}
	});

	public abstract boolean isOverLimit(Object value);
}
