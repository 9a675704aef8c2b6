/*
 * Describes a form to be built from a parameter map. The constructor reads the number, name, app
 * id, unit id and entity id from string keys. It looks up the database route from the app metadata
 * cache by the app id and derives the table name from the form number. Construction is refused
 * when no developer identity is available. Panels are not set by the constructor and stay null
 * until setPanelList is called. The setters only replace single fields, so derived values are not
 * recomputed.
 */
package kd.isc.iscb.platform.core.meta.build;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.meta.build.container.Panel;
import kd.isc.iscb.util.dt.D;

/**
 * 表单元数据定义
 */
public class FormMetaDefine {

	// 基础资料模板id
	public static final String BILL_TEMPLATE_ID = "43+CO6EH2O8Y";

	// 基础资料模板编码
	public static final String BILL_TEMPLATE_NUM = "isc_basedata_template";

	public static final String searchColumnPreKey = "isc_s";

	public static final String listColumnPreKey = "isc_l";

	private String bizAppId;

	private String bizUnitId;

	private LocaleString formName;

	private String formId;

	private String formNumber;

	private String tableName;

	private String DBRoute;

	private List<Panel> panelList;

	/**
	 * The form id comes from the map key "entityId", not "formId". All values pass through D.s.
	 */
	public FormMetaDefine(Map<String, Object> map) {
		// The developer check runs before the map is read, so nothing is built without a developer
		// identity.
		String appIsv = AppUtils.getDeveloperInfo();
		if (appIsv == null) {
			throw new KDBizException(ResManager.loadKDString("当前开发商标识不存在,禁止操作。", "FormMetaDefine_0",
					"isc-iscb-platform-core"));
		}
		this.formNumber = D.s(map.get("formNumber"));
		this.formName = new LocaleString(D.s(map.get("formName")));
		this.bizAppId = D.s(map.get("bizAppId"));
		this.bizUnitId = D.s(map.get("bizUnitId"));
		this.formId = D.s(map.get("entityId"));

		// The route is read from the cached app info for bizAppId, so the app must be known to
		// AppMetadataCache.
		AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
		this.DBRoute = appInfo.getDbRoute();
		// The table name is derived once here; form number "abc" gives "tk_abc".
		this.tableName = "tk_" + formNumber;
	}

	public String getBizUnitId() {
		return bizUnitId;
	}

	public void setBizUnitId(String bizUnitId) {
		this.bizUnitId = bizUnitId;
	}

	public static String getBillTemplateId() {
		return BILL_TEMPLATE_ID;
	}

	public static String getBillTemplateNum() {
		return BILL_TEMPLATE_NUM;
	}

	public String getBizAppId() {
		return bizAppId;
	}

	public void setBizAppId(String bizAppId) {
		this.bizAppId = bizAppId;
	}

	public LocaleString getFormName() {
		return formName;
	}

	public void setFormName(LocaleString formName) {
		this.formName = formName;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormNumber() {
		return formNumber;
	}

	/**
	 * Changing the form number does not update tableName; call setTableName as well if the table
	 * should follow it.
	 */
	public void setFormNumber(String formNumber) {
		this.formNumber = formNumber;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDBRoute() {
		return DBRoute;
	}

	public void setDBRoute(String DBRoute) {
		this.DBRoute = DBRoute;
	}

	public List<Panel> getPanelList() {
		return panelList;
	}

	/**
	 * Until this is called, getPanelList returns null.
	 */
	public void setPanelList(List<Panel> panelList) {
		this.panelList = panelList;
	}

}
