// Stand-in for the Cosmic platform's message centre: the messages it is sent are kept in msg_message.
package kd.bos.servicehelper.workflow;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Only records the message as a row in msg_message, with the receivers stored as the text of the
 * id list; unlike the platform's message centre, it delivers nothing to the users.
 */
public class MessageCenterServiceHelper {
	public static Long sendMessage(MessageInfo message) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("msg_message");
		row.set("title", message.getTitle());
		row.set("content", message.getContent());
		row.set("receivers", String.valueOf(message.getUserIds()));
		row.set("notify_type", message.getNotifyType());
		row.set("created_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { row });
		return (Long) row.getPkValue();
	}
}
