/*
 * Exercises the script functions that Functions.init registers, by running small scripts through
 * Script.compile and eval with optional variables. The tests cover id, context, URL encoding and
 * JSON helpers, the refusal to reach Java from scripts, and cron parsing. They also cover
 * multipart HTTP posts to a local server through a seeded connection, calling a published open
 * API, echo logs and debugger stops switched on by AppCache flags, and where script logger output
 * lands in java.util.logging.
 */
package kd.isc.iscb.platform.core.fn.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Example;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.OpenApi;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.dc.IscScriptLogger;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;
import kd.isc.iscb.platform.core.fn.ScriptFunction;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

class ScriptFunctionsTest {

	@BeforeAll
	static void start() {
		Example.login();
		// Registration runs once for the class, and every script below relies on it.
		Functions.init();
	}

	private static Object run(String script, Map<String, Object> vars) {
		// Each call compiles the source afresh and evaluates it with the given variable map.
		return Script.compile(script).eval(vars);
	}

	private static Object run(String script) {
		return run(script, new HashMap<>());
	}

	@Test
	void theModulesFunctionsAreRegisteredForScripts() throws Exception {
		assertTrue(((Number) run("NewIntegerId()")).longValue() > 0);
		// A hyphenated UUID string has 36 characters; NewBOID gives 16.
		assertEquals(36, run("NewUUID()").toString().length());
		assertEquals(16, run("NewBOID()").toString().length());
		assertEquals("administrator@iscb", run("var c = GetContext(); c.userName + '@' + c.accountId"));
		// Spaces are encoded as +, and an array value repeats its key, which gives t=1&t=2.
		assertEquals("a=1&b=x+y&t=1&t=2", run("MapToURLEncodeString({a: 1, b: 'x y'}) + '&' + ConvertToUrlEncodeString('t', [1, 2])"));
		assertEquals("{\"k\":[1,2]}", run("FastJsonFormat(FastJsonParse('{\"k\": [1, 2]}'))"));
		// scripts reach the module only through its registered functions, not through Java
		assertTrue(assertThrows(RuntimeException.class, () -> run("Packages.kd.isc.iscb.platform.core.connector"
				+ ".ConnectionManager.pushResLicense(true)")).getMessage().contains("Packages"));
		// Reflection through a returned Java object is refused too, with a message naming
		// java.lang.Class.
		assertTrue(assertThrows(RuntimeException.class, () -> run("FastJsonParse('{}').getClass().forName('java.lang.System')"))
				.getMessage().contains("java.lang.Class"));
		System.setProperty("isc_region", "cn");
		// ISC_ENV exposes the system property isc_region set just above.
		assertEquals("cn", run("ISC_ENV.isc_region"));
		DynamicObject user = BusinessDataServiceHelper.loadSingle(1L, "bos_user");
		// Variables passed in are visible to the script, and a DynamicObject's fields are read by
		// name.
		assertEquals("管理员", run("$user.name", Collections.singletonMap("$user", user)));
		// This call fails with an error that names SM4Encrypt.
		IscBizException e = assertThrows(IscBizException.class, () -> run("SM4Encrypt('x', 'k')"));
		assertTrue(e.getMessage().contains("SM4Encrypt"), e.getMessage());
	}

	@Test
	void parseCronGivesTheNextTimesUpToFifty() {
		// A count of 1 returns a single Date after now. A larger count returns a list, and for a
		// five-minute cron its entries are 300000 ms apart. A count of 51 is over the limit of 50.
		Object next = run("parseCron('0 0 12 * * ?', 1)");
		assertTrue(next instanceof Date && ((Date) next).after(new Date()));
		List<?> times = (List<?>) run("parseCron('0 0/5 * * * ?', 3)");
		assertEquals(3, times.size());
		assertEquals(5 * 60_000L, ((Date) times.get(1)).getTime() - ((Date) times.get(0)).getTime());
		assertThrows(IscBizException.class, () -> run("parseCron('0 0 12 * * ?', 51)"));
	}

	@Test
	void sendMultipartPostsFieldsAndAttachmentsToTheConnectionsWebsite() throws Exception {
		Path root = Files.createTempDirectory("files");
		Files.createDirectories(root.resolve("att"));
		Files.write(root.resolve("att/note.txt"), "附件内容".getBytes(StandardCharsets.UTF_8));
		// File paths are resolved under iscb.file.root, so @IERP_FILE:/att/note.txt points at the
		// temporary file written here.
		System.setProperty("iscb.file.root", root.toString());
		List<String> received = new ArrayList<>();
		// Port 0 binds a free port. The handler records the path, content type and body, and
		// replies in GBK when the path ends with gbk and in UTF-8 otherwise.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().getPath());
			received.add(exchange.getRequestHeaders().getFirst("Content-Type"));
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = exchange.getRequestURI().getPath().endsWith("gbk") ? "收到".getBytes("GBK") : "ok".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		try {
			// The connection's server_url is the local server, and the second argument of
			// sendMultipart becomes the path, so upload gives /upload.
			Example.seed("{\"isc_connection_type\": [{\"id\": 7211, \"number\": \"SCM-XY\"}],"
					+ "\"isc_database_link\": [{\"id\": 7212, \"number\": \"xy\", \"database_type\": \"SCM-XY\","
					+ " \"server_url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "\"}]}");
			Map<String, Object> vars = new HashMap<>();
			vars.put("$cn", ConnectionManager.getConnection(7212));
			Object result = run("Http.sendMultipart($cn, 'upload', 'POST', {memo: '备注', file: '@IERP_FILE:/att/note.txt'},"
					+ " 'UTF-8', null, {}).result", vars);
			assertEquals("ok", result);
			// The GBK charset argument decodes the GBK reply, so the result is the original text.
			assertEquals("收到", run("Http.sendMultipart($cn, 'gbk', 'POST', {memo: 'x'}, 'GBK', null, {}).result", vars));
		} finally {
			server.stop(0);
			System.clearProperty("iscb.file.root");
		}
		assertEquals("/upload", received.get(0));
		// The boundary is cut from the Content-Type header and used to rebuild the exact expected
		// body. That body is one text part, one file part with its filename and octet-stream type,
		// and the closing boundary, with every line ending in CRLF.
		String boundary = received.get(1).substring(received.get(1).indexOf("boundary=") + 9);
		assertTrue(received.get(1).startsWith("multipart/form-data; boundary="), received.get(1));
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"memo\"\r\n\r\n备注\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n附件内容\r\n--" + boundary + "--\r\n", received.get(2));
	}

	@Test
	void openApiInvokeOperation2CallsAPublishedApi() throws Exception {
		Example.seed("{\"isc_apic_script\": [{\"id\": 7221, \"number\": \"twice\", \"name\": \"两倍\", \"enable\": \"1\","
				+ " \"openapi_version\": \"2\", \"script_tag\": \"n * 2\", \"inputs\": [{\"input_field\": \"n\", \"input_data_type\": \"int\"}],"
				+ " \"outputs\": [{\"output_field\": \"value\"}]}]}");
		// Publishing the script API makes the route script_twice answer: n = 21 returns value 42.
		new OpenApi(BusinessDataServiceHelper.loadSingle(7221L, "isc_apic_script")).buildOpenApiAndSave();
		assertEquals(42, ((Number) run("OpenAPI.invokeOperation2('https://host/kapi/v2/iscb/route/script_twice', {n: 21}, null).data.value"))
				.intValue());
		// The two-argument call with the URL x is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> run("OpenAPI.invokeOperation2('x', {})"));
	}

	@Test
	void aRunningScriptLogsItsEchoesAndStopsAtItsDebuggerStatements() throws Exception {
		// Both flags are read from the iscb AppCache and removed in finally, so the last run in
		// this test sees them off.
		AppCache.get("iscb").put("script_logs_enabled", "true");
		AppCache.get("iscb").put("script_debug_enabled", "true");
		Object[] result = new Object[1];
		// one() runs a script of its own before the function that echoes is called
		Map<String, Object> vars = Collections.singletonMap("one", new ScriptFunction("one", "function() { return 1; }"));
		// The script runs on its own thread because the debugger statement blocks it until it is
		// resumed. The result is passed out through the one-element array.
		Thread stopped = new Thread(() -> result[0] = run("var a = one();\nfunction log() { echo({a: a + 1}); }\nlog();\n"
				+ "debugger;\na + 2", vars));
		try {
			stopped.start();
			// Waits up to 200 times 10 ms for the breakpoint to be registered.
			for (int i = 0; i < 200 && ScriptDebugCache.getBreakpoints().isEmpty(); i++) {
				Thread.sleep(10);
			}
			Map<String, Object> at = ScriptDebugCache.getBreakpoints().values().iterator().next();
			// debugger is on the fourth line, and lines holds the script split at its newlines.
			assertEquals(4, at.get("line"));
			assertEquals("[var a = one();, function log() { echo({a: a + 1}); }, log();, debugger;, a + 2]", at.get("lines").toString());
			assertTrue(stopped.isAlive());
			// Resuming by the breakpoint's id lets the thread finish, and join waits at most two
			// seconds.
			ScriptDebugSignal.resume((String) at.get("id"));
			stopped.join(2000);
		} finally {
			AppCache.get("iscb").remove("script_logs_enabled");
			AppCache.get("iscb").remove("script_debug_enabled");
		}
		assertTrue(!stopped.isAlive() && ScriptDebugCache.getBreakpoints().isEmpty());
		// a is 1 from one(), so a + 2 gives 3.
		assertEquals(3L, ((Number) result[0]).longValue());
		// The latest log is the echo inside log(). script_short is the line that echoed, data is
		// the JSON of {a: 2}, and script_long marks that line with >> among the CRLF-joined lines.
		Map<String, Object> log = ScriptDebugCache.getLogs().get(ScriptDebugCache.getLogs().size() - 1);
		assertEquals("function log() { echo({a: a + 1}); }", log.get("script_short"));
		assertEquals("{\"a\":2}", log.get("data"));
		assertTrue(log.get("script_long").toString().startsWith("var a = one();\r\n>> function log() { echo({a: a + 1}); }\r\nlog();"),
				log.get("script_long").toString());
		run("debugger; echo('off')"); // switched off: no stop, no log
		// The last log is still the earlier echo, so echo('off') added nothing.
		assertEquals("{\"a\":2}", ScriptDebugCache.getLogs().get(ScriptDebugCache.getLogs().size() - 1).get("data"));
	}

	@Test
	void scriptLogsGoToTheHostLogWithThreadTypeAndTime() {
		List<String> lines = new ArrayList<>();
		// A handler on the logger named after IscScriptLogger captures messages. The level is
		// raised to INFO for the call and restored, with the handler removed, in finally.
		java.util.logging.Logger host = java.util.logging.Logger.getLogger(IscScriptLogger.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		host.addHandler(handler);
		java.util.logging.Level level = host.getLevel();
		host.setLevel(java.util.logging.Level.INFO);
		try {
			// A single warning from the script logger is expected to arrive there once. It should
			// start with the thread name and :Warn, and carry the message and the exception text
			// on CRLF-tab lines.
			LoggerFactory.REF.get().getLogger("script").warn("slow", new IllegalStateException("late"));
		} finally {
			host.removeHandler(handler);
			host.setLevel(level);
		}
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith(Thread.currentThread().getName() + ":Warn,"), lines.get(0));
		assertTrue(lines.get(0).contains("\r\n\tslow\r\n") && lines.get(0).contains("late"), lines.get(0));
	}
}
