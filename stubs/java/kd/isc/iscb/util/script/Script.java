// Replacement for ISC's utility module: ISC scripts, run by Rhino. Before compiling, the ISC forms that are not
// JavaScript are translated: a."x-y" (property by quoted name), $$("..#{expr}..") (text with expressions, null as
// empty text) and a return at the top level (such a script runs as a function body; any other gives its last
// expression's value).
// Registered native functions, tool kits (objects of their functions) and objects are global; eval's variables are
// global too; a map given as the variable "this" is the script's this. Built in: HttpAccess, String.FormatJson and
// String.json2Xml. A Context, or an object with a registered property accessor (LifeScriptEngine), is an object
// whose properties are its own; a $variable that is not given is null. Scripts have no access to Java's packages
// (Rhino's safe standard objects), nor to java.lang.Class and reflection through a handed-in object's getClass():
// they reach the module through its registered functions and tool kits.
// A run reports to the debugger (DebugCoordinator.REF) as the DebuggableRuntime, its text the DebuggableResource:
// echo(value) logs the value to the script logger and, when the debugger's logger is on, with its line; a
// debugger statement is a breakpoint, where the run stops while the debugger is on, until it goes on.
package kd.isc.iscb.util.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.PropertyAccessor;
import kd.isc.iscb.util.script.core.ToolKit;
import kd.isc.iscb.util.script.misc.HttpUtil;
import kd.isc.iscb.util.script.misc.Xml;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public final class Script {
	private static final Map<String, Object> globals = new ConcurrentHashMap<String, Object>();
	private static final Pattern QUOTED_PROPERTY = Pattern.compile("\\.\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");
	private static final Pattern TEMPLATE = Pattern.compile("\\$\\$\\(\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*\\)");
	private static final Pattern EXPRESSION = Pattern.compile("#\\{([^}]*)\\}");
	private static final Pattern DEBUGGER = Pattern.compile("(^|[;{}])\\s*debugger\\s*(;|}|$)");
	private static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected boolean hasFeature(Context cx, int feature) {
			return feature == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS || super.hasFeature(cx, feature);
		}

		@Override
		protected void onContextCreated(Context cx) {
			super.onContextCreated(cx);
			// a handed-in object's getClass() leads to no class or reflection
			cx.setClassShutter(name -> !name.equals("java.lang.Class") && !name.startsWith("java.lang.reflect."));
		}
	};

	private static final Map<String, Object> STRING_FUNCTIONS = new HashMap<String, Object>();

	static {
		register(HttpUtil.HTTP_ACCESS);
		STRING_FUNCTIONS.put("FormatJson", function("FormatJson", args -> Json.toString(args[0])));
		STRING_FUNCTIONS.put("json2Xml", function("json2Xml", args -> Xml.json2Xml(args[0])));
	}

	private final org.mozilla.javascript.Script compiled;
	private final Map<String, Object> functions;
	private final String[] lines;
	private final TreeSet<Integer> breakpoints = new TreeSet<Integer>();

	private Script(String text, Map<String, Object> functions) {
		this.functions = functions;
		this.lines = text.split("\r?\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (DEBUGGER.matcher(lines[i]).find()) {
				breakpoints.add(i + 1);
			}
		}
		Context cx = enter();
		try {
			String body = translate(text);
			org.mozilla.javascript.Script script;
			try {
				script = cx.compileString(body, "script", 1, null);
			} catch (EvaluatorException e) {
				// a return at the top level: the script is the body of a function
				script = cx.compileString("(function(){" + body + "\n}).call(this)", "script", 1, null);
			}
			this.compiled = script;
		} finally {
			Context.exit();
		}
	}

	/** Enters an interpreted ES6 context; exit it with Context.exit(). */
	private static Context enter() {
		Context cx = FACTORY.enterContext();
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		return cx;
	}

	public static Script compile(String text) {
		return new Script(text, Collections.<String, Object>emptyMap());
	}

	/** Compiles with functions (name -&gt; NativeFunction or object) that override the registered ones. */
	public static Script compile(String text, Map<String, Object> functions) {
		return new Script(text, functions);
	}

	public static Script compileSimpleScript(String text) {
		return compile(text);
	}

	public static void register(Identifier identifier) {
		globals.put(identifier.name(), identifier);
	}

	public static void register(String name, Object value) {
		globals.put(name, value);
	}

	public static void registerSimpleEngine(Identifier identifier) {
		register(identifier);
	}

	public static Object parseJson(String json) {
		return Json.toObject(json);
	}

	public Object eval() {
		return eval(Collections.<String, Object>emptyMap());
	}

	public Object eval(Map<String, Object> variables) {
		Context cx = enter();
		// a script run inside another (a custom function) hands the debugger back to the outer run when it ends
		Debugger outer = cx.getDebugger();
		Object outerData = cx.getDebuggerContextData();
		try {
			ScriptableObject scope = (ScriptableObject) cx.initSafeStandardObjects(new Globals());
			SimpleScriptContext ctx = new SimpleScriptContext();
			ctx.setBindings(new SimpleBindings(variables), ScriptContext.ENGINE_SCOPE);
			Run run = new Run();
			cx.setDebugger(run, null);
			define(scope, Collections.singletonMap("echo", function("echo", args -> run.echo(args[0]))), ctx);
			define((ScriptableObject) scope.get("String", scope), STRING_FUNCTIONS, ctx);
			define(scope, globals, ctx);
			define(scope, functions, ctx);
			define(scope, variables, ctx);
			Scriptable top = scope;
			if (variables.get("this") instanceof Map) {
				// the variable "this" (a map) is the script's this: its entries are properties of the top scope
				top = new NativeObject();
				top.setParentScope(scope);
				top.setPrototype(ScriptableObject.getObjectPrototype(scope));
				for (Map.Entry<?, ?> e : ((Map<?, ?>) variables.get("this")).entrySet()) {
					ScriptableObject.putProperty(top, String.valueOf(e.getKey()), Context.javaToJS(e.getValue(), scope));
				}
			}
			return toJava(compiled.exec(cx, top));
		} finally {
			cx.setDebugger(outer, outerData);
			Context.exit();
		}
	}

	/** A run of the script: the runtime that the debugger shows, following the line being run in every frame. */
	private final class Run implements DebuggableRuntime, DebuggableResource, Debugger, DebugFrame {
		private int line;

		@Override
		public DebuggableResource getResource() {
			return this;
		}

		@Override
		public String getLine(int line) {
			return lines[line - 1];
		}

		@Override
		public int getLineCount() {
			return lines.length;
		}

		@Override
		public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
		}

		@Override
		public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
			return this;
		}

		@Override
		public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
		}

		@Override
		public void onLineChange(Context cx, int lineNumber) {
			line = lineNumber;
		}

		@Override
		public void onExceptionThrown(Context cx, Throwable ex) {
		}

		@Override
		public void onExit(Context cx, boolean byThrow, Object resultOrException) {
		}

		@Override
		public void onDebuggerStatement(Context cx) {
			DebugCoordinator debugger = DebugCoordinator.REF.get();
			if (debugger.isDebuggerEnabled()) {
				// Rhino gives no line change for a debugger statement: it stands at the line run last or after it
				Integer at = breakpoints.ceiling(line);
				debugger.handleBreakpoint(this, at == null ? line : at, breakpoints);
			}
		}

		Object echo(Object value) {
			LoggerFactory.REF.get().getLogger(Script.class).info(String.valueOf(value));
			DebugCoordinator debugger = DebugCoordinator.REF.get();
			if (debugger.isLoggerEnabled()) {
				debugger.info(this, line, value);
			}
			return null;
		}
	}

	private static void define(ScriptableObject scope, Map<String, ?> values, final ScriptContext ctx) {
		for (Map.Entry<String, ?> value : values.entrySet()) {
			Object v = value.getValue();
			if (v instanceof ToolKit) {
				NativeObject kit = new NativeObject();
				Map<String, Object> tools = new LinkedHashMap<String, Object>();
				for (Identifier tool : ((ToolKit) v).tools()) {
					tools.put(tool.name(), tool);
				}
				define(kit, tools, ctx);
				v = kit;
			} else if (v instanceof NativeFunction) {
				final NativeFunction function = (NativeFunction) v;
				v = new BaseFunction() {
					private static final long serialVersionUID = 1L;

					@Override
					public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
						Object[] javaArgs = new Object[args.length];
						for (int i = 0; i < args.length; i++) {
							javaArgs[i] = toJava(args[i]);
						}
						return Context.javaToJS(function.call(ctx, javaArgs), scope);
					}
				};
			} else if (v instanceof kd.isc.iscb.util.script.context.Context) {
				v = new ContextObject((kd.isc.iscb.util.script.context.Context) v);
			} else {
				PropertyAccessor accessor = v == null ? null : LifeScriptEngine.findAccessor(v);
				v = accessor != null ? new ContextObject(accessed(accessor, v)) : Context.javaToJS(v, scope);
			}
			ScriptableObject.putProperty(scope, value.getKey(), v);
		}
	}

	/** The object's properties through its accessor: it has the properties whose values are not null. */
	private static kd.isc.iscb.util.script.context.Context accessed(final PropertyAccessor accessor, final Object object) {
		return new kd.isc.iscb.util.script.context.Context() {
			@Override
			public Object get(String property) {
				return accessor.get(object, property);
			}

			@Override
			public boolean set(String property, Object value) {
				return accessor.set(object, property, value);
			}

			@Override
			public boolean contains(String property) {
				return accessor.get(object, property) != null;
			}
		};
	}

	/** The global scope: a context variable ($name) that is not given is null. */
	private static final class Globals extends NativeObject {
		private static final long serialVersionUID = 1L;

		@Override
		public Object get(String name, Scriptable start) {
			Object value = super.get(name, start);
			return value == NOT_FOUND && name.startsWith("$") ? null : value;
		}
	}

	/** A context as a script object: its properties are the context's. */
	private static final class ContextObject extends ScriptableObject {
		private static final long serialVersionUID = 1L;
		private final transient kd.isc.iscb.util.script.context.Context context;

		ContextObject(kd.isc.iscb.util.script.context.Context context) {
			this.context = context;
		}

		@Override
		public String getClassName() {
			return "Context";
		}

		@Override
		public Object get(String name, Scriptable start) {
			return context.contains(name) ? Context.javaToJS(context.get(name), start) : super.get(name, start);
		}

		@Override
		public boolean has(String name, Scriptable start) {
			return context.contains(name) || super.has(name, start);
		}

		@Override
		public void put(String name, Scriptable start, Object value) {
			if (!context.set(name, toJava(value))) {
				super.put(name, start, value);
			}
		}
	}

	private static NativeFunction function(final String name, final Function<Object[], Object> body) {
		return new NativeFunction() {
			@Override
			public String name() {
				return name;
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				return body.apply(args);
			}
		};
	}

	/** JavaScript values as Java: objects as maps, arrays as lists, text as String, undefined as null. */
	public static Object toJava(Object value) {
		if (value == null || value instanceof Undefined) {
			return null;
		}
		if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		}
		if (value instanceof NativeArray) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (NativeArray) value) {
				list.add(toJava(item));
			}
			return list;
		}
		if (value instanceof NativeObject) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<Object, Object> e : ((NativeObject) value).entrySet()) {
				map.put(String.valueOf(e.getKey()), toJava(e.getValue()));
			}
			return map;
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		if (value instanceof Double && !((Double) value).isInfinite() && ((Double) value) == Math.rint((Double) value)
				&& Math.abs((Double) value) < 1e15) {
			double d = (Double) value;
			return d == (int) d ? Integer.valueOf((int) d) : Long.valueOf((long) d);
		}
		return value;
	}

	static String translate(String text) {
		Matcher m = TEMPLATE.matcher(text);
		StringBuffer s = new StringBuffer();
		while (m.find()) {
			Matcher e = EXPRESSION.matcher(m.group(1));
			StringBuffer t = new StringBuffer("(\"");
			while (e.find()) {
				e.appendReplacement(t, Matcher.quoteReplacement("\" + ((" + e.group(1) + ") == null ? \"\" : (" + e.group(1) + ")) + \""));
			}
			e.appendTail(t);
			m.appendReplacement(s, Matcher.quoteReplacement(t.append("\")").toString()));
		}
		m.appendTail(s);
		return QUOTED_PROPERTY.matcher(s.toString()).replaceAll("[$1]");
	}
}
