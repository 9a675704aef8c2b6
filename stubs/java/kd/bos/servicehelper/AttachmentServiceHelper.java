// Stand-in for the Cosmic platform's attachment service: attachments are bos_attachment records (form, bill,
// panel, file name, path in the file service); the panels of a form come from the entity schema.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
	/** The keys of the attachment panels of the form. */
	public static List<String> getAttachmentPanelKeys(String formId) {
		return EntityMetadataCache.getAttachmentPanels(formId);
	}

	public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
		QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", String.valueOf(pkId)).and("attachkey",
				"=", attachKey);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (DynamicObject o : BusinessDataServiceHelper.load("bos_attachment", null, new QFilter[] { filter }, "seq")) {
			// Only name and url are filled; Cosmic's attachment maps carry more keys.
			Map<String, Object> attachment = new LinkedHashMap<String, Object>();
			attachment.put("name", o.getString("name"));
			attachment.put("url", o.getString("url"));
			list.add(attachment);
		}
		return list;
	}
}
