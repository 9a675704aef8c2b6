// Stand-in for the Cosmic platform's form designer: saves the design (FormMetadata.buildDesignMeta) of a form and its
// entity to the metadata store after checking the keys (form key set, control and field keys unique).
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;

public class DesignerData {

	public Map<String, Object> save(Map<String, Object> designMeta) {
		return save(designMeta, null);
	}

	/** The old design is the one that the new one replaces. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> save(Map<String, Object> newMeta, Map<String, Object> oldMeta) {
		List<ErrorInfo> errors = new ArrayList<ErrorInfo>();
		if (newMeta.get("key") == null || String.valueOf(newMeta.get("key")).isEmpty()) {
			errors.add(new ErrorInfo("key", "the form has no key"));
		}
		if (oldMeta != null && !oldMeta.get("id").equals(newMeta.get("id"))) {
			errors.add(new ErrorInfo("id", "the form's id changed"));
		}
		checkUnique((List<Map<String, Object>>) newMeta.get("items"), "control", errors);
		Map<String, Object> entity = (Map<String, Object>) newMeta.get("entity");
		checkUnique((List<Map<String, Object>>) entity.get("items"), "field", errors);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", errors.isEmpty());
		result.put("errors", errors);
		if (errors.isEmpty()) {
			FormMetadata form = (FormMetadata) newMeta.get("$form");
			MetadataDao.save(form, form.getEntityMetadata());
			result.put("id", newMeta.get("id"));
		}
		return result;
	}

	private static void checkUnique(List<Map<String, Object>> items, String kind, List<ErrorInfo> errors) {
		Set<Object> keys = new HashSet<Object>();
		for (Map<String, Object> item : items) {
			if (item.get("key") != null && !keys.add(item.get("key"))) {
				errors.add(new ErrorInfo(String.valueOf(item.get("key")), "the " + kind + " key is used twice"));
			}
		}
	}
}
