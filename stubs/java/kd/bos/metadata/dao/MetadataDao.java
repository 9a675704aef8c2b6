// Stand-in for the Cosmic platform's metadata store: the forms and entities that the designer saved, in this
// process (a read hands out a copy), and the ISC base-data template (43+CO6EH2O8Y, isc_basedata_template), built anew on each read.
package kd.bos.metadata.dao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.list.ListGridViewAp;

public class MetadataDao {
	public static final String TEMPLATE_ID = "43+CO6EH2O8Y";
	private static final Map<String, Object> saved = new ConcurrentHashMap<String, Object>();

	/** The key of the saved form, null if there is none. */
	public static String getNumberById(String id) {
		Object form = saved.get(MetaCategory.Form + id);
		return form == null ? null : ((FormMetadata) form).getKey();
	}

	/** A copy of the FormMetadata or EntityMetadata saved under the id; null if none was saved. */
	public static Object readRuntimeMeta(String id, MetaCategory category) {
		if (TEMPLATE_ID.equals(id)) {
			return category == MetaCategory.Form ? templateForm() : templateEntity();
		}
		Object meta = saved.get(category + id);
		if (meta == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(meta);
			}
			return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Keeps the form and its entity (the designer's save); an entry control holds the controls of its columns. */
	public static void save(FormMetadata form, EntityMetadata entity) {
		for (ControlAp<?> ap : form.getItems()) {
			if (ap instanceof EntryAp) {
				((EntryAp) ap).getItems().clear();
				for (ControlAp<?> child : form.getItems()) {
					if (ap.getId().equals(child.getParentId())) {
						((EntryAp) ap).getItems().add(child);
					}
				}
			}
		}
		saved.put(MetaCategory.Form + form.getId(), form);
		saved.put(MetaCategory.Entity + entity.getId(), entity);
	}

	private static FormMetadata templateForm() {
		FormMetadata list = new FormMetadata();
		list.getItems().add(control(new ListGridViewAp(), "gridview"));
		list.getItems().add(control(new FastSearchGridViewAp(), "fastsearchgridview"));
		FormMetadata form = new FormMetadata();
		form.setId(TEMPLATE_ID);
		form.setKey("isc_basedata_template");
		form.setName(new LocaleString("集成通用基础资料模板"));
		form.setEntityId(TEMPLATE_ID);
		form.getItems().add(control(new BasedataFormAp(list), "isc_basedata_template"));
		return form;
	}

	private static ControlAp<?> control(ControlAp<?> ap, String key) {
		ap.setId(key + "_" + Integer.toHexString(System.identityHashCode(ap)));
		ap.setKey(key);
		return ap;
	}

	private static EntityMetadata templateEntity() {
		EntityMetadata entity = new EntityMetadata();
		entity.setId(TEMPLATE_ID);
		entity.setKey("isc_basedata_template");
		BaseEntity root = new BaseEntity(TEMPLATE_ID, "isc_basedata_template");
		root.setTemplate(true);
		entity.getItems().add(root);
		return entity;
	}
}
