/*
 * Lists the systems a notification node can send to; each constant implements send for a prepared
 * Message. Message carries the notice method, the fixed recipient ids, expressions for recipients
 * taken from process variables, and the final title and content.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.platform.core.sf.ExprGetter;

/**
 * 通知节点的消息接收系统
 */
public enum MessageType {
	/** 苍穹消息中心：接收人为苍穹的人员 */
	IERP {
		@Override
		public void send(Message message) {
			// Only the final title, the content, the fixed recipients and the notice method are
			// passed on; recipientsVar is not read here, so only ids in recipients receive the
			// message.
			MessageInfo info = new MessageInfo();
			info.setTitle(message.getFinalMsgTitle());
			info.setContent(message.getFinalMsgContent());
			info.setUserIds(message.getRecipients());
			info.setNotifyType(message.getNoticeMethod());
			MessageCenterServiceHelper.sendMessage(info);
		}
	};

	/**
	 * Each constant supplies its own delivery.
	 */
	public abstract void send(Message message);

	/**
	 * 消息：通知方式、接收人（固定的人员及取自流程变量的人员）、标题和内容
	 */
	public static class Message implements Cloneable {
		private String noticeMethod;
		/**
		 * Both lists start empty rather than null; a setter can still replace them with null.
		 */
		private List<Long> recipients = new ArrayList<>();
		private List<ExprGetter> recipientsVar = new ArrayList<>();
		private String finalMsgTitle;
		private String finalMsgContent;

		public String getNoticeMethod() {
			return noticeMethod;
		}

		public void setNoticeMethod(String noticeMethod) {
			this.noticeMethod = noticeMethod;
		}

		public List<Long> getRecipients() {
			return recipients;
		}

		public void setRecipients(List<Long> recipients) {
			this.recipients = recipients;
		}

		public List<ExprGetter> getRecipientsVar() {
			return recipientsVar;
		}

		public void setRecipientsVar(List<ExprGetter> recipientsVar) {
			this.recipientsVar = recipientsVar;
		}

		public String getFinalMsgTitle() {
			return finalMsgTitle;
		}

		public void setFinalMsgTitle(String finalMsgTitle) {
			this.finalMsgTitle = finalMsgTitle;
		}

		public String getFinalMsgContent() {
			return finalMsgContent;
		}

		public void setFinalMsgContent(String finalMsgContent) {
			this.finalMsgContent = finalMsgContent;
		}

		@Override
		public Message clone() {
			try {
				// super.clone is shallow, so the clone shares its recipients and recipientsVar
				// lists with the original, and adding to one list changes both.
				return (Message) super.clone();
			} catch (CloneNotSupportedException e) {
				// This branch cannot be reached because Message implements Cloneable; wrapping the
				// exception keeps clone free of checked exceptions.
				throw new IllegalStateException(e);
			}
		}
	}
}
