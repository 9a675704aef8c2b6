/*
 * Sends a notification when a flow execution reaches this node. invoke copies the configured
 * message and merges its fixed recipient ids with ids resolved from recipient expressions against
 * the execution. It then fills in the title and content rendered from the two formats and hands
 * the message to the message type for sending. buildFinalMsgContent can append the source flow's
 * number and title.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.format.Format;

public class NoticeSenderApplication implements Application {

	private final MessageType messageType;
	private final MessageType.Message messageTemp;
	private final Format msgTitleFmt;
	private final Format msgContentFmt;
	private final boolean is_send_flow_detail;

	public NoticeSenderApplication(MessageType messageType, Format msgTitleFmt, Format msgContentFmt, MessageType.Message message, boolean is_send_flow_detail) {
		this.messageType = messageType;
		this.msgTitleFmt = msgTitleFmt;
		this.msgContentFmt = msgContentFmt;
		this.messageTemp = message;
		this.is_send_flow_detail = is_send_flow_detail;
	}

	/**
	 * Nothing is prepared at compile time; all resolution happens per invocation in invoke.
	 */
	@Override
	public void compile(VariableScope scope) {

	}

	@Override
	public void invoke(Execution e) {
		// Works on the object returned by clone() rather than the template field, so the
		// recipients, title and content set below land on that object.
		MessageType.Message message = messageTemp.clone();
		List<ExprGetter> recipientsVar = message.getRecipientsVar();
		// A set, so an id given both as a fixed recipient and by an expression is sent to only
		// once.
		Set<Long> recipients = new HashSet<>(message.getRecipients());

		for (ExprGetter exprGetter : recipientsVar) {
			Object value = exprGetter.get(e);
			try {
				if (value instanceof Map) {
					@SuppressWarnings("rawtypes")
					Map map = (Map) value;
					long pid = D.l(map.get("id"));
					// A map with no usable id yields 0 and is rejected here, which lands in the
					// catch below.
					if (pid == 0L) {
						throw new RuntimeException();
					}
					recipients.add(pid);
				} else if (value instanceof List) {
					@SuppressWarnings("rawtypes")
					List values = (List) value;
					for (Object val : values) {
						recipients.add(D.l(val));
					}
				} else {
					long pid = D.l(value);
					recipients.add(pid);
				}
			} catch (Exception ex) {
				// Any failure for one expression, including a value that can't convert to a long,
				// aborts the whole send with a message naming the expression and its raw value.
				StringBuilder sb = new StringBuilder();
				sb.append(String.format(ResManager.loadKDString("通知节点的接收人变量:%1$s 取到的值不正确，实际值为:%2$s请确认该变量的取值为苍穹的人员或者是手机号码。",
						"NoticeSenderApplication_0", "isc-iscb-platform-core"),
						exprGetter, value));
				throw new UnsupportedOperationException(sb.toString(), ex);
			}
		}
		message.setFinalMsgTitle(msgTitleFmt.translate(e));
		message.setFinalMsgContent(buildFinalMsgContent(e));
		message.setRecipients(new ArrayList<Long>(recipients));
		messageType.send(message);
	}

	public String buildFinalMsgContent(Execution e) {
		String translate = msgContentFmt.translate(e);
		if (is_send_flow_detail) {
			String addition = String.format(ResManager.loadKDString(
					"消息来源的服务流程编码是【%1$s】，服务流程名称是【%2$s】。",
					"NoticeSenderApplication_1", "isc-iscb-platform-core"),
					e.getRuntime().getFlow().getAttribute("flow_number"),
					e.getRuntime().getFlow().getTitle());
			// Example: content "Done" becomes "Done", then CRLF, then the sentence with the flow
			// number and title.
			return translate + '\r' + '\n' + addition;
		} else {
			return translate;
		}
	}
}
