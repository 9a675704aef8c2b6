// Replacement for ISC's utility module: a tool kit, a global script object (named after the class, less "ToolKit")
// whose properties are the functions it registers.
package kd.isc.iscb.util.script.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractToolKit implements Identifier {
	private final Map<String, Identifier> functions = new LinkedHashMap<String, Identifier>();

	protected void register(Identifier function) {
		functions.put(function.name(), function);
	}

	public Map<String, Identifier> getFunctions() {
		return Collections.unmodifiableMap(functions);
	}

	@Override
	public String name() {
		String name = getClass().getSimpleName();
		return name.endsWith("ToolKit") ? name.substring(0, name.length() - "ToolKit".length()) : name;
	}

	/** Whether the kit's functions apply to the value as its methods. */
	public abstract boolean isFor(Object object);
}
