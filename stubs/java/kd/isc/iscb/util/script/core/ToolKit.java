// Replacement for ISC's utility module: a tool kit, a named group of script functions (a global script object).
package kd.isc.iscb.util.script.core;

import java.util.Collection;

import kd.isc.iscb.util.script.LifeScriptEngine;

public interface ToolKit extends Identifier {
	Collection<Identifier> tools();

	/** Whether the kit's functions apply to the value as its methods. */
	boolean isFor(Object object);

	Identifier get(String name);

	void registerOtherElements(LifeScriptEngine engine);
}
