/*
 * Builds a FormMetaDefine from a form-template record that holds header values (bizapp, bizunit,
 * name, number, entityid) and a flat treeentryentity list of field rows linked by id and pid.
 * classifyObj groups the rows by panel. Top-level rows go to the header panel, and child rows go
 * to the panel named after their parent's field_number. parseContainerCfg turns each group into a
 * panel, and createFieldApCfgs turns each row into a typed field config chosen by field_type.
 * Entry captions and table names are looked up again in the same row list. A tenant-level
 * permission check and a list-difference helper sit alongside.
 */
package kd.isc.iscb.platform.core.meta.build;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.isc.iscb.platform.core.meta.build.container.BaseInfoPanel;
import kd.isc.iscb.platform.core.meta.build.container.EntryInfoPanel;
import kd.isc.iscb.platform.core.meta.build.container.Panel;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XBigIntFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XCheckBoxFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XComboFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XDecimalFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XIntegerFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XTextFieldCfg;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XTimeFieldCfg;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class FormMetaDefineUtil {

	public static final String BASE_INFO_PANEL = "base_info_flex";// 单据头字段所在面板的固定标识

	// 检查是否允许创建元数据
	public static boolean hasPermission() {
		// The tenant property is read and turned into a boolean by D.x.
		return D.x(ContextUtil.getTenantProperty("isc_create_meta_data"));
	}

	public static FormMetaDefine newFormMetaDefine(DynamicObject obj) {
		// bizapp must be filled in, because its id is read from the returned object without a null
		// check.
		DynamicObject app = obj.getDynamicObject("bizapp");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("bizAppId", app.getString("id"));
		map.put("bizUnitId", obj.getString("bizunit"));
		map.put("formName", D.s(obj.getString("name")));
		map.put("formNumber", D.s(obj.getString("number")));
		map.put("entityId", D.s(obj.getString("entityid")));
		FormMetaDefine formConfig = new FormMetaDefine(map);
		// Panels are attached after the config is built from the header map.
		parseContainerCfg(obj, formConfig);
		return formConfig;
	}

	private static void parseContainerCfg(DynamicObject obj, FormMetaDefine formConfig) {
		// 获取表单模板中所有字段的配置
		Map<String, List<DynamicObject>> map = classifyObj(obj);

		List<Panel> panelArrayList = new ArrayList<Panel>(map.size());
		Panel panel;
		// The header panel always gets 1 wherever it falls in the grouping order, and entry panels
		// count up from 2. For example, groups [e1, base_info_flex, e2] give e1=2, header=1, e2=3.
		int index = 2; // base_info_flex 单据头的内容一般都作为第一个panel
		for (Entry<String, List<DynamicObject>> entry : map.entrySet()) {
			if (entry.getKey().equals(BASE_INFO_PANEL)) {
				panel = new BaseInfoPanel();
				panel.setName(
						new LocaleString(ResManager.loadKDString("基本信息", "FormMetaDefineUtil_0", "isc-iscb-platform-core")));

				panel.setIndex(1);// 单据头panel的序号
			} else {
				panel = new EntryInfoPanel();
				((EntryInfoPanel) panel).setName(getEntryName(obj, entry.getKey()));// 设置分录名称
				((EntryInfoPanel) panel).setEntryTableName(getEntryTableName(obj, entry.getKey()));// 获取分录的表名
				panel.setIndex(index++);// 分录的序号从2开始,起到的是排序的作用
			}

			panel.setKey(entry.getKey());// 引用的是字段主键值,记录的是用户在单据模板中设置的英字id
			panel.setHidden(Boolean.FALSE);

			List<XFieldCfg> fields = createFieldApCfgs(entry.getValue());
			panel.setXFields(fields);
			panelArrayList.add(panel);
		}
		formConfig.setPanelList(panelArrayList);
	}

	// 获取分录实际的表名称
	private static String getEntryTableName(DynamicObject obj, String nameKey) {
		// Linear scan over the rows, where the first row whose field_number matches wins.
		DynamicObjectCollection treeentryentity = obj.getDynamicObjectCollection("treeentryentity");
		Iterator iterator = treeentryentity.iterator();

		DynamicObject ety;
		while (iterator.hasNext()) {
			ety = (DynamicObject) iterator.next();
			if (nameKey.equals(ety.getString("field_number"))) {
				return D.s(ety.getString("table_field"));
			}
		}
		throw new KDBizException(
				ResManager.loadKDString("分录表名为空。", "FormMetaDefineUtil_1", "isc-iscb-platform-core"));
	}

	// 获取分录名称
	private static LocaleString getEntryName(DynamicObject obj, String entityNumber) {
		DynamicObjectCollection treeentryentity = obj.getDynamicObjectCollection("treeentryentity");
		for (DynamicObject ety : treeentryentity) {
			if (entityNumber.equals(ety.getString("field_number"))) {
				// field_desc is read as a String, so convert2LocaleName wraps it as zh_CN text.
				return convert2LocaleName(ety.getString("field_desc"));
			}
		}
		return convert2LocaleName(entityNumber);
	}

	private static List<XFieldCfg> createFieldApCfgs(List<DynamicObject> fieldSetting) {
		List<XFieldCfg> fieldApCfgs = new ArrayList<XFieldCfg>(fieldSetting.size());
		XFieldCfg fieldApCfg;
		for (DynamicObject field : fieldSetting) {

			String fieldType = field.getString("field_type");
			String fieldProperty = field.getString("field_info_tag");// 获取单据模板中控件设置的属性,即json信息
			Map<String, Object> map;
			// field_info_tag holds the control's JSON settings. The result is null-checked below
			// before varchar and combo use it, and the cast assumes a JSON object.
			map = (Map<String, Object>) Json.toObject(fieldProperty);// 将属性对象化,转为map类型
			fieldApCfg = null;
			if ("varchar".equals(fieldType)) {
				XTextFieldCfg cfg = new XTextFieldCfg();
				cfg.setEditStyle(0);
				cfg.setDefValue(field.getString("field_defvalue"));
				if (map != null) {// 输入框最大长度
					// max_length from the JSON is converted by D.i.
					cfg.setMaxLength(D.i(map.get("max_length")));
				}

				fieldApCfg = cfg;
            } else if ("int".equals(fieldType)) {
                XIntegerFieldCfg cfg = new XIntegerFieldCfg();
                // The default text is converted to an int by D.i and then widened to BigDecimal.
                // The long branch does the same through D.l.
                cfg.setDefValue(new BigDecimal(D.i(field.getString("field_defvalue"))));
                fieldApCfg = cfg;
            } else if ("long".equals(fieldType)) {
                XBigIntFieldCfg cfg = new XBigIntFieldCfg();
                cfg.setDefValue(new BigDecimal(D.l(field.getString("field_defvalue"))));
                fieldApCfg = cfg;
            } else if ("decimal".equals(fieldType)) {
                XDecimalFieldCfg cfg = new XDecimalFieldCfg();
                String s = D.s(field.getString("field_defvalue"));
                // The default is set only when D.s yields text, and new BigDecimal rejects
                // non-numeric text with NumberFormatException.
                if (s != null) {
                    cfg.setDefValue(new BigDecimal(s));// 设置默认值
                }
                fieldApCfg = cfg;

            } else if ("time".equals(fieldType)) {
                XTimeFieldCfg cfg = new XTimeFieldCfg();
                // The default is parsed as a time by D.t and stored back as a string.
                cfg.setTimeDefValue(D.s(D.t(field.getString("field_defvalue"))));
                fieldApCfg = cfg;
            }  else if ("combo".equals(fieldType)) {
                XComboFieldCfg cfg = new XComboFieldCfg();
                cfg.setDefValue(D.s(field.getString("field_defvalue")));
                // Items come from the comb_setting JSON inside the field's settings, and there are
                // none when the settings are absent.
                setComboItems(map, cfg);

                fieldApCfg = cfg;
            } else if ("checkbox".equals(fieldType)) {
                XCheckBoxFieldCfg cfg = new XCheckBoxFieldCfg();
                cfg.setDefValue(D.x(field.getString("field_defvalue")));
                fieldApCfg = cfg;
            } else {
				// Any other type aborts the whole build with the type in the message. Top-level
				// "entries" rows never reach this point because classifyObj skips them.
				throw new KDBizException(String
						.format(ResManager.loadKDString("不支持的数据类型%s", "FormMetaDefineUtil_2", "isc-iscb-platform-core"),
								fieldType));
			}

			// Each flag is turned into a boolean by D.x.
			fieldApCfg.setShowInList(D.x(field.get("show_inlist")));
			fieldApCfg.setShowInSearch(D.x(field.get("insearch")));

			fieldApCfg.setMustInput(D.x(field.get("isrequired")));

			// seq gives the control's order inside its panel.
			fieldApCfg.setIndex(field.getInt("seq"));// 控件排序的顺序号

			fieldApCfg.setKey(field.getString("field_number"));
			fieldApCfg.setName(new LocaleString(field.getString("field_desc")));// 字段名称

			fieldApCfgs.add(fieldApCfg);
		}

		return fieldApCfgs;
	}

	/**
	 * 设置下拉列表
	 */
	private static void setComboItems(Map<String, Object> map, XComboFieldCfg cfg) {
		if (map == null) {
			return;
		}
		// comb_setting is itself a JSON object string nested in the settings map. Either level
		// being null leaves the field without items.
		Map<String, Object> combMap = (Map<String, Object>) Json.toObject(D.s(map.get("comb_setting")));
		if (combMap == null) {
			return;
		}

		List<ComboItem> comboItems = new ArrayList<ComboItem>(combMap.size());
		int i = 0;
		// Items are numbered from 0 in the parsed map's iteration order. Each one carries the
		// entry's value text as a LocaleString and the entry's key. For example,
		// {"a":"A1","b":"B1"} yields (0,"A1","a") and (1,"B1","b").
		for (Entry<String, Object> entry : combMap.entrySet()) {
			comboItems.add(new ComboItem(i++, new LocaleString(D.s(entry.getValue())), entry.getKey()));
		}

		cfg.setItems(comboItems);
	}

	private static Map<String, List<DynamicObject>> classifyObj(DynamicObject obj) {
		// Insertion order fixes panel order: each panel appears where its first row appears.
		Map<String, List<DynamicObject>> map = new LinkedHashMap<String, List<DynamicObject>>();// 注意时序,否则布局会乱
		DynamicObjectCollection treeentryentity = obj.getDynamicObjectCollection("treeentryentity");
		Set<String> ids = new HashSet<String>();
		// The first pass builds an id-to-field_number lookup and collects the ids of "entries"
		// rows. This lets the second pass resolve a child's parent even when the parent row comes
		// later.
		Map<String, String> fieldKeyMap = new HashMap<String, String>(treeentryentity.size());
		for (DynamicObject field : treeentryentity) {
			fieldKeyMap.put(D.s(field.get("id")), D.s(field.get("field_number")));
			if ("entries".equals(D.s(field.get("field_type")))) {
				ids.add(D.s(field.get("id")));
			}
		}
		for (DynamicObject field : treeentryentity) {
			String panelSign = null;

			// A pid of 0 marks a top-level row that belongs to the header panel.
			if (D.l(field.get("pid")) == 0) {
				panelSign = BASE_INFO_PANEL;// 专门为单据头字段设置的固定的panel标识符,基本信息

				// A top-level entries row becomes a panel of its own through its children, so it
				// is not added as a header field.
				if (ids.contains(D.s(field.get("id")))) {// 如果对象为分录，则跳过
					continue;
				}
			} else {
				// A child row is grouped under its parent's field_number, which later becomes the
				// panel key and the lookup key for the entry's name and table.
				panelSign = fieldKeyMap.get(D.s(field.get("pid")));// 获取分录的名字,需要根据pid去缓存中找
			}
			List<DynamicObject> list = map.get(panelSign);
			if (list == null) {
				list = new ArrayList<DynamicObject>();
			}
			list.add(field);
			// Putting the list back is needed only when it was just created, and it does no harm
			// otherwise.
			map.put(panelSign, list);
		}
		return map;
	}

	private static LocaleString convert2LocaleName(Object objName) {
		LocaleString formName;
		if (objName instanceof LocaleString) {
			formName = (LocaleString) objName;
		} else {
			// Any non-LocaleString value is cast to String and tagged as zh_CN.
			formName = new LocaleString("zh_CN", (String) objName);
		}
		return formName;
	}

	// 获取要更新的字段,从添加的字段中排除,某些字段,排除掉的字段不需要进行更新操作
	public static List<XFieldCfg> getUpdateFields(List<XFieldCfg> fieldCfgLi, List<XFieldCfg> addFieldList) {

		// Keeps the rows of fieldCfgLi, in order and with duplicates, that are not in
		// addFieldList. Matching relies on XFieldCfg's equals.
		List<XFieldCfg> list = new ArrayList<XFieldCfg>();
		for (XFieldCfg fieldCfg : fieldCfgLi) {
			if (!addFieldList.contains(fieldCfg)) {
				list.add(fieldCfg);
			}
		}
		return list;
	}

}
