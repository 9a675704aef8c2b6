// Stand-in for the web API of a Kingdee K/3 Cloud (金蝶云·星空) server on this machine: login (ValidateUser) with a
// session cookie, ExecuteBillQuery ("F = 'v' AND G = 1" filters), Save, Submit, Audit, UnAudit, Delete and
// AttachmentUpLoad over the records it keeps in memory per form, with the document status A, B, C, D.
// Point a link's server_url at url().
package kd.bos.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

public class K3CloudServer extends HostHttp {
	private static final String STATUS = "FDocumentStatus";
	private final String acctId;
	private final String user;
	private final String password;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, String> keys = new ConcurrentHashMap<String, String>();
	private final Map<String, Map<Object, Map<String, Object>>> forms = new ConcurrentHashMap<String, Map<Object, Map<String, Object>>>();
	private final List<Map<String, Object>> attachments = new CopyOnWriteArrayList<Map<String, Object>>();
	private final AtomicLong ids = new AtomicLong(100000);

	public K3CloudServer(String acctId, String user, String password) throws IOException {
		this.acctId = acctId;
		this.user = user;
		this.password = password;
		addForm("SEC_User", "FUserID").put(100L, new LinkedHashMap<String, Object>(Map.of("FUserID", 100L, "FName", user)));
		server.createContext("/", this::handle);
		server.start();
	}

	/** The records of the form by primary key; a new form keeps its records under the primary key field. */
	public Map<Object, Map<String, Object>> addForm(String formId, String primaryKey) {
		keys.put(formId, primaryKey);
		return forms.computeIfAbsent(formId, k -> new ConcurrentHashMap<Object, Map<String, Object>>());
	}

	public Map<Object, Map<String, Object>> getRecords(String formId) {
		return forms.get(formId);
	}

	public List<Map<String, Object>> getAttachments() {
		return attachments;
	}

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String service = path.substring(path.lastIndexOf('/') + 1).replace(".common.kdsvc", "");
		List<Object> params = JSON.parseArray((String) body(exchange).get("parameters"), Object.class);
		if (service.endsWith("ValidateUser")) {
			boolean ok = acctId.equals(params.get(0)) && user.equals(params.get(1)) && password.equals(params.get(2));
			if (ok) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "kdservice-sessionid=" + session + "; Path=/");
			}
			reply(exchange, 200, Map.of("LoginResultType", ok ? 1 : 0, "Message", ok ? "" : "用户名或密码错误"));
			return;
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !sessions.contains(cookie.replaceAll(".*kdservice-sessionid=([^;]*).*", "$1"))) {
			reply(exchange, 200, failure(1, "会话信息已丢失，请重新登录"));
			return;
		}
		String op = service.substring(service.lastIndexOf('.') + 1);
		if ("ExecuteBillQuery".equals(op)) {
			reply(exchange, 200, query((Map<String, Object>) params.get(0)));
		} else if ("AttachmentUpLoad".equals(op)) {
			attachments.add((Map<String, Object>) params.get(0));
			reply(exchange, 200, success(((Map<String, Object>) params.get(0)).get("InterId")));
		} else {
			String formId = (String) params.get(0);
			Map<String, Object> arg = (Map<String, Object>) params.get(1);
			// Ids is read as one number here, while K/3 Cloud takes a comma-separated list of ids
			// in Ids for Submit, Audit, UnAudit and Delete.
			reply(exchange, 200, "Save".equals(op) ? save(formId, (Map<String, Object>) arg.get("Model"))
					: operate(op, formId, Long.valueOf(String.valueOf(arg.get("Ids")))));
		}
	}

	private List<List<Object>> query(Map<String, Object> param) {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		Map<Object, Map<String, Object>> records = forms.getOrDefault(param.get("FormId"), Collections.emptyMap());
		for (Map<String, Object> record : records.values()) {
			if (matches(record, String.valueOf(param.get("FilterString")))) {
				List<Object> row = new ArrayList<Object>();
				for (String field : String.valueOf(param.get("FieldKeys")).split(",")) {
					row.add(record.get(field.trim()));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static boolean matches(Map<String, Object> record, String filter) {
		// Only AND-joined field = value conditions are understood here, with quotes stripped; K/3
		// Cloud's ExecuteBillQuery takes SQL-style filter text with operators such as like, in, <>
		// and or.
		for (String condition : filter.split("(?i) AND ")) {
			int eq = condition.indexOf('=');
			String value = condition.substring(eq + 1).trim();
			value = value.startsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'") : value;
			if (!value.equals(String.valueOf(record.get(condition.substring(0, eq).trim())))) {
				return false;
			}
		}
		return true;
	}

	private synchronized Map<String, Object> save(String formId, Map<String, Object> model) {
		String key = keys.get(formId);
		Map<Object, Map<String, Object>> records = forms.get(formId);
		Object id = model.get(key);
		Map<String, Object> record = id == null ? null : records.get(Long.valueOf(String.valueOf(id)));
		if (record == null) {
			id = ids.incrementAndGet();
			record = new LinkedHashMap<String, Object>();
			record.put(key, id);
			record.put(STATUS, "A");
			records.put(id, record);
		}
		for (Map.Entry<String, Object> field : model.entrySet()) {
			if (!field.getKey().startsWith("$") && !field.getKey().equals(key)) {
				record.put(field.getKey(), field.getValue());
			}
		}
		return success(record.get(key));
	}

	private synchronized Map<String, Object> operate(String op, String formId, Long id) {
		Map<Object, Map<String, Object>> records = forms.get(formId);
		Map<String, Object> record = records.get(id);
		String status = record == null ? null : String.valueOf(record.get(STATUS));
		String[] allowed = { "Submit", "AD", "Audit", "B", "UnAudit", "C", "Delete", "AD" };
		for (int i = 0; i < allowed.length; i += 2) {
			if (allowed[i].equals(op)) {
				if (status == null || !allowed[i + 1].contains(status)) {
					return failure(0, op + " is not allowed for " + formId + " " + id + " in status " + status);
				}
				if ("Delete".equals(op)) {
					records.remove(id);
				} else {
					record.put(STATUS, "Submit".equals(op) ? "B" : "Audit".equals(op) ? "C" : "D");
				}
				return success(id);
			}
		}
		return failure(0, "unknown operation " + op);
	}

	private static Map<String, Object> success(Object id) {
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("IsSuccess", true);
		status.put("SuccessEntitys", Collections.singletonList(Collections.singletonMap("Id", id)));
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("ResponseStatus", status);
		result.put("Id", id);
		return Collections.singletonMap("Result", result);
	}

	private static Map<String, Object> failure(int msgCode, String message) {
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("IsSuccess", false);
		status.put("MsgCode", msgCode);
		status.put("Errors", Collections.singletonList(Collections.singletonMap("Message", message)));
		return Collections.singletonMap("Result", Collections.singletonMap("ResponseStatus", status));
	}
}
