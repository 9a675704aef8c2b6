/*
 * Turns a stored web API configuration record into an object that can be called and that can also
 * produce its own script text. The main constructor reads the record, builds the URL-parameter,
 * header, body and response helpers, loads privacy settings and imported script functions, and
 * compiles the stored invoke script. A call resolves a data source, opens a connection, builds a
 * context from the WebAPI connection factory, evaluates header, body and URL parameters against
 * that context, then runs the script with them and optionally formats the result. The debug-tool
 * constructor instead assembles the script text from a URL and test rows. The example generators
 * recompile the text with replaced HTTP functions and run it under HttpRecorder to capture the
 * request.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyService;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.webapi.ReloginFunction;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.fn.ScriptFunction;
import kd.isc.iscb.platform.core.fn.ScriptFunctionManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class WebApi implements Const, ObjectSizeIgnored {

	static {
		// Loads the privacy implementation by class name; a failure is only logged, so
		// PrivacyService.INSTANCE is then left unset by this block.
		try {
			Object o = ReflectionUtil.newInstance("kd.isc.iscb.webapi.privacy.PrivacyServiceImpl");
			PrivacyService.INSTANCE.set((PrivacyService) o);
		} catch (Throwable e) {
			LoggerFactory.REF.get().getLogger(WebApi.class).error("init Initializer instance error : ", e);
		}
		// Registers the factory that CacheableObjectManager uses to build and cache instances from
		// "isc_apic_webapi" records; get and getByNumber depend on it.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<WebApi>() {

			@Override
			public String entityType() {
				return "isc_apic_webapi";
			}

			@Override
			public WebApi create(DynamicObject cfg) {
				return new WebApi(cfg);
			}

			@Override
			public Class<WebApi> target() {
				return WebApi.class;
			}

		});
	}

	private DynamicObject cfg;
	private long id;
	/**
	 * The config constructor sets only one of urlScript or relativePathScript, chosen by
	 * isMultipart; the debug constructor sets both.
	 */
	private String urlScript;
	private String charset;
	private String orginalWebSite;
	private String urlPath;
	private String relativePathScript;
	/**
	 * Written as an integer literal into the generated HttpAccess or sendMultipart call.
	 */
	private int timeout;
	private boolean omitEmptyParams;
	private boolean needFormatResult;
	private String method;
	private WebUrlParam webUrlParams;// url参数
	private WebReqHeader webReqHeader;// 请求头
	private WebReqBody webReqBody;// 请求体
	private WebRespBody webRespBody;// 返回值
	private Map<String, ScriptFunction> functions;// api引入的js函数
	private long dsId;// 数据源id
	private String invokeScriptTxt;// api脚本
	private Script invokeScript;// api脚本编译信息
	private boolean isMultipart;// multipart表单格式
	/**
	 * When true, the generated script passes $body straight through as dataStr instead of
	 * formatting it by content type.
	 */
	private boolean isForDebugTool;
	private Map<String, Object> privacyInfo;

	/**
	 * Looks up the cached instance by record id through the factory registered above.
	 */
	public static WebApi get(long id) {
		return CacheableObjectManager.get(WebApi.class, id);
	}

	/**
	 * Unlike get, a missing number raises IscBizException instead of returning null.
	 */
	public static WebApi getByNumber(String number) {
		WebApi webApi = CacheableObjectManager.getByNumber(WebApi.class, number);
		if (webApi != null) {
			return webApi;
		}
		throw new IscBizException(String.format(
				ResManager.loadKDString("没有找到编码为【%s】的WebApi对象。", "WebApi_3", "isc-iscb-platform-core", new Object[0]), number));
	}

	/**
	 * The order of steps matters: isMultipart must be read before initUrlOrRelativePath,
	 * webUrlParams must exist before it, and id must be set before initPrivacyInfo, whose result
	 * webReqBody receives.
	 */
	public WebApi(DynamicObject dynamicObject) {
		cfg = dynamicObject;
		id = D.l(dynamicObject.get("id"));
		method = D.s(dynamicObject.get("method"));
		orginalWebSite = D.s(dynamicObject.get("url_prefix"));
		urlPath = D.s(dynamicObject.get("url_path"));
		dsId = D.l(dynamicObject.get("group_id"));
		timeout = D.i(dynamicObject.get("timeout"));
		String charset = D.s(dynamicObject.get("charset"));
		// A null charset falls back to UTF-8, which is then written into the generated call.
		this.charset = (null != charset) ? charset : "UTF-8";
		omitEmptyParams = D.x(dynamicObject.get("omit_empty_params"));
		needFormatResult = D.x(dynamicObject.get("need_format_result"));
		isMultipart = D.x(dynamicObject.get("is_multipart"));
		invokeScriptTxt = D.s(dynamicObject.get("invoke_script_tag"));
		// Compiled once, so every invoke reuses it; the example generators compile the same text
		// again with replaced HTTP functions.
		invokeScript = Script.compile(invokeScriptTxt);

		webUrlParams = new WebUrlParam(dynamicObject.getDynamicObjectCollection("web_url_params"));

		initUrlOrRelativePath();

		webReqHeader = new WebReqHeader(dynamicObject.getDynamicObjectCollection("web_req_header"));

		privacyInfo = initPrivacyInfo();

		webReqBody = new WebReqBody(id, dynamicObject.getDynamicObjectCollection("web_req_body"), privacyInfo);

		webRespBody = new WebRespBody(dynamicObject.getDynamicObjectCollection("web_resp_body"));

		functions = initWebResource(dynamicObject);
	}

	/**
	 * Debug-tool variant that only builds script text: charset and timeout are fixed, and
	 * invokeScript is not compiled, so the text is used through generateTestHttpItem.
	 */
	public WebApi(String method, String url, DynamicObject apiTest) {
		webUrlParams = new WebUrlParam(apiTest.getDynamicObjectCollection("web_url_params"));
		webReqHeader = new WebReqHeader(apiTest.getDynamicObjectCollection("web_req_header"));
		webReqBody = new WebReqBody(apiTest.getDynamicObjectCollection("web_req_body"));
		isForDebugTool = true;
		initUrl(url);
		isMultipart = D.x(apiTest.get("is_multipart"));
		// Both the URL script and the relative-path script are generated, so
		// appendUrlOrRelativePath works whichever way isMultipart is set.
		relativePathScript = webUrlParams.generateRelativePathScript(url);
		this.method = method;
		charset = "utf-8";
		timeout = 300000;
		// Must run last, because getInvokeScript reads isMultipart, the path scripts, method,
		// charset and timeout set above.
		invokeScriptTxt = getInvokeScript();// 生成调用脚本
	}

	private void initUrl(String url) {
		urlScript = webUrlParams.generateUrlScript(url);
	}

	public WebApi() {

	}

	/**
	 * Maps each resource alias to the script function found by its referenced id; a repeated alias
	 * keeps the later function. The map is later added to the script context under those aliases.
	 */
	private Map<String, ScriptFunction> initWebResource(DynamicObject dynamicObject) {

		DynamicObjectCollection resources = dynamicObject.getDynamicObjectCollection("resources");
		Map<String, ScriptFunction> functionMap = new HashMap<>(resources.size());
		for (DynamicObject resource : resources) {
			ScriptFunction fn = ScriptFunctionManager.getFunction(resource.getLong("res_ref.id"));
			functionMap.put(resource.getString("res_alias"), fn);
		}
		return functionMap;
	}

	/**
	 * Multipart requests use a relative path, because sendMultipart is given $cn and relativePath;
	 * all other requests use a full URL script.
	 */
	private void initUrlOrRelativePath() {
		if (isMultipart) {
			relativePathScript = webUrlParams.generateRelativePathScript(urlPath);
		} else {
			urlScript = webUrlParams.generateUrlScript(urlPath);
		}
	}

	public long getId() {
		return id;
	}

	public DynamicObject getCfg() {
		return cfg;
	}

	/**
	 * Reads this API's privacy record from the cache and parses its JSON into a map; with no
	 * record it returns null.
	 */
	private Map<String, Object> initPrivacyInfo() {
		QFilter qFilter = new QFilter("api.id", "=", id);
		DynamicObject apicPrivacy = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_privacy", new QFilter[]{qFilter});
		if (apicPrivacy != null)
			return (Map)Json.toObject(D.s(apicPrivacy.get("privacy_info_tag")));
		return null;
	}

	/* ----------------------------------------- invoke method ---------------------------------------------------- */
	private Object invoke(Script invokeScript, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, String realDataSourceNumber) {
		// An empty number falls back to the configured dsId, as innerGenerateHttpItem relies on by
		// passing null.
		DataSource dataSource = getRealDataSource(realDataSourceNumber);
		if (dataSource == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("编码为【%s】的数据源不存在。", "WebApi_15", "isc-iscb-platform-core", new Object[0]),
					realDataSourceNumber));
		}
		long dbLink = dataSource.getDbLink();
		// Try-with-resources closes the connection after the script runs. Any exception, including
		// the IllegalArgumentException from genCtx, is rethrown with the API number and connection
		// number.
		try (ConnectionWrapper conwrap = ConnectionManager.getConnection(dbLink)) {
			return invokeWithConnection(invokeScript, body, head, queryParam, conwrap);
		} catch (Exception e) {
			String linkNumber = ConnectionConfig.getConfig(dbLink).getString("number");
			String msg = String.format(
					ResManager.loadKDString("WebAPI（%1$s@%2$s）调用失败,原因:%3$s", "WebApi_17", "isc-iscb-platform-core", new Object[0]),
					cfg.getString("number"), linkNumber, StringUtil.getCascadeMessage(e));
			throw new IscBizException(msg, e);
		}
	}

	/**
	 * Builds the script variables. Later puts win, so context keys can replace $head, $body or
	 * $urlParam, and function aliases added last replace any earlier key of the same name.
	 */
	private Object invokeWithConnection(Script invokeScript, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, ConnectionWrapper conwrap) {
		Map<String, Object> map = new HashMap<>();
		Map<String, Object> cnCtx = genCtx(conwrap);

		// Each part is evaluated against the caller's map merged with the connection context, so
		// expressions can use connection values.
		map.put("$head", webReqHeader.eval(mergeParamAndContext(head, cnCtx)));
		map.put("$body", webReqBody.eval(mergeParamAndContext(body, cnCtx), omitEmptyParams));
		map.put("$urlParam", webUrlParams.eval(mergeParamAndContext(queryParam, cnCtx)));
		map.putAll(cnCtx);
		map.put("$connection", cnCtx.get("this"));
		map.put("$cn", conwrap);
		map.putAll(functions);
		Object eval = invokeScript.eval(map);
		// When formatting is enabled, the raw script result is passed through the response-body
		// definition.
		if (needFormatResult) {
			return webRespBody.eval(eval);
		} else {
			return eval;
		}
	}

	private DataSource getRealDataSource(String realDataSourceNumber) {
		DataSource dataSource;
		if (StringUtil.isEmpty(realDataSourceNumber)) {
			dataSource = DataSource.get(dsId);
		} else {
			dataSource = DataSource.get(realDataSourceNumber);
		}
		return dataSource;
	}

	/**
	 * The license flag is pushed before the call and popped in finally, so the stack stays
	 * balanced even when invoke throws.
	 */
	Object invoke(Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, String realDataSourceNumber) {
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
		try {
			return invoke(invokeScript, body, head, queryParam, realDataSourceNumber);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * The caller owns the connection, so this method does not close it; failures are rethrown with
	 * the API and connection numbers.
	 */
	Object invokeWithConnection(Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, ConnectionWrapper connectionWrapper) {

		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
		try {
			return invokeWithConnection(invokeScript, body, head, queryParam, connectionWrapper);
		} catch (Exception e) {
			String msg = String.format(ResManager.loadKDString("WebAPI（%1$s@%2$s）调用失败,原因:%3$s", "WebApi_17", "isc-iscb-platform-core",
					new Object[0]), cfg.getString("number"), connectionWrapper.getConfig().getString("number"), StringUtil.getCascadeMessage(e));
			throw new IscBizException(msg, e);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/* ------------------------- invoke method end ----------------------------------------------------------------- */

	/**
	 * 通过示例的包体和请求头生成http–item对象
	 *
	 * @return Http–ITem
	 */
	public HttpItem generateHttpItemByExampleData() {
		// Pushes a true license flag, so example generation is not blocked by the resource's
		// license state.
		ConnectionManager.pushResLicense(true);
		try {
			return innerGenerateHttpItem();
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * Runs without a connection context: header and URL parameters are evaluated from empty maps.
	 * A non-empty bodyStr is used as is; otherwise the example body is evaluated without omitting
	 * empty values. The recorder captures the request the script makes and is closed in finally.
	 */
	public HttpItem generateTestHttpItem(String bodyStr) {
		Script testScript = Script.compile(invokeScriptTxt, Util.replaceHttpFunction());
		try {
			HttpRecorder.openRecording();
			Map<String, Object> ctx = new HashMap<>();
			ctx.put("$head", webReqHeader.eval(new HashMap<String, Object>()));
			ctx.put("$urlParam", webUrlParams.eval(new HashMap<String, Object>()));
			ctx.put("$body", !StringUtil.isEmpty(bodyStr) ? bodyStr : webReqBody.eval(webReqBody.getExampleParamMap(), false));
			testScript.eval(ctx);

			return HttpRecorder.getHttpItem();
		} finally {
			HttpRecorder.closeRecording();
		}
	}

	/**
	 * Unlike generateTestHttpItem, this goes through the full invoke path, so it needs the
	 * configured data source and a live WebAPI connection.
	 */
	private HttpItem innerGenerateHttpItem() {
		Map<String, Object> body = webReqBody.getExampleParamMap();

		Script exampleScript = Script.compile(invokeScriptTxt, Util.replaceHttpFunction());
		try {
			HttpRecorder.openRecording();
			invoke(exampleScript, body, new HashMap<String, Object>(), new HashMap<String, Object>(), null);
			return HttpRecorder.getHttpItem();
		} finally {
			HttpRecorder.closeRecording();
		}
	}

	/**
	 * 生成调用脚本上下文：连接上下文、Relogin、$urlPath、$privacyDomainsNum
	 */
	private Map<String, Object> genCtx(ConnectionWrapper conwrap) {
		// Only connections built by WebApiConnectionFactory are accepted; any other type raises an
		// error that names the connection type.
		ConnectionFactory factory = conwrap.getFactory();
		if (factory instanceof WebApiConnectionFactory) {
			WebApiConnectionFactory webApiConnectionFactory = (WebApiConnectionFactory) factory;
			Map<String, Object> ctx = webApiConnectionFactory.generateCtx(conwrap.getConfig());
			ctx.put("Relogin", new ReloginFunction(conwrap));
			ctx.put("$urlPath", urlPath);
			// Adds the number of the privacy domain's country entity, or null when the connection
			// context defines none.
			ctx.put("$privacyDomainsNum", getTarCountry(ctx));
			return ctx;
		}
		DynamicObject connType = Util.queryConnTypeByConn(conwrap.getConfig());
		throw new IllegalArgumentException(String.format(ResManager.loadKDString(
				"只允许选择WebAPI连接类型的数据源，而当前连接类型【%1$s（%2$s）】", "WebApi_4", "isc-iscb-platform-core", new Object[0]),
				connType.get("name"), connType.get("number")));
	}

	/**
	 * Evaluates this.privacyDomains against ctx. Only when that is a map with both entityType and
	 * entityPk is the entity loaded, and its number is returned; every other case returns null.
	 */
	public static String getTarCountry(Map<String, Object> ctx) {
		Object eval = Script.compile("this.privacyDomains").eval(ctx);
		if (eval instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) eval;
			String entityType = D.s(map.get("entityType"));
			Object entityPk = map.get("entityPk");
			if (entityType != null && entityPk != null) {
				DynamicObject country = BusinessDataServiceHelper.loadSingle(entityPk, entityType);
				if (country != null) {
					return D.s(country.get("number"));
				}
			}
		}
		return null;
	}

	/**
	 * 合并参数与连接上下文，连接上下文中的同名属性会覆盖参数
	 */
	private Map<String, Object> mergeParamAndContext(Map<String, Object> map, Map<String, Object> cnCtx) {
		// A null parameter map is treated as empty, and connection-context entries are put last so
		// they override parameters with the same key.
		Map<String, Object> mergeCtx = new HashMap<>();
		if (map != null) {
			mergeCtx.putAll(map);
		}
		mergeCtx.putAll(cnCtx);
		mergeCtx.put("$connection", cnCtx.get("this"));
		return mergeCtx;
	}

	/**
	 * Assembles the script in a fixed order: variable comments, URL or relative path, the head
	 * variable, then the body and return statement.
	 */
	public final String getInvokeScript() {
		StringBuilder sb = new StringBuilder();
		appendComment(sb);
		appendUrlOrRelativePath(sb);
		appendHeadScript(sb);
		appendRequestScript(sb);
		return sb.toString();
	}

	private void appendUrlOrRelativePath(StringBuilder sb) {
		if (isMultipart) {
			appendRelativePath(sb);
		} else {
			appendUrl(sb);

		}
	}

	private void appendRelativePath(StringBuilder sb) {
		sb.append(relativePathScript);
	}

	/**
	 * Multipart requests send $body directly with sendMultipart; otherwise dataStr is defined
	 * first and then passed to HttpAccess.
	 */
	private void appendRequestScript(StringBuilder sb) {
		if (isMultipart) {
			appendFormDataScript(sb);
		} else {
			if (isForDebugTool) {
				sb.append("var dataStr = $body;\n");
			} else {
				appendFormatBodyScript(sb);
			}
			appendInvokeScript(sb);
		}
	}

	private void appendFormDataScript(StringBuilder sb) {
		sb.append(ResManager.loadKDString("//调用并返回结果body字符串", "WebApi_5", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		// With method POST, charset UTF-8 and timeout 30000, this yields return
		// Http.sendMultipart($cn, relativePath, "POST", $body, "UTF-8", null, head, 30000).result;
		String returnStr = "return Http.sendMultipart($cn, relativePath, \"%s\", $body, \"%s\", null, head, %d).result;";
		sb.append(String.format(returnStr, method, charset, timeout));
	}

	private void appendHeadScript(StringBuilder sb) {
		sb.append("//head \t")
				.append(ResManager.loadKDString("请求头变量", "WebApi_6", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		// Declares the script variable head, whose entries come from the header rows; the HTTP
		// call reads it.
		sb.append("var head = {\n").append(webReqHeader.getHeaderString()).append("\n};\n");
	}

	/**
	 * Writes comment lines only, listing the variables available to the script; they do not affect
	 * evaluation.
	 */
	private void appendComment(StringBuilder sb) {
		sb.append("//$body\t")
				.append(ResManager.loadKDString("请求体", "WebApi_7", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		sb.append("//$head\t")
				.append(ResManager.loadKDString("请求头", "WebApi_8", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		sb.append("//$urlParam\t")
				.append(ResManager.loadKDString("URL参数", "WebApi_9", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		sb.append("//$connection\t")
				.append(ResManager.loadKDString("连接配置对象", "WebApi_10", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		sb.append("//$cn\t")
				.append(ResManager.loadKDString("引入数据源、连接配置资源时生成的连接包装对象，包含session信息", "WebApi_16", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		sb.append("//$session\t")
				.append(ResManager.loadKDString("会话信息", "WebApi_11", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		sb.append("//$website\t")
				.append(ResManager.loadKDString("网站地址", "WebApi_12", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		sb.append("//$urlPath\t")
				.append(ResManager.loadKDString("请求路径", "WebApi_13", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
	}

	/**
	 * An empty body always uses the DEFAULT format; otherwise the content type in the example
	 * header selects the format whose script defines dataStr.
	 */
	private void appendFormatBodyScript(StringBuilder sb) {
		Map<String, Object> head = webReqHeader.getExampleParamMap();
		FormatType formatType;
		// 如果body为空，则使用默认格式
		if (webReqBody.isEmpty()) {
			formatType = FormatType.DEFAULT;
		} else {
			formatType = webReqHeader.getFormatType(Util.getContentType(head));
		}
		sb.append(formatType.genScript()).append('\n');
	}

	private void appendInvokeScript(StringBuilder sb) {
		sb.append(ResManager.loadKDString("//调用并返回结果body字符串", "WebApi_5", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		// With method GET, charset UTF-8 and timeout 300000, this yields return HttpAccess(url,
		// "GET", dataStr, "UTF-8", null, head, 300000).result;
		String returnStr = "return HttpAccess(url, \"%s\", dataStr, \"%s\", null, head, %d).result;";
		sb.append(String.format(returnStr, method, charset, timeout));
	}

	/**
	 * Adds a comment naming the original website, then the URL script, which defines the url
	 * variable used by HttpAccess.
	 */
	private void appendUrl(StringBuilder sb) {
		sb.append("//url \t");
		String tips = String.format(ResManager.loadKDString("该API的访问地址，其中原始网站的地址为 %s",
				"WebApi_14", "isc-iscb-platform-core", new Object[0]), orginalWebSite);
		sb.append(tips).append('\n');
		sb.append(getUrlScript());
	}

	public String getUrlScript() {
		return urlScript;
	}

	public Map<String, Object> getBodyExample() {
		return webReqBody.getExampleParamMap();
	}

	public Map<String, Object> getHeaderExample() {
		// Unlike the body and URL-parameter examples, this uses the header helper's
		// getExampleXParamMap.
		return webReqHeader.getExampleXParamMap();
	}

	public Map<String, Object> getUrlParamsExample() {
		return webUrlParams.getExampleParamMap();
	}
}
