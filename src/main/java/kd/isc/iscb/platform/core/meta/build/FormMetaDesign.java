/*
 * Builds a new form's metadata, or updates an existing one, from a FormMetaDefine and hands the
 * result to DesignerData to save. save checks the environment first and then picks a path.
 * updateFormMeta reloads the existing form and entity and checks their number and inherit path.
 * createFormMeta copies the template form and entity under a new id and, once the save succeeds,
 * records the form in the developer portal table. Both paths run beginDesign, where the panel
 * helpers write the fields and the list's grid and search columns are rebuilt. One DesignerData,
 * created in the constructor, serves both paths.
 */
package kd.isc.iscb.platform.core.meta.build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.dao.DesignerData;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.meta.build.container.BaseInfoPanel;
import kd.isc.iscb.platform.core.meta.build.container.EntryInfoPanel;
import kd.isc.iscb.platform.core.meta.build.container.Panel;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XFieldCfg;
import kd.isc.iscb.platform.core.meta.build.help.BasePanelHelper;
import kd.isc.iscb.platform.core.meta.build.help.EntryPanelHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.misc.SystemContext;

public class FormMetaDesign {
	private FormMetaDefine formMetaDefine;
	private DesignerData designerData;

	public FormMetaDesign(FormMetaDefine formMetaDefine) {
		this.formMetaDefine = formMetaDefine;
		this.designerData = new DesignerData();
	}

	/**
	 * Both guards run before any metadata is read, so a refused environment changes nothing. Only
	 * whether D.s(formId) is null decides the path; the id itself is not passed on, because
	 * updateFormMeta takes its id from formMetaDefine.
	 */
	public Map<String, Object> save(String formId) {
		if (!FormMetaDefineUtil.hasPermission()) {
			throw new KDBizException(ResManager.loadKDString("当前环境下不允许生成中间表。", "FormMetaDesign_6", "isc-iscb-platform-core"));
		}
		if (SystemContext.isProcEnv()) {
			throw new KDBizException(ResManager.loadKDString("正式环境下不允许生成中间表。", "FormMetaDesign_17", "isc-iscb-platform-core"));
		}

		Map<String, Object> result = new HashMap<String, Object>();
		if ((formId = D.s(formId)) != null) {
			result = updateFormMeta();
		} else {
			result = createFormMeta();
		}
		return result;
	}

	public Map<String, Object> updateFormMeta() {
		//1.准备
		String formName = formMetaDefine.getFormName().getLocaleValue_zh_CN();
		String formNumber = formMetaDefine.getFormNumber();
		String formId = formMetaDefine.getFormId();
		// 编码不允许修改
		String _num = MetadataDao.getNumberById(formId);
		if (_num != null && !_num.equals(formNumber)) {
			throw new KDBizException(String.format(ResManager.loadKDString("【%1$s】对应的单据元数据模型【%2$s】标识已被篡改，请前往开发平台手动改回：%3$s",
						"FormMetaDesign_7", "isc-iscb-platform-core"), formNumber, _num, formNumber));
		}

		//2.读取已有数据
		String lang = RequestContext.get().getLang().name();
		FormMetadata formMeta = readFormMetaData(formName, formNumber, formId);
		// This map is built before beginDesign changes formMeta, so designerData.save receives the
		// state before the change alongside the state after it.
		Map<String, Object> oldMetaDataMap = formMeta.buildDesignMeta(lang);

		EntityMetadata entityMeta = readEntityMetaData(formMeta);

		//3.开始更新
		//3.1先用设计的台面数据，更新entityMetadata，刷新页面的字段和引用关系
		beginDesign(formMeta, entityMeta);
		// Binding again after beginDesign ties the form to the entity as the panel helpers left
		// it, before the new design map is built.
		formMeta.bindEntityMetadata(entityMeta);

		//4.参照新建
		Map<String, Object> metaDataMap = formMeta.buildDesignMeta(lang);
		Map<String, Object> result = designerData.save(metaDataMap, oldMetaDataMap);
		// D.x turns the success entry into a boolean; on failure every reported error is joined
		// into the exception text.
		if (D.x(result.get("success"))) {
			return result;
		}
		StringBuilder s = parseErrorInfo(result);
		throw new IscBizException(String.format(ResManager.loadKDString("更新元数据发生错误,原因：%s", "FormMetaDesign_8", "isc-iscb-platform-core"), s));

	}

	/**
	 * Reads a List of ErrorInfo under the key "errors" and writes one "property:error" line per
	 * entry, so two errors give two newline-ended lines.
	 */
	private StringBuilder parseErrorInfo(Map<String, Object> result) {
		List<ErrorInfo> errorInfos = (List<ErrorInfo>) result.get("errors");
		StringBuilder s = new StringBuilder();
		for (ErrorInfo errorInfo : errorInfos) {
			s.append(errorInfo.getPropertyName()).append(":").append(errorInfo.getError()).append('\n');
		}
		return s;
	}

	//读取将要更新的单据元数据。
	private FormMetadata readFormMetaData(String formName, String formNumber, String formId) {
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
		if (formMeta == null) {
			throw new KDBizException(ResManager.loadKDString("元数据可能已经被删除。", "FormMetaDesign_9",
						"isc-iscb-platform-core"));
		}
		// The inherit path is a comma-separated list of ids, and the form must contain the fixed
		// template id, so only forms derived from that template can be changed here.
		List<String> templates = Arrays.asList(formMeta.getInheritPath().split(","));
		if (!templates.contains("43+CO6EH2O8Y")) {
			throw new KDBizException(String.format(
						ResManager.loadKDString("禁止修改，元数据%1$s【%2$s】不是集成通用基础资料模板isc_basedata_template派生出来的",
									"FormMetaDesign_10", "isc-iscb-platform-core"),
						formName, formNumber));
		}
		// Puts the define's current name on the list sub-form and on the form, so a rename reaches
		// both.
		setListTile(formMeta);
		formMeta.setName(formMetaDefine.getFormName());
		return formMeta;

	}

	private EntityMetadata readEntityMetaData(FormMetadata formMeta) {
		EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
					MetaCategory.Entity);
		entityMeta.setName(formMetaDefine.getFormName());
		return entityMeta;
	}

	/**
	 * Only the first BasedataFormAp among the items is renamed; the break leaves any later ones
	 * unchanged.
	 */
	private void setListTile(FormMetadata formMeta) {
		List<ControlAp<?>> aps = formMeta.getItems();
		for (ControlAp<?> ap : aps) {
			if (ap instanceof BasedataFormAp) {
				BasedataFormAp basedataFormAp = (BasedataFormAp) ap;
				FormMetadata formMetadata = basedataFormAp.getListMeta();
				formMetadata.setName(formMetaDefine.getFormName());
				break;
			}
		}
	}

	public Map<String, Object> createFormMeta() {
		Map<String, Object> res = new HashMap<>(8);
		Map<String, Object> metaDataMap = newFormMeta();
		Map<String, Object> saveResult = designerData.save(metaDataMap);
		// The portal row links the new form id to the define's business app and unit. It is
		// written only after the designer save succeeds, so a failed save adds no row.
		if (D.x(saveResult.get("success"))) {
			//插入开发者门户的应用表中。
			DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
			dObject.set("bizapp", formMetaDefine.getBizAppId());
			dObject.set("bizunit", formMetaDefine.getBizUnitId());
			dObject.set("form", metaDataMap.get("id"));
			SaveServiceHelper.save(new DynamicObject[] { dObject });
			res.put("formid", D.s(metaDataMap.get("id")));
			res.put("status", "success");
			return res;
		}
		StringBuilder s = parseErrorInfo(saveResult);
		throw new IscBizException(String.format(ResManager.loadKDString("创建元数据发生错误,原因:%s", "FormMetaDesign_11", "isc-iscb-platform-core"), s));
	}

	private String getInheritPath(FormMetadata formMeta) {
		String inheritPath = formMeta.getInheritPath();
		// Appends the template id to the existing path; for example, a path "A" becomes "A,"
		// followed by the template id, while an empty or null path yields the template id alone.
		return StringUtils.isNotEmpty(inheritPath) ? inheritPath + "," + "43+CO6EH2O8Y" : "43+CO6EH2O8Y";
	}

	private void setInheritFlag(List<? extends AbstractElement> items) {
		for (AbstractElement item : items) {
			item.setInherit(true);
		}
	}

	/**
	 * The form is built first so that its generated id exists when the entity takes it. The ISV
	 * check comes after beginDesign, so a data center with no registered developer fails after the
	 * design work but before anything is saved.
	 */
	private Map<String, Object> newFormMeta() {
		FormMetadata formMeta = newFormMetaData();
		EntityMetadata entityMeta = newEntityMetaData(formMeta);

		beginDesign(formMeta, entityMeta);

		String currentIsv = ISVService.getISVInfo().getId();
		if (StringUtils.isEmpty(currentIsv)) {
			throw new KDBizException(ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "FormMetaDesign_12",
						"isc-iscb-platform-core"));
		}
		entityMeta.setIsv(currentIsv);
		formMeta.setIsv(currentIsv);
		// 返回page tree的map结构数据，供designerData.save接口保存
		String lang = RequestContext.get().getLang().name();
		return formMeta.buildDesignMeta(lang);
	}

	private EntityMetadata newEntityMetaData(FormMetadata formMeta) {
		String appId = formMetaDefine.getBizAppId();
		LocaleString formName = formMetaDefine.getFormName();
		String formNumber = formMetaDefine.getFormNumber();

		// Starts from the template's own entity and then gives it the form's generated id, so the
		// form and the entity share one id; the form's entity id is then set to it before binding.
		EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
					MetaCategory.Entity);

		MainEntity mainEntity = entityMeta.getRootEntity();
		//用view_form的id
		entityMeta.setId(formMeta.getId());
		entityMeta.setParentId("43+CO6EH2O8Y");
		entityMeta.setModelType("BaseFormModel");
		// 取消模板标记
		mainEntity.setTemplate(false);
		// 重置BaseEntity的默认页面设置
		((BaseEntity) mainEntity).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
		entityMeta.setName(formName);
		entityMeta.setKey(formNumber);
		mainEntity.setKey(formNumber);
		mainEntity.setTableName(formMetaDefine.getTableName());
		mainEntity.setdbRoute(formMetaDefine.getDBRoute());
		entityMeta.setBizappId(appId);

		setInheritFlag(entityMeta.getItems());

		formMeta.setEntityId(entityMeta.getId());
		formMeta.bindEntityMetadata(entityMeta);

		return entityMeta;
	}

	private FormMetadata newFormMetaData() {
		String appId = formMetaDefine.getBizAppId();
		LocaleString formName = formMetaDefine.getFormName();
		String formNumber = formMetaDefine.getFormNumber();

		// Loads the template form itself and gives it a fresh id from DBServiceHelper, so the copy
		// has an id of its own, separate from the template's.
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta("43+CO6EH2O8Y", MetaCategory.Form);
		formMeta.setId(DBServiceHelper.genStringId());
		formMeta.setParentId("43+CO6EH2O8Y");
		formMeta.setName(formName);
		formMeta.setKey(formNumber);
		formMeta.setModelType("BaseFormModel");
		// getInheritPath reads the path the template form carries, so this call must run while
		// formMeta still holds the template's path.
		formMeta.setInheritPath(getInheritPath(formMeta));
		formMeta.setDevType("0");
		formMeta.setBizappId(appId);

		setInheritFlag(formMeta.getItems());
		// A fresh MetaBuildContext is attached here, after the inherit flags are set and before
		// the list title is set.
		createMetaBuildContext(formMeta);
		setListTile(formMeta);
		return formMeta;
	}

	private void beginDesign(FormMetadata formMeta, EntityMetadata entityMetadata) {
		// Panels are handled in list order, and one that is neither a base panel nor an entry
		// panel aborts the whole design with an exception. Entry panels missing from panelList are
		// then removed by the entry helper. The grid and search columns are rebuilt from the same
		// panels inside the list sub-form of the first BasedataFormAp.
		List<Panel> panelList = formMetaDefine.getPanelList();

		//先处理基础面板，添加表体以外的字段
		BasePanelHelper fieldPanelApBuilder = new BasePanelHelper(formMeta, entityMetadata);
		//处理表体信息，每个表体是一个panel
		EntryPanelHelper entryPanelHelper = new EntryPanelHelper(formMeta, entityMetadata);

		for (Panel panel : panelList) {
			if (panel instanceof BaseInfoPanel) {
				fieldPanelApBuilder.save((BaseInfoPanel) panel);
			} else if (panel instanceof EntryInfoPanel) {
				entryPanelHelper.save((EntryInfoPanel) panel);
			} else {
				throw new IscBizException(
							ResManager.loadKDString("不支持的面板类型。", "FormMetaDesign_13", "isc-iscb-platform-core"));
			}
		}
		//查找panelList删除已经不存在了的表体，删除对应的元数据;
		entryPanelHelper.deleteAdvPanel(panelList);

		BasedataFormAp basedataFormAp = findBaseAp(formMeta);
		//添加表格视图字段
		FormMetadata formMetadata = basedataFormAp.getListMeta();
		addGridViewField(panelList, formMetadata);
		addSearchViewField(panelList, formMetadata);

	}

	private void addSearchViewField(List<Panel> panelList, FormMetadata formMetadata) {
		String searchViewId = findSearchViewId(formMetadata);
		// Removing every item keyed with the isc_s prefix before adding columns for the fields
		// marked for search means that repeated runs rebuild these columns instead of stacking
		// more; a field that yields a null column is skipped.
		formMetadata.getItems().removeIf(ap -> ap.getKey().startsWith("isc_s"));

		for (Panel panel : panelList) {
			List<XFieldCfg> list = panel.getXFields();
			for (XFieldCfg xFieldCfg : list) {
				if (xFieldCfg.isShowInSearch()) {
					FilterColumnAp listColumnAp = xFieldCfg.getFilterColumnAp(searchViewId);
					if (listColumnAp != null) {
						formMetadata.getItems().add(listColumnAp);
					}
				}

			}
		}
	}

	private void addGridViewField(List<Panel> panelList, FormMetadata formMetadata) {
		String gridViewId = findGridViewId(formMetadata);
		// Items keyed with the isc_l prefix are dropped first, then columns are re-added from the
		// fields marked for list display.
		formMetadata.getItems().removeIf(ap -> ap.getKey().startsWith("isc_l"));

		// i counts only the columns actually added, so the first non-null column gets the
		// hyperlink. For example, if the first field returns null and the second returns a column,
		// the second is linked.
		int i = 1;
		for (Panel panel : panelList) {
			List<XFieldCfg> list = panel.getXFields();
			for (XFieldCfg xFieldCfg : list) {
				if (xFieldCfg.isShowInList()) {
					ListColumnAp listColumnAp = xFieldCfg.getListColumnAp(gridViewId);
					if (listColumnAp != null) {
						//列表第一列可以跳转
						if (i == 1) {
							listColumnAp.setHyperlink(true);
						}
						i++;
						formMetadata.getItems().add(listColumnAp);
					}
				}
			}
		}

	}

	private String findSearchViewId(FormMetadata formMetadata) {
		String searchViewId = null;
		List<ControlAp<?>> items = formMetadata.getItems();
		// There is no break here, so when several controls match, the id of the last one is used;
		// no match throws.
		for (ControlAp<?> ap : items) {
			if (ap instanceof FastSearchGridViewAp && ap.getKey().equals("fastsearchgridview")) {
				FastSearchGridViewAp searchGridView = (FastSearchGridViewAp) ap;
				searchViewId = searchGridView.getId();
			}
		}
		if (searchViewId == null) {
			throw new KDBizException(
						ResManager.loadKDString("未找到快速过滤视图控件", "FormMetaDesign_14", "isc-iscb-platform-core"));
		}
		return searchViewId;
	}

	private String findGridViewId(FormMetadata formMetadata) {
		String gridViewId = null;
		List<ControlAp<?>> items = formMetadata.getItems();
		// The first ListGridViewAp keyed "gridview" is used; no match throws.
		for (ControlAp<?> ap : items) {
			if (ap instanceof ListGridViewAp && ap.getKey().equals("gridview")) {
				ListGridViewAp gridView = (ListGridViewAp) ap;
				gridViewId = gridView.getId();
				break;
			}
		}
		if (gridViewId == null) {
			throw new KDBizException(
					ResManager.loadKDString("未找到表格视图控件", "FormMetaDesign_15", "isc-iscb-platform-core"));
		}
		return gridViewId;
	}

	private BasedataFormAp findBaseAp(FormMetadata formMeta) {
		BasedataFormAp basedataFormAp = null;
		// The first BasedataFormAp is used. beginDesign stops with this exception when none
		// exists, while setListTile just does nothing in that case.
		for (ControlAp<?> item : formMeta.getItems()) {
			if (item instanceof BasedataFormAp) {
				basedataFormAp = (BasedataFormAp) item;
				break;
			}
		}
		if (basedataFormAp == null) {
			throw new KDBizException(
						ResManager.loadKDString("未找到BasedataFormAp控件", "FormMetaDesign_16", "isc-iscb-platform-core"));
		}
		return basedataFormAp;
	}

	private void createMetaBuildContext(FormMetadata formMeta) {
		MetaBuildContext context = new MetaBuildContext();
		formMeta.setBuildContext(context);
	}

}
