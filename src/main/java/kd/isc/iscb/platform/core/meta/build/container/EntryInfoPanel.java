/*
 * Describes an entry grid section as a tree of form controls. The tree holds an advanced container
 * with a summary bar, a toolbar with add-row and delete-row buttons, a child panel, and the grid
 * inside that panel. The constructor draws six ids from DB.genStringIds. setKey derives every
 * sub-control key and both operation keys from the container key, so call it before building, and
 * call any key setters after it to override. createAdvConAp returns the container plus five
 * children, parented to the container or the toolbar. createEntryAp takes that list and places the
 * grid under the child panel.
 */
package kd.isc.iscb.platform.core.meta.build.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConSummaryPanelAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.control.EntryAp;

public class EntryInfoPanel extends Panel {

	/**
	 * 摘要
	 */
	private String summaryPanelId;
	private String summaryPanelKey;
	/**
	 * Default display names are loaded as localized resources when each instance is created;
	 * setters can replace them.
	 */
	private LocaleString summaryPanelName = new LocaleString(ResManager.loadKDString("摘要容器",  // 高级容器摘要栏面板名称
			"EntryInfoPanel_0", "isc-iscb-platform-core", new Object[0]));
	/**
	 * 工具栏
	 */
	private String toolBarId;
	private String toolBarKey;
	private LocaleString toolBarName = new LocaleString(ResManager.loadKDString("工具栏", // 高级容器工具栏面板名称
			"EntryInfoPanel_1", "isc-iscb-platform-core", new Object[0]));

	private String tbNewId;
	private String tbNewKey;
	private LocaleString tbNewName = new LocaleString(ResManager.loadKDString("增行", "EntryInfoPanel_2", "isc-iscb-platform-core", new Object[0]));

	private String tbDelId;
	private String tbDelKey;
	private LocaleString tbDelName = new LocaleString(ResManager.loadKDString("删行", "EntryInfoPanel_3", "isc-iscb-platform-core", new Object[0]));
	/**
	 * 子容器
	 */
	private String childPanelId;
	private String childPanelKey;
	private LocaleString childPanelName = new LocaleString(ResManager.loadKDString("子容器", "EntryInfoPanel_4", "isc-iscb-platform-core", new Object[0]));
	/**
	 * 单据体
	 */
	private String entryId;
	private String entryKey;
	private LocaleString entryName = new LocaleString(ResManager.loadKDString("单据体","EntryInfoPanel_5", "isc-iscb-platform-core", new Object[0]));

	/**
	 * Operation keys are bound to the toolbar buttons. They are filled only by setKey or by their
	 * setters, so they stay null until one of those runs.
	 */
	private String addEntryOpKey;
	private String delEntryOpKey;

	private String entryTableName;

	public EntryInfoPanel() {
		initialize();
	}

	private void initialize() {
		// The six ids are used by position, one per generated control: 0 summary, 1 toolbar, 2 add
		// button, 3 delete button, 4 child panel, 5 entry grid.
		String[] Ids = DB.genStringIds("", 6);
		summaryPanelId = Ids[0];
		toolBarId = Ids[1];
		tbNewId = Ids[2];
		tbDelId = Ids[3];
		childPanelId = Ids[4];
		entryId = Ids[5];
	}

	@Override
	public void setKey(String key) {
		super.setKey(key);
		// All derived keys are rebuilt from the key as read back through getKey. For example, key
		// "k1" yields "k1_sumy", "k1_tb", "k1_tb_n", "k1_tb_d", "k1_chid", "k1_e", "k1_e_add" and
		// "k1_e_del".
		String advConApkey = getKey();
		this.summaryPanelKey = advConApkey + "_sumy";
		this.toolBarKey = advConApkey + "_tb";
		this.tbNewKey = advConApkey + "_tb_n";
		this.tbDelKey = advConApkey + "_tb_d";
		this.childPanelKey = advConApkey + "_chid";
		this.entryKey = advConApkey + "_e";
		// The operation keys are built from entryKey, so they must follow its assignment. A later
		// setEntryKey does not update them.
		this.addEntryOpKey = entryKey + "_add";
		this.delEntryOpKey = entryKey + "_del";
	}

	public String getSummaryPanelId() {
		return summaryPanelId;
	}

	public void setSummaryPanelId(String summaryPanelId) {
		this.summaryPanelId = summaryPanelId;
	}

	public String getSummaryPanelKey() {
		return summaryPanelKey;
	}

	public void setSummaryPanelKey(String summaryPanelKey) {
		this.summaryPanelKey = summaryPanelKey;
	}

	public LocaleString getSummaryPanelName() {
		return summaryPanelName;
	}

	public void setSummaryPanelName(LocaleString summaryPanelName) {
		this.summaryPanelName = summaryPanelName;
	}

	public String getToolBarId() {
		return toolBarId;
	}

	public void setToolBarId(String toolBarId) {
		this.toolBarId = toolBarId;
	}

	public String getToolBarKey() {
		return toolBarKey;
	}

	public void setToolBarKey(String toolBarKey) {
		this.toolBarKey = toolBarKey;
	}

	public LocaleString getToolBarName() {
		return toolBarName;
	}

	public void setToolBarName(LocaleString toolBarName) {
		this.toolBarName = toolBarName;
	}

	public String getTbNewId() {
		return tbNewId;
	}

	public void setTbNewId(String tbNewId) {
		this.tbNewId = tbNewId;
	}

	public String getTbNewKey() {
		return tbNewKey;
	}

	public void setTbNewKey(String tbNewKey) {
		this.tbNewKey = tbNewKey;
	}

	public LocaleString getTbNewName() {
		return tbNewName;
	}

	public void setTbNewName(LocaleString tbNewName) {
		this.tbNewName = tbNewName;
	}

	public String getTbDelId() {
		return tbDelId;
	}

	public void setTbDelId(String tbDelId) {
		this.tbDelId = tbDelId;
	}

	public String getTbDelKey() {
		return tbDelKey;
	}

	public void setTbDelKey(String tbDelKey) {
		this.tbDelKey = tbDelKey;
	}

	public LocaleString getTbDelName() {
		return tbDelName;
	}

	public void setTbDelName(LocaleString tbDelName) {
		this.tbDelName = tbDelName;
	}

	public String getChildPanelId() {
		return childPanelId;
	}

	public void setChildPanelId(String childPanelId) {
		this.childPanelId = childPanelId;
	}

	public String getChildPanelKey() {
		return childPanelKey;
	}

	public void setChildPanelKey(String childPanelKey) {
		this.childPanelKey = childPanelKey;
	}

	public LocaleString getChildPanelName() {
		return childPanelName;
	}

	public void setChildPanelName(LocaleString childPanelName) {
		this.childPanelName = childPanelName;
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public LocaleString getEntryName() {
		return entryName;
	}

	public void setEntryName(LocaleString entryName) {
		this.entryName = entryName;
	}

	public String getAddEntryOpKey() {
		return addEntryOpKey;
	}

	public void setAddEntryOpKey(String addEntryOpKey) {
		this.addEntryOpKey = addEntryOpKey;
	}

	public String getDelEntryOpKey() {
		return delEntryOpKey;
	}

	public void setDelEntryOpKey(String delEntryOpKey) {
		this.delEntryOpKey = delEntryOpKey;
	}

	public String getEntryTableName() {
		return entryTableName;
	}

	public void setEntryTableName(String entryTableName) {
		this.entryTableName = entryTableName;
	}

	public List<ControlAp<?>> createAdvConAp() {
		// Capacity 6 matches the container and its five child controls added below.
		List<ControlAp<?>> controlAps = new ArrayList<ControlAp<?>>(6);
		/**
		 * 底层高级容器
		 */
		AdvConAp advConAp = new AdvConAp();
		advConAp.setId(getId());
		advConAp.setKey(getKey());
		advConAp.setName(getName());
		advConAp.setIndex(getIndex());
		advConAp.setParentId(getParentId());
		advConAp.setCollapsible(true);
		advConAp.setGrow(0);
		advConAp.setShrink(0);
		advConAp.setBackColor("#ffffff");

		// The container uses the same 10px top margin as the fieldset panel in BaseInfoPanel, and
		// adds a top border.
		Margin margin = new Margin();
		margin.setTop("10px");
		Style style = new Style();
		style.setMargin(margin);
		Border border = new Border();
		border.setTop("10px_solid_#e5e5e5");
		style.setBorder(border);

		advConAp.setStyle(style);

		advConAp.setHidden(isHidden());

		controlAps.add(advConAp);

		/**
		 * 摘要栏
		 */
		AdvConSummaryPanelAp summaryPanelAp = new AdvConSummaryPanelAp();
		summaryPanelAp.setId(getSummaryPanelId());
		summaryPanelAp.setKey(getSummaryPanelKey());
		summaryPanelAp.setName(getSummaryPanelName());
		// The summary bar gets no index here, while the toolbar and child panel get 1 and 2, which
		// orders them inside the container.
		summaryPanelAp.setParentId(advConAp.getId());
		controlAps.add(summaryPanelAp);

		/**
		 * 工具栏
		 */
		AdvConToolbarAp toolbarAp = new AdvConToolbarAp();
		toolbarAp.setId(getToolBarId());
		toolbarAp.setKey(getToolBarKey());
		toolbarAp.setName(getToolBarName());
		toolbarAp.setParentId(advConAp.getId());
		toolbarAp.setIndex(1);
		controlAps.add(toolbarAp);
		/**
		 * 子容器
		 */
		AdvConChildPanelAp childPanelAp = new AdvConChildPanelAp();
		childPanelAp.setId(getChildPanelId());
		childPanelAp.setKey(getChildPanelKey());
		childPanelAp.setName(getChildPanelName());
		childPanelAp.setParentId(advConAp.getId());
		childPanelAp.setIndex(2);
		// The child panel stacks its children in a single non-wrapping column and stretches them
		// across its width, so the grid placed in it fills the panel.
		childPanelAp.setDirection("column");
		childPanelAp.setWrap(false);
		childPanelAp.setAlignItems("stretch");
		controlAps.add(childPanelAp);
		/**
		 * 增行
		 */
		AdvConBarItemAp tbNew = new AdvConBarItemAp();
		tbNew.setId(getTbNewId());
		tbNew.setKey(getTbNewKey());
		tbNew.setName(getTbNewName());
		// This button triggers the add-row operation whose key setKey derived.
		tbNew.setOperationKey(getAddEntryOpKey());
		// Both buttons hang under the toolbar rather than the container. Index 0 for add and 1 for
		// delete puts add first.
		tbNew.setParentId(toolbarAp.getId());
		tbNew.setIndex(0);
		controlAps.add(tbNew);
		/**
		 * 删行
		 */
		AdvConBarItemAp tbDel = new AdvConBarItemAp();
		tbDel.setId(getTbDelId());
		tbDel.setKey(getTbDelKey());
		tbDel.setName(getTbDelName());
		tbDel.setOperationKey(getDelEntryOpKey());
		tbDel.setParentId(toolbarAp.getId());
		tbDel.setIndex(1);
		controlAps.add(tbDel);

		return controlAps;
	}

	/**
	 * Expects the list returned by createAdvConAp. The grid's parent comes from that list, not
	 * from this panel's stored childPanelId.
	 */
	public EntryAp createEntryAp(List<ControlAp<?>> advConAps) {
		EntryAp entryAp = new EntryAp();
		entryAp.setId(getEntryId());
		entryAp.setKey(getEntryKey());
		entryAp.setName(getEntryName());
		// The grid shows a row sequence column and row selection checkboxes.
		entryAp.setShowSeq(true);
		entryAp.setShowSelChexkbox(true);
		/**
		 * 单据体位于高级容器->子容器下
		 */
		for (ControlAp<?> controlAp : advConAps) {
			if (controlAp instanceof AdvConChildPanelAp) {
				entryAp.setParentId(controlAp.getId());
			}
		}
		return entryAp;
	}

}
