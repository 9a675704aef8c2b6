// Replacement for ISC's utility module: a function written in Java that scripts call by its name.
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

public interface NativeFunction extends Identifier {
	Object call(ScriptContext ctx, Object[] args);
}
