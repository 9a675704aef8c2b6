// Replacement for ISC's utility module: how errors are written as text; REF holds the one in use.
package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.script.misc.Const;

public abstract class ErrorSerializer {
	public static final Const<ErrorSerializer> REF = new Const<ErrorSerializer>(new ErrorSerializer() {
		@Override
		public String toString(Throwable e) {
			return StringUtil.getCascadeMessage(e);
		}
	});

	public abstract String toString(Throwable e);
}
