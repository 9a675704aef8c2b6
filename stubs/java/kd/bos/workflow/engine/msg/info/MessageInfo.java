// Stand-in for the Cosmic platform's message: title, content, receiving users and how they are notified.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
	private String title;
	private String content;
	private List<Long> userIds;
	private String notifyType;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}
}
