/*
 * Keeps a form's control list and its entity's item list in step with a fieldset panel
 * configuration. The constructor indexes both lists by key. save then takes one of two paths. When
 * no control has the panel key, it creates the panel, its field controls and its entity fields.
 * Otherwise it updates the panel, drops field controls and fields the config no longer names, adds
 * the missing ones and updates the rest. All methods share the two lists and the two maps, and the
 * maps are filled only by the constructor and pruned only by deleteControlAp.
 */
package kd.isc.iscb.platform.core.meta.build.help;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.isc.iscb.platform.core.meta.build.FormMetaDefineUtil;
import kd.isc.iscb.platform.core.meta.build.container.BaseInfoPanel;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XFieldCfg;
import kd.isc.iscb.util.dt.D;

public class BasePanelHelper {

    private FormMetadata formMeta;
    private EntityMetadata entityMeta;

    /**
     * Lists taken from the metadata objects; every add and remove in this class works on them
     * directly.
     */
    List<ControlAp<?>> ctrlAps;
    List<EntityItem<?>> entityItems;

    /**
     * Key indexes built once in the constructor; if two items share a key, the one later in list
     * order wins.
     */
    private Map<String, ControlAp<?>> ctrlApsMap = new HashMap<>(16);
    private Map<String, EntityItem<?>> entityItemsMap = new HashMap<>(16);

    public BasePanelHelper(FormMetadata formMeta, EntityMetadata entityMeta) {
        this.formMeta = formMeta;
        this.entityMeta = entityMeta;

        this.ctrlAps = this.formMeta.getItems();
        this.entityItems = this.entityMeta.getItems();

        for (ControlAp<?> ctrlAp : this.ctrlAps) {
            this.ctrlApsMap.put(ctrlAp.getKey(), ctrlAp);
        }

        for (EntityItem<?> item : this.entityItems) {
            this.entityItemsMap.put(item.getKey(), item);
        }
    }

    public void createControlAp(BaseInfoPanel panel) {

        // The panel, its field controls and the fields built from its configs are appended to the
        // lists; the key maps are not touched, so later lookups here do not see these items.
        FieldsetPanelAp panelAp = panel.createFieldsetPanelAp();
        ctrlAps.add(panelAp);

        List<FieldAp> fieldAps = panel.createFieldAps();
        ctrlAps.addAll(fieldAps);

        List<XFieldCfg> xFields = panel.getXFields();
        List<Field<?>> fields = FieldCfgHelper.createFields(xFields);
        entityItems.addAll(fields);

    }

    public void save(BaseInfoPanel panelApCfg) {
        // The cast assumes any control found under this key is a FieldsetPanelAp; another control
        // type there raises ClassCastException.
        FieldsetPanelAp panelAp = (FieldsetPanelAp) ctrlApsMap.get(panelApCfg.getKey());
        if (panelAp == null) {
            this.createControlAp(panelApCfg);
        } else {
            panelApCfg.updateFieldsetPanelAp(panelAp);
            List<XFieldCfg> fieldCfgLi = panelApCfg.getXFields();
            this.deleteControlAp(fieldCfgLi);

            // keySet is a live view of the map, so it already reflects entries deleteControlAp has
            // just removed.
            Set<String> ctrlApKeys = ctrlApsMap.keySet();
            List<XFieldCfg> addFieldList = new ArrayList<>();
            for (XFieldCfg cfg : fieldCfgLi) {
                if (!ctrlApKeys.contains(cfg.getKey())) {
                    addFieldList.add(cfg);
                }
            }

            // New field controls are parented to the existing panel's id, not to a new panel.
            List<FieldAp> fieldAps = FieldCfgHelper.createFieldAps(addFieldList, panelAp.getId());
            ctrlAps.addAll(fieldAps);

            List<Field<?>> fields = FieldCfgHelper.createFields(addFieldList);
            entityItems.addAll(fields);

            // Configs that already had a control are updated in place; updateField throws if a
            // configured type differs from the existing field's class.
            List<XFieldCfg> updateFields = FormMetaDefineUtil.getUpdateFields(fieldCfgLi, addFieldList);
            FieldCfgHelper.updateFieldAps(updateFields, ctrlApsMap);
            FieldCfgHelper.updateField(updateFields, entityItemsMap);
        }
    }

    private void deleteControlAp(List<XFieldCfg> fieldCfgLi) {

        List<String> iscFieldApCfgKey = new ArrayList<String>(fieldCfgLi.size());
        for (XFieldCfg cfg : fieldCfgLi) {
            iscFieldApCfgKey.add(cfg.getKey());
        }

        List<String> deleteFieldKey = new ArrayList<String>();
        // The scan covers every field control in the form, not only those in this panel, and
        // excludes entry grid field controls; keys are collected first because removing from the
        // map while iterating its values would throw ConcurrentModificationException.
        for (ControlAp<?> value : ctrlApsMap.values()) {

            if (value instanceof FieldAp && !(value instanceof EntryFieldAp)
                    && !iscFieldApCfgKey.contains(D.s(value.getKey()))) {
                deleteFieldKey.add(value.getKey());
            }
        }

        if (deleteFieldKey.isEmpty()) {
            return;
        }

        // Removal goes through the iterator so the walk stays valid; the map entry is dropped too,
        // and a second pass removes entity items with the same keys.
        Iterator<ControlAp<?>> iterator = ctrlAps.iterator();
        while (iterator.hasNext()) {
            ControlAp<?> ap = iterator.next();
            if (deleteFieldKey.contains(ap.getKey())) {
                iterator.remove();
                ctrlApsMap.remove(ap.getKey());
            }
        }

        Iterator<EntityItem<?>> entityItemIterator = entityItems.iterator();
        while (entityItemIterator.hasNext()) {
            EntityItem<?> ap = entityItemIterator.next();
            if (deleteFieldKey.contains(ap.getKey())) {
                entityItemIterator.remove();
                entityItemsMap.remove(ap.getKey());
            }
        }
    }
}
