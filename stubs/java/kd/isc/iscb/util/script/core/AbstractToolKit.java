// Replacement for ISC's utility module: a tool kit, a global script object (named after the class, less "ToolKit")
// whose properties are the functions it registers.
package kd.isc.iscb.util.script.core;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.script.LifeScriptEngine;

public abstract class AbstractToolKit implements ToolKit {
	private final Map<String, Identifier> functions = new LinkedHashMap<String, Identifier>();

	protected void register(Identifier function) {
		functions.put(function.name(), function);
	}

	public Map<String, Identifier> getFunctions() {
		return Collections.unmodifiableMap(functions);
	}

	@Override
	public Collection<Identifier> tools() {
		return functions.values();
	}

	@Override
	public Identifier get(String name) {
		return functions.get(name);
	}

	@Override
	public void registerOtherElements(LifeScriptEngine engine) {
	}

	@Override
	public String name() {
		String name = getClass().getSimpleName();
		return name.endsWith("ToolKit") ? name.substring(0, name.length() - "ToolKit".length()) : name;
	}

}
