/*
 * Reads a document's attachments through the platform attachment service and reshapes each one
 * into a name, an extension and a file-service path.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.isc.iscb.util.dt.D;

public class AttachmentUtil {
	private static final String ATTACHMENT_PANEL = "attachmentpanel";

	/**
	 * 单据界面上的附件面板
	 */
	public static List<String> getAttachmentPanelKeys(String entity) {
		return AttachmentServiceHelper.getAttachmentPanelKeys(entity);
	}

	/**
	 * 单据附件面板中的附件：name（不含扩展名）、type（扩展名）、srcUrl（文件服务中的路径）
	 */
	public static List<Map<String, Object>> getAttachmentList(String entity, Object pk) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Only attachments on the panel keyed attachmentpanel are read, whatever keys
		// getAttachmentPanelKeys reports.
		for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(entity, pk, ATTACHMENT_PANEL)) {
			String fileName = D.s(attachment.get("name"));
			// The last dot splits the name from the extension, e.g. report.v2.pdf gives name
			// report.v2 and type pdf; with no dot the whole text is the name and the type is
			// empty.
			int dot = fileName.lastIndexOf('.');
			Map<String, Object> file = new LinkedHashMap<String, Object>();
			file.put("name", dot < 0 ? fileName : fileName.substring(0, dot));
			file.put("type", dot < 0 ? "" : fileName.substring(dot + 1));
			file.put("srcUrl", attachment.get("url"));
			list.add(file);
		}
		return list;
	}
}
