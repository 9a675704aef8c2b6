/*
 * Re-runs a subscriber's parse script over one stored received message and saves the outcome back
 * to that record. Besides $data and $topic the script also sees $subscriber, the subscriber's
 * number. The record is saved whether the run succeeds or fails.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 重新消费收到的消息（isc_mq_data_received）：以消息（$data，JSON 时为解析后的对象）及主题（$topic）执行订阅主题的解析脚本，
 * 成功为 S，失败为 F 并记录错误
 */
public class MsgRehandleTask implements LightTask {
	private final DynamicObject received;
	private final DynamicObject subscriber;
	private final String topic;
	private final String script;

	public MsgRehandleTask(DynamicObject received, DynamicObject subscriber, String topic, String script) {
		this.received = received;
		this.subscriber = subscriber;
		this.topic = topic;
		this.script = script;
	}

	@Override
	public String getId() {
		// One id per received record, e.g. MsgRehandleTask#123 for primary key 123.
		return "MsgRehandleTask#" + received.getPkValue();
	}

	@Override
	public void run() {
		String data = received.getString("data_tag");
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			// Only text whose trimmed form starts with { or [ is parsed, e.g. " [1,2]" becomes a
			// list while "abc" stays text; a parse error, or null data, falls into the catch and
			// marks the record F.
			Object parsed = data.trim().startsWith("{") || data.trim().startsWith("[") ? Json.toObject(data) : data;
			vars.put("$data", parsed);
			vars.put("$topic", topic);
			vars.put("$subscriber", subscriber.getString("number"));
			// With no script the message is simply marked S.
			if (script != null) {
				Script.compile(script).eval(vars);
			}
			received.set("state", "S");
		} catch (RuntimeException e) {
			String stack = StringUtil.toString(e);
			received.set("state", "F");
			// stack_trace keeps at most 255 characters; stack_trace_tag holds the full trace.
			received.set("stack_trace", StringUtil.trim(stack, 255));
			received.set("stack_trace_tag", stack);
		}
		Util.save(received);
	}
}
