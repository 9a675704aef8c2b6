/*
 * Maintains an advanced container that holds an entry grid, together with the grid's field
 * controls, the entry entity with its fields, and the root entity's add-row and delete-row
 * operations. save updates an existing container and grid, removing, adding and updating field
 * controls and fields to match the config, or builds the whole set when either of the two is
 * absent. deleteAdvPanel removes containers that are no longer configured, along with the
 * controls, entity items and operations derived from their keys. All methods share the lists and
 * key maps from init; removals touch only the lists, so the maps keep their init-time contents.
 */
package kd.isc.iscb.platform.core.meta.build.help;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.isc.iscb.platform.core.meta.build.FormMetaDefineUtil;
import kd.isc.iscb.platform.core.meta.build.container.EntryInfoPanel;
import kd.isc.iscb.platform.core.meta.build.container.Panel;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XFieldCfg;
import kd.isc.iscb.util.dt.D;

/**
 * 高级容器下的分录面板处理
 */
public class EntryPanelHelper {

    private EntityMetadata entityMeta;
    List<ControlAp<?>> ctrlAps;
    List<EntityItem<?>> entityItems;

    private Map<String, ControlAp<?>> ctrlApsMap = new HashMap<>(16);
    private Map<String, EntityItem<?>> entityItemsMap = new HashMap<>(16);

    /**
     * Operations of the root entity; new row operations are appended here, and removal matches
     * them by key.
     */
    private List<Operation> operations;

    public EntryPanelHelper(FormMetadata formMeta, EntityMetadata entityMetadata) {
        this.init(formMeta, entityMetadata);
    }

    private void init(FormMetadata formMeta, EntityMetadata entityMeta) {
        this.entityMeta = entityMeta;
        this.ctrlAps = formMeta.getItems();
        this.entityItems = entityMeta.getItems();

        for (ControlAp<?> ctrlAp : this.ctrlAps) {
            this.ctrlApsMap.put(ctrlAp.getKey(), ctrlAp);
        }

        for (EntityItem<?> entityItem : this.entityItems) {
            this.entityItemsMap.put(entityItem.getKey(), entityItem);
        }

        this.operations = entityMeta.getRootEntity().getOperations();

    }

    /**
     * Copies name, index and hidden flag onto the container, but only the name onto the grid.
     */
    private void updateAdvConAp(EntryInfoPanel cfg, AdvConAp advConAp, EntryAp entryAp) {
        advConAp.setName(cfg.getName());
        advConAp.setIndex(cfg.getIndex());
        advConAp.setHidden(cfg.isHidden());
        entryAp.setName(cfg.getName());

    }

    /**
     * 保存
     */
    public void save(EntryInfoPanel cfg) {

        // Both lookups must succeed for the update path; the casts assume the keys belong to an
        // AdvConAp and an EntryAp.
        AdvConAp advConAp = (AdvConAp) this.ctrlApsMap.get(cfg.getKey());
        EntryAp entryAp = (EntryAp) this.ctrlApsMap.get(cfg.getEntryKey());

        if (advConAp != null && entryAp != null) {
            this.updateAdvConAp(cfg, advConAp, entryAp);

            List<XFieldCfg> fieldCfgLi = cfg.getXFields();
            // Stale entry field controls are removed before the missing ones are worked out and
            // added.
            this.deleteControlAp(fieldCfgLi, entryAp);

            List<XFieldCfg> needAddFieldCfgLi = new ArrayList<>();
            for (XFieldCfg apCfg : fieldCfgLi) {
                // The check runs against every control key in the form as captured in init, so a
                // config whose key is already used by any control elsewhere counts as existing and
                // is not created.
                if (!ctrlApsMap.containsKey(apCfg.getKey())) {
                    needAddFieldCfgLi.add(apCfg);
                }
            }

            // New field controls hang under the grid's id, and new fields under the grid's entry
            // entity id.
            this.ctrlAps.addAll(FieldCfgHelper.createEntryFieldAps(needAddFieldCfgLi, entryAp.getId()));
            this.entityItems.addAll(FieldCfgHelper.createEntryFields(needAddFieldCfgLi, entryAp.getEntryId()));

            List<XFieldCfg> updateFields = FormMetaDefineUtil.getUpdateFields(fieldCfgLi, needAddFieldCfgLi);
            FieldCfgHelper.updateEntryFieldAps(updateFields, ctrlApsMap);
            FieldCfgHelper.updateField(updateFields, entityItemsMap);

        } else {
            // If either the container or the grid is missing, a full new set is built, including
            // the two row operations.
            this.createControlAp(cfg);
        }

    }

    /**
     * 删除多余的属性
     */
    private void deleteControlAp(List<XFieldCfg> fieldCfgLi, EntryAp entryAp) {

        List<String> iscFieldApCfgKey = new ArrayList<String>(fieldCfgLi.size());
        for (XFieldCfg cfg : fieldCfgLi) {
            iscFieldApCfgKey.add(cfg.getKey());
        }

        List<String> deleteFields = new ArrayList<String>();
        // Only direct children of this grid are scanned, and only entry field controls among them;
        // the key maps still hold the removed entries afterwards.
        for (ControlAp<?> value : entryAp.getItems()) {
            if (value instanceof EntryFieldAp && !iscFieldApCfgKey.contains(D.s(value.getKey()))) {
                deleteFields.add(value.getKey());
            }
        }

        if (deleteFields.isEmpty()) {
            return;
        }

        this.removeControlByKey(deleteFields);

    }

    /**
     * Builds the add-row and delete-row operations with fresh ids, keys from cfg, localized names
     * and parameters pointing at the entry entity id; attaching them is left to the caller.
     */
    private List<Operation> createOperations(EntryInfoPanel cfg, EntryEntity entryEntity) {
        List<Operation> opList = new ArrayList<>(2);
        Operation newEntry = new Operation();
        newEntry.setId(Uuid16.create().toString());
        newEntry.setKey(cfg.getAddEntryOpKey());
        newEntry.setName(ResManager.getLocaleString("新增分录", "EntryPanelHelper_0", "isc-iscb-platform-core"));
        newEntry.setOperationType("newentry");

        EntryOpParameter newOpParam = new EntryOpParameter();
        newOpParam.setEntryId(entryEntity.getId());

        newEntry.setParameter(newOpParam);
        opList.add(newEntry);

        Operation deleteEntry = new Operation();
        deleteEntry.setId(Uuid16.create().toString());
        deleteEntry.setKey(cfg.getDelEntryOpKey());
        deleteEntry.setName(ResManager.getLocaleString("删除分录", "EntryPanelHelper_1", "isc-iscb-platform-core"));
        deleteEntry.setOperationType("deleteentry");

        EntryOpParameter delOpParam = new EntryOpParameter();
        delOpParam.setEntryId(entryEntity.getId());

        deleteEntry.setParameter(delOpParam);
        opList.add(deleteEntry);

        return opList;

    }

    /**
     * The entry entity takes the grid's id, and the grid's entryId is set to that same id, so grid
     * and entity share one id. Key and name are copied from the grid, so the grid must be fully
     * built before this runs.
     */
    private EntryEntity createEntryEntity(EntryInfoPanel cfg, EntryAp entryAp) {
        EntryEntity entryEntity = new EntryEntity();
        entryEntity.setId(entryAp.getId());
        entryAp.setEntryId(entryEntity.getId());
        entryEntity.setKey(entryAp.getKey());
        entryEntity.setName(entryAp.getName());
        entryEntity.setParentId(this.entityMeta.getRootEntity().getId());
        entryEntity.setTableName(cfg.getEntryTableName());
        entryEntity.setDefaultRows(0);
        return entryEntity;
    }

    /**
     * Order matters here: the grid must exist before its field controls and the entry entity are
     * built, since both read its id. Items are then appended as containers, grid, field controls,
     * entity, fields and operations.
     */
    public void createControlAp(EntryInfoPanel cfg) {
        List<ControlAp<?>> advConAps = cfg.createAdvConAp();

        EntryAp entryAp = cfg.createEntryAp(advConAps);

        List<XFieldCfg> fieldCfgLi = cfg.getXFields();
        List<EntryFieldAp> entryFieldAps = FieldCfgHelper.createEntryFieldAps(fieldCfgLi, entryAp.getId());

        EntryEntity entryEntity = this.createEntryEntity(cfg, entryAp);
        List<Field<?>> fields = FieldCfgHelper.createEntryFields(fieldCfgLi, entryEntity.getId());

        List<Operation> opList = this.createOperations(cfg, entryEntity);

        this.ctrlAps.addAll(advConAps);
        this.ctrlAps.add(entryAp);
        this.ctrlAps.addAll(entryFieldAps);

        this.entityItems.add(entryEntity);
        this.entityItems.addAll(fields);

        this.operations.addAll(opList);

    }

    /**
     * 删除高级容器
     */
    public void deleteAdvPanel(List<Panel> panelList) {
        // Only entry panel configs count as keeping their container, so every AdvConAp in the form
        // whose key is not among them is deleted.
        List<String> entryPanelKeys = new ArrayList<String>(panelList.size());
        for (Panel cfg : panelList) {
            if (cfg instanceof EntryInfoPanel) {
                entryPanelKeys.add(cfg.getKey());
            }
        }

        // Keys are gathered before any removal so ctrlAps is not changed while it is being
        // iterated.
        List<String> needDeletePaneKey = new ArrayList<String>(panelList.size());
        for (ControlAp<?> ctrlAp : this.ctrlAps) {
            if (ctrlAp instanceof AdvConAp && !entryPanelKeys.contains(ctrlAp.getKey())) {
                needDeletePaneKey.add(ctrlAp.getKey());
            }
        }

        if (needDeletePaneKey.isEmpty()) {
            return;
        }

        // Example: for advKey "p1" the controls and entity items keyed p1, p1_sumy, p1_tb,
        // p1_tb_n, p1_tb_d, p1_chid and p1_e are removed, along with operations p1_e_add and
        // p1_e_del.
        for (String advKey : needDeletePaneKey) {
            List<String> needDeleteKeys = new ArrayList<String>();
            needDeleteKeys.add(advKey);
            needDeleteKeys.add(advKey + "_sumy");
            needDeleteKeys.add(advKey + "_tb");
            needDeleteKeys.add(advKey + "_tb_n");
            needDeleteKeys.add(advKey + "_tb_d");
            needDeleteKeys.add(advKey + "_chid");
            needDeleteKeys.add(advKey + "_e");

            List<String> needDeleteOperaKeys = new ArrayList<String>(2);
            needDeleteOperaKeys.add(advKey + "_e_add");
            needDeleteOperaKeys.add(advKey + "_e_del");
            this.removeOperationControl(needDeleteOperaKeys);

            // Requires a grid keyed advKey + "_e" in the init-time map. Its child controls have
            // keys not derived from advKey, so they are collected by id instead.
            EntryAp entryAp = (EntryAp) this.ctrlApsMap.get(advKey + "_e");

            List<String> needDeleteEntryFieldId = new ArrayList<String>(2);
            for (ControlAp<?> item : entryAp.getItems()) {
                needDeleteEntryFieldId.add(item.getId());
            }

            this.removeControlByKey(needDeleteKeys);

            // Removal by id runs on both lists, so entity items carrying a grid child's id are
            // dropped as well.
            this.removeControlById(needDeleteEntryFieldId);
        }
    }

    /**
     * Key removal covers both controls and entity items; an entry entity made by createEntryEntity
     * shares the grid's key and is removed with it.
     */
    private void removeControlByKey(List<String> needDeleteKeys) {
        this.removeCtrlApsControlByKey(needDeleteKeys);
        this.removeEntityControlByKey(needDeleteKeys);
    }

    private void removeControlById(List<String> needDeleteIds) {
        this.removeCtrlApsControlById(needDeleteIds);
        this.removeEntityControlById(needDeleteIds);
    }

    private void removeEntityControlByKey(List<String> needDeleteKeys) {

        Iterator<EntityItem<?>> entityItemIterator = entityItems.iterator();
        while (entityItemIterator.hasNext()) {
            EntityItem<?> entityItem = entityItemIterator.next();
            if (needDeleteKeys.contains(entityItem.getKey())) {
                entityItemIterator.remove();
            }
        }
    }

    private void removeEntityControlById(List<String> needDeleteIds) {

        Iterator<EntityItem<?>> entityItemIterator = this.entityItems.iterator();
        while (entityItemIterator.hasNext()) {
            EntityItem<?> entityItem = entityItemIterator.next();
            if (needDeleteIds.contains(entityItem.getId())) {
                entityItemIterator.remove();
            }
        }
    }

    /**
     * Iterator removal avoids ConcurrentModificationException; each contains call is a linear scan
     * of the key list.
     */
    private void removeOperationControl(List<String> needDeleteKeys) {
        Iterator<Operation> iterator = operations.iterator();
        while (iterator.hasNext()) {
            Operation operation = iterator.next();
            if (needDeleteKeys.contains(operation.getKey())) {
                iterator.remove();
            }
        }
    }

    private void removeCtrlApsControlByKey(List<String> needDeleteKeys) {
        Iterator<ControlAp<?>> iterator = ctrlAps.iterator();
        while (iterator.hasNext()) {
            ControlAp<?> ctrlAp = iterator.next();
            if (needDeleteKeys.contains(ctrlAp.getKey())) {
                iterator.remove();
            }
        }
    }

    private void removeCtrlApsControlById(List<String> needDeleteId) {
        Iterator<ControlAp<?>> iterator = ctrlAps.iterator();
        while (iterator.hasNext()) {
            ControlAp<?> ctrlAp = iterator.next();
            if (needDeleteId.contains(ctrlAp.getId())) {
                iterator.remove();
            }
        }
    }

}
