// Stand-in for the Cosmic platform's host part: creates the database, loads seed records, sets the request
// context, initialises the module and calls one of its entry points.
// Usage: Example [seed.json ...] [gitlab] [cloud CLOUD.json] [job TYPE TITLE PARAM] [api PLUGIN URL QUERY BODY]
// [script FILE [logs] [debug]]; the module's script functions are registered first (Functions.init(), as Cosmic starts it).
// gitlab starts the GitLab stand-in (project iscb/backup); cloud starts the resource centre stand-in with the
// solutions, categories, domains and whiteList of CLOUD.json (app key and secret "example"). api calls the web-API
// plug-in class PLUGIN with the request URL, the JSON query parameters and the JSON body, prints its result and
// waits for the jobs that the call submitted;
// api route NUMBER QUERY BODY calls the open platform's 2.0 route of a published API (caller in QUERY). script
// with logs or debug switches the script debugger's logger or debugger on and prints its logs and breakpoints (going
// on at each, as the debugging form does).
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.WebApiContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.script.Script;

public class Example {
	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<String>(Arrays.asList(args));
		login();
		Functions.init();
		while (!rest.isEmpty() && rest.get(0).endsWith(".json")) {
			String file = rest.remove(0);
			for (Map.Entry<String, Integer> loaded : seed(new String(Files.readAllBytes(Paths.get(file)),
					StandardCharsets.UTF_8)).entrySet()) {
				System.out.println("loaded " + loaded.getValue() + " " + loaded.getKey() + " from " + file);
			}
		}
		GitlabServer gitlab = null;
		ResourceCenterServer cloud = null;
		try {
			if (!rest.isEmpty() && "gitlab".equals(rest.get(0))) {
				rest.remove(0);
				gitlab = new GitlabServer();
				System.setProperty("isc_gitlab_domain", gitlab.url());
				System.setProperty("isc_gitlab_project_id", "iscb/backup");
			}
			if (!rest.isEmpty() && "cloud".equals(rest.get(0))) {
				rest.remove(0);
				cloud = resourceCenter(new String(Files.readAllBytes(Paths.get(rest.remove(0))), StandardCharsets.UTF_8));
			}
			if (!rest.isEmpty() && "job".equals(rest.get(0))) {
				job(rest.get(1), rest.get(2), rest.size() > 3 ? rest.get(3) : "");
			}
			if (!rest.isEmpty() && "script".equals(rest.get(0))) {
				String text = new String(Files.readAllBytes(Paths.get(rest.get(1))), StandardCharsets.UTF_8);
				if (rest.contains("logs")) {
					AppCache.get("iscb").put("script_logs_enabled", "true");
				}
				if (rest.contains("debug")) {
					AppCache.get("iscb").put("script_debug_enabled", "true");
					goOnAtBreakpoints();
				}
				System.out.println(JSON.toJSONString(Script.compile(text).eval()));
				for (Map<String, Object> log : ScriptDebugCache.getLogs()) {
					System.out.println("log at line " + log.get("line") + ": " + log.get("data") + "\n" + log.get("script_long"));
				}
			}
			Timestamp start = new Timestamp(System.currentTimeMillis());
			if (!rest.isEmpty() && "api".equals(rest.get(0)) && "route".equals(rest.get(1))) {
				System.out.println(route(rest.get(2), JSON.parseObject(rest.get(3)).getString("caller"),
						JSON.parseObject(rest.get(4), Feature.OrderedField).getInnerMap()));
			} else if (!rest.isEmpty() && "api".equals(rest.get(0))) {
				IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(rest.get(1)).getConstructor().newInstance();
				System.out.println(plugin.doCustomService(new WebApiContext(rest.get(2), JSON.parseObject(rest.get(3)).getInnerMap(),
						JSON.parseObject(rest.get(4), Feature.OrderedField).getInnerMap())));
			}
			if (!rest.isEmpty() && "api".equals(rest.get(0))) {
				waitForJobs(start);
			}
			if (gitlab != null) {
				System.out.println("gitlab files: " + gitlab.getFiles().keySet());
			}
			if (cloud != null) {
				System.out.println("resource centre statistics: " + JSON.toJSONString(cloud.getStatistics()));
			}
		} finally {
			if (gitlab != null) {
				gitlab.close();
			}
			if (cloud != null) {
				cloud.close();
			}
		}
	}

	private static ResourceCenterServer resourceCenter(String json) throws IOException {
		ResourceCenterServer cloud = new ResourceCenterServer("example", "example");
		cloud.setAsResourceCenter("example", "example");
		Map<String, List<Map<String, Object>>> lists = new LinkedHashMap<String, List<Map<String, Object>>>();
		lists.put("solutions", cloud.getSolutions());
		lists.put("categories", cloud.getCategories());
		lists.put("domains", cloud.getDomains());
		lists.put("whiteList", cloud.getWhiteList());
		JSONObject data = JSON.parseObject(json, Feature.OrderedField);
		for (Map.Entry<String, List<Map<String, Object>>> list : lists.entrySet()) {
			JSONArray rows = data.getJSONArray(list.getKey());
			for (int i = 0; rows != null && i < rows.size(); i++) {
				list.getValue().add(rows.getJSONObject(i).getInnerMap());
			}
		}
		return cloud;
	}

	/** The debugging form's part: shows each breakpoint that a script stops at, then goes on. */
	private static void goOnAtBreakpoints() {
		Thread form = new Thread(() -> {
			Set<String> shown = new HashSet<String>();
			while (true) {
				for (Map<String, Object> at : ScriptDebugCache.getBreakpoints().values()) {
					if (shown.add((String) at.get("id"))) {
						System.out.println("stopped at line " + at.get("line") + " (breakpoints " + at.get("breakpoints") + ")\n"
								+ at.get("script_long"));
						ScriptDebugSignal.resume((String) at.get("id"));
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		form.setDaemon(true);
		form.start();
	}

	/** job TYPE TITLE PARAM: submits the job, waits for its end and prints its state and description. */
	private static void job(String type, String title, String param) throws InterruptedException {
		long jobId = JobEngine.submit(JobEngine.getFactory(type).restore(title, param));
		System.out.println("submitted job " + jobId);
		waitFor(jobId);
	}

	/** Waits for the jobs submitted since start that are due by now (also those that they submit). */
	private static void waitForJobs(Timestamp start) throws InterruptedException {
		Set<Long> done = new HashSet<Long>();
		for (boolean found = true; found;) {
			found = false;
			for (DynamicObject job : BusinessDataServiceHelper.load("isc_job_inst", "id", new QFilter[] { new QFilter(
					"created_time", ">=", start).and("scheduled_time", "<=", new Timestamp(System.currentTimeMillis())) })) {
				if (done.add(job.getLong("id"))) {
					found = true;
					System.out.println("job " + job.getLong("id") + " (" + job.getString("type") + ")");
					waitFor(job.getLong("id"));
				}
			}
		}
	}

	private static void waitFor(long jobId) throws InterruptedException {
		Job.Progress progress = JobEngine.getProgress(jobId, false);
		for (int i = 0; i < 600 && (progress.getState() == null || !progress.getState().isFinal()); i++) {
			Thread.sleep(100);
			progress = JobEngine.getProgress(jobId, false);
		}
		System.out.println("state: " + progress.getState());
		System.out.println("description: " + progress.getDescription());
		if (progress.getStackTrace() != null) {
			System.out.println(progress.getStackTrace());
		}
	}

	/** The open platform's 2.0 route: the published API's class and method get its number, the caller and the body. */
	public static Object route(String number, String caller, Map<String, Object> body) throws Exception {
		DynamicObject api = BusinessDataServiceHelper.loadSingle("openapi_customapi", "classname,methodname",
				new QFilter[] { new QFilter("number", "=", number), new QFilter("enable", "=", "1") });
		if (api == null) {
			return "no published API " + number;
		}
		return Class.forName(api.getString("classname")).getMethod(api.getString("methodname"), String.class, String.class, Map.class)
				.invoke(null, number, caller, body);
	}

	/** Sets the request context of the host's administrator. */
	public static RequestContext login() {
		RequestContext ctx = new RequestContext();
		ctx.setAccountId("iscb");
		ctx.setTenantId("iscb");
		ctx.setTenantCode("iscb");
		ctx.setUserId("1");
		ctx.setUserName("administrator");
		ctx.setLang(Lang.zh_CN);
		RequestContext.set(ctx);
		return ctx;
	}

	/** Saves the records of {"entity": [{field: value, "entry": [{...}]}]}; returns the count per entity. */
	public static Map<String, Integer> seed(String json) throws IOException {
		JSONObject entities = JSON.parseObject(json, Feature.OrderedField);
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (String entity : entities.keySet()) {
			JSONArray records = entities.getJSONArray(entity);
			List<DynamicObject> objects = new ArrayList<DynamicObject>();
			for (int i = 0; i < records.size(); i++) {
				DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
				fill(object, records.getJSONObject(i));
				objects.add(object);
			}
			SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
			counts.put(entity, objects.size());
		}
		return counts;
	}

	private static void fill(DynamicObject object, JSONObject record) {
		for (Map.Entry<String, Object> field : record.entrySet()) {
			DynamicProperty property = object.getDataEntityType().findProperty(field.getKey());
			if (property != null && property.isEntry()) {
				DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
				JSONArray items = (JSONArray) field.getValue();
				for (int i = 0; i < items.size(); i++) {
					fill(rows.addNew(), items.getJSONObject(i));
				}
			} else {
				object.set(field.getKey(), field.getValue());
			}
		}
	}
}
