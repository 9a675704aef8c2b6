/*
 * Stores and sends message-queue messages. publish creates an isc_mq_data_published record, saves
 * it and sends it inside a trace. republish and reconsume reload stored records, add one to the
 * retry count, reset the state and clear the stack trace, save, and then either send again or
 * submit a rehandle task. Every send attempt that reaches the server updates the runtime counters
 * for published bytes and message count.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class MQUtil {

	private static final String ENTITY_ISC_MQ_PUBLISHER = "isc_mq_publisher";
	private static final String ENTITY_ISC_MQ_SUBSCRIBER = "isc_mq_subscriber";
	private static final String ENTITY_ISC_MQ_DATA_RECEIVED = "isc_mq_data_received";
	private static final String ENTITY_ISC_MQ_DATA_PUBLISHED = "isc_mq_data_published";
	private static final String STACK_TRACE_TAG = "stack_trace_tag";
	private static final String STACK_TRACE = "stack_trace";
	private static final String STATE = "state";
	private static final String RETRY_COUNT = "retry_count";

	/**
	 * The record is built before the trace starts, so its digest or shortened data can label the
	 * trace. The returned id is the record's generated id.
	 */
	public static long publish(final String messageTag, final MessageQueueServer server, final DynamicObject publisher, final String data_producer) {
		DynamicObject msg = createData(messageTag, server.getConfig(), publisher, data_producer);
		final long id = msg.getLong("id");
		TraceStack.run(TraceType.XMQP, getNumber(msg), id, new TraceTask() {
			public void run() {
				Util.save(msg);
				innerPublish(messageTag, server, publisher, id);
			}
		});
		return id;
	}
	
	private static void innerPublish(String messageTag, MessageQueueServer server, DynamicObject publisher, long dataId) {
		final Charset charset = Charset.forName(publisher.getString("charset"));
		byte[] data = messageTag.getBytes(charset);
		PublishedMessage msg = new PublishedMessage(dataId, data, charset);
		// For a disabled publisher the message is only marked failed. Because this return comes
		// before the try, nothing is sent and the counters are not updated.
		if (!publisher.getBoolean("enable")) {
			msg.setFailed(new KDBizException(String.format(ResManager.loadKDString("%s:发布主题未启用，发送失败", "MQUtil_1", "isc-iscb-platform-core", new Object[0]), publisher.getString("number"))));
			return;
		}
		String topic = D.s(publisher.getString("number"));
		String customConfig = D.s(publisher.get("custom_config"));
		try {
			if (StringUtil.isEmpty(customConfig)) {
				server.publish(topic, msg);
			} else {
				server.publish(topic, msg, customConfig);
			}
		} finally {
			refreshCounter(data);
		}
	}
	

	private static void refreshCounter(byte[] data) {
		IscRuntimeInfo info = IscRuntimeInfo.get();
		info.addMqPublishedBytes(data.length);
		info.incMqPublishedCount();
	}

	public static void republish(List<Object> dataIds) {
		for (Object dataId : dataIds) {
			republish(dataId);
		}
	}

	public static void republish(Object dataId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataId, ENTITY_ISC_MQ_DATA_PUBLISHED);
		republish(obj);
	}

	/**
	 * The update is saved before sending, so the new retry count and state "C" persist even if the
	 * send then fails.
	 */
	public static void republish(DynamicObject obj) {
		updateObjForRepublish(obj);
		doRepublish(obj);
	}

	public static void doRepublish(DynamicObject obj) {
		// The server and the publisher are looked up again from the ids stored on the record, so
		// current configuration is used.
		final MessageQueueServer server = MessageQueueManager.get(obj.getLong("message_server_id"));
		final DynamicObject publisher = BusinessDataServiceHelper.loadSingle(obj.getLong("message_queue_id"), ENTITY_ISC_MQ_PUBLISHER);

		TraceStack.run(TraceType.XMQP2, getNumber(obj), obj.getLong("id"), new TraceTask() {
			public void run() {
				innerPublish(obj.getString("data_tag"), server, publisher, obj.getLong("id"));
			}
		});
	}

	public static void reconsume(List<Object> dataIds) {
		for (Object dataId : dataIds) {
			reconsume(dataId);
		}
	}

	private static void reconsume(Object dataId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataId, ENTITY_ISC_MQ_DATA_RECEIVED);
		reconsumeHelp(obj);
	}

	public static void reconsumeHelp(DynamicObject obj) {
		updateObjForReconsume(obj);
		DynamicObject subscriber = BusinessDataServiceHelper.loadSingle(obj.getLong("message_queue_id"), ENTITY_ISC_MQ_SUBSCRIBER);
		String topic = subscriber.getString("number");
		// The tagged parse script is preferred, and the plain parse_script is used only when the
		// tagged one converts to null.
		String script = D.s(subscriber.get("parse_script_tag"));
		if (script == null)
			script = D.s(subscriber.get("parse_script"));
		LightTaskManager.submit(new MsgRehandleTask(obj, subscriber, topic, script));
	}

	private static DynamicObject updateObjForReconsume(DynamicObject obj) {
		obj.set(RETRY_COUNT, obj.getInt(RETRY_COUNT) + 1);
		obj.set(STATE, "R");
		obj.set(STACK_TRACE, null);
		obj.set(STACK_TRACE_TAG, null);
		Util.save(obj);
		return obj;
	}

	private static DynamicObject updateObjForRepublish(DynamicObject obj) {
		obj.set(RETRY_COUNT, obj.getInt(RETRY_COUNT) + 1);
		obj.set("published_time", new Timestamp(System.currentTimeMillis()));
		obj.set("publisher_server", NetUtil.getServerId());
		obj.set(STACK_TRACE, null);
		obj.set(STACK_TRACE_TAG, null);
		obj.set(STATE, "C");
		Util.save(obj);
		return obj;
	}

	/**
	 * "data" holds messageTag cut by StringUtil.trim to 50, "data_tag" keeps the full message, and
	 * "msg_digest" comes from the publisher's digest template.
	 */
	private static DynamicObject createData(String messageTag, DynamicObject server, DynamicObject publisher, String data_producer) {
		long id = IDService.get().genLongId();
		DynamicObject bo = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_MQ_DATA_PUBLISHED);
		bo.set("id", id);
		bo.set(STATE, "C");
		bo.set("published_time", new java.sql.Timestamp(System.currentTimeMillis()));
		bo.set("message_server", server);
		bo.set("message_queue", publisher);
		bo.set("data", StringUtil.trim(messageTag, 50));
		bo.set("data_tag", messageTag);
		bo.set("publisher_server", NetUtil.getServerId());
		bo.set("data_producer", data_producer);
		bo.set("msg_digest", parseMsgDigest(messageTag, publisher.getString("msg_digest")));
		return bo;
	}

	static String getNumber(DynamicObject msg) {
		// The digest is preferred as the trace label, with the shortened "data" used when the
		// digest converts to null.
		String digest = D.s(msg.getString("msg_digest"));
		if (digest == null)
			digest = msg.getString("data");
		return digest;
	}

	/**
	 * An empty message gives a single space. With no template, the message itself is trimmed.
	 * Otherwise the template is evaluated with $data set to originData or to the message parsed as
	 * JSON. Any failure returns the trimmed exception text instead of throwing.
	 */
	public static Object parseMsgDigest(String msgData, String msgDigest, Object originData) {
		if (StringUtil.isEmpty(msgData)) {
			return " ";
		}
		if (StringUtil.isEmpty(msgDigest)) {
			return StringUtil.trim(StringUtil.trim(msgData, 100), " ");
		}
		try {
			Map<String, Object> ctx = new HashMap<>(1);
			ctx.put("$data", originData != null ? originData : Json.toObject(msgData));
			msgData = Format.parse(msgDigest, ctx).translate(ctx);
			return StringUtil.trim(StringUtil.trim(msgData, 100), " ");
		} catch (Exception e) {
			return StringUtil.trim(StringUtil.trim(e, 100), " ");
		}
	}

	public static Object parseMsgDigest(String msgData, String msgDigest) {
		return parseMsgDigest(msgData, msgDigest, null);
	}
}
