/*
 * Static helpers that turn XFieldCfg configs into entity fields and form field controls, and push
 * config changes onto existing ones found through key maps. Creation delegates to each config's
 * own factory methods, and the entry variants attach the grid id or the entry entity id as parent.
 * Updates first match config and field by exact runtime class, then delegate to the config, and
 * reject mismatched pairs with a business exception.
 */
package kd.isc.iscb.platform.core.meta.build.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XBigIntFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XCheckBoxFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XComboFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XDecimalFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XIntegerFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XTextFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XTimeFieldCfg;
import kd.isc.iscb.util.except.IscBizException;

public class FieldCfgHelper {

    /**
     * Configs whose createField returns null are skipped, so the result can be shorter than the
     * input.
     */
    protected static List<Field<?>> createFields(List<XFieldCfg> xFieldCfgList) {
        List<Field<?>> fields = new ArrayList<>(xFieldCfgList.size());
        for (XFieldCfg fieldCfg : xFieldCfgList) {
            Field<?> field = fieldCfg.createField();
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Each config key is expected to be present in the map, since the found item's class is read
     * right away.
     */
    protected static void updateField(List<XFieldCfg> xFieldCfgList, Map<String, EntityItem<?>> entityItemsMap) {
        for (XFieldCfg fieldCfg : xFieldCfgList) {
            EntityItem<?> field = entityItemsMap.get(fieldCfg.getKey());

            Class<?> cfgClass = fieldCfg.getClass();
            Class<?> fieldClass = field.getClass();

            // Class comparison is exact rather than instanceof, so subclasses on either side fall
            // through to the exception. Example: an XTextFieldCfg whose key maps to a DecimalField
            // throws with that key in the message.
            if (XTextFieldCfg.class == cfgClass && TextField.class == fieldClass) {
                fieldCfg.updateField((TextField) field);
            } else if (XDecimalFieldCfg.class == cfgClass && DecimalField.class == fieldClass) {
                fieldCfg.updateField((DecimalField) field);
            } else if (XIntegerFieldCfg.class == cfgClass && IntegerField.class == fieldClass) {
                fieldCfg.updateField((IntegerField) field);
            } else if (XBigIntFieldCfg.class == cfgClass && BigIntField.class == fieldClass) {
                fieldCfg.updateField((BigIntField) field);
            } else if (XComboFieldCfg.class == cfgClass && ComboField.class == fieldClass) {
                fieldCfg.updateField((ComboField) field);
            } else if (XTimeFieldCfg.class == cfgClass && DateTimeField.class == fieldClass) {
                fieldCfg.updateField((DateTimeField) field);
            } else if (XCheckBoxFieldCfg.class == cfgClass && CheckBoxField.class == fieldClass) {
                fieldCfg.updateField((CheckBoxField) field);
            } else {
                // Message states that the field type configured for this key differs from the type
                // of the field already in the metadata.
                throw new IscBizException(String.format(ResManager.loadKDString("字段标识【%s】当前配置的字段类型与元数据上已有字段类型不一致。",
                    "FieldCfgHelper_0", "isc-iscb-platform-core", new Object[0]), fieldCfg.getKey()));
            }
        }
    }

    protected static void updateEntryFieldAps(List<XFieldCfg> xFieldCfgList, Map<String, ControlAp<?>> ctrlApsMap) {
        // The cast assumes each key maps to an EntryFieldAp.
        if (!CollectionUtils.isEmpty(xFieldCfgList)) {
            for (XFieldCfg fieldApCfg : xFieldCfgList) {
                EntryFieldAp fieldAp = (EntryFieldAp) ctrlApsMap.get(fieldApCfg.getKey());
                fieldApCfg.updateEntryFieldAps(fieldAp);
            }
        }
    }

    /**
     * Each created field gets the entry entity id as its parent id; configs yielding null are
     * already dropped by createFields.
     */
    protected static List<Field<?>> createEntryFields(List<XFieldCfg> fieldCfgLi, String entryEntityId) {
        List<Field<?>> fields = FieldCfgHelper.createFields(fieldCfgLi);
        for (Field<?> field : fields) {
            field.setParentId(entryEntityId);
        }
        return fields;
    }

    protected static List<EntryFieldAp> createEntryFieldAps(List<XFieldCfg> xFieldCfgList, String entryApId) {
        // Empty input returns the shared immutable empty list; the callers shown only pass it to
        // addAll.
        if (CollectionUtils.isEmpty(xFieldCfgList)) {
            return Collections.emptyList();
        }
        List<EntryFieldAp> entryFieldAps = new ArrayList<>(xFieldCfgList.size());
        for (XFieldCfg fieldApCfg : xFieldCfgList) {
            EntryFieldAp fieldAp = fieldApCfg.createEntryFieldAps(entryApId);
            entryFieldAps.add(fieldAp);
        }
        return entryFieldAps;
    }

    /**
     * 创建字段界面属性
     *
     * @param parentId      字段当前容器ID
     */
    public static List<FieldAp> createFieldAps(List<XFieldCfg> xFieldCfgList, String parentId) {
        // Empty input returns the shared immutable empty list; otherwise each config builds one
        // control under parentId, in input order.
        if (CollectionUtils.isEmpty(xFieldCfgList)) {
            return Collections.emptyList();
        }
        List<FieldAp> fieldAps = new ArrayList<>(xFieldCfgList.size());
        for (XFieldCfg fieldApCfg : xFieldCfgList) {
            FieldAp fieldAp = fieldApCfg.createFieldAps(parentId);
            fieldAps.add(fieldAp);
        }

        return fieldAps;
    }

    public static void updateFieldAps(List<XFieldCfg> xFieldCfgList, Map<String, ControlAp<?>> ctrlApsMap) {
        if (!CollectionUtils.isEmpty(xFieldCfgList)) {
            for (XFieldCfg iscFieldApCfg : xFieldCfgList) {
                // Keys not found in the map are skipped; a control that is found must be a
                // FieldAp.
                FieldAp fieldAp = (FieldAp) ctrlApsMap.get(iscFieldApCfg.getKey());
                if (fieldAp != null) {
                    iscFieldApCfg.updateFieldAps(fieldAp);
                }
            }
        }
    }

}
