/*
 * Builds form layout metadata for a collapsible fieldset panel and for its field controls, using
 * the settings inherited from Panel. createFieldsetPanelAp applies fixed styling: white
 * background, a 10px top margin, and no grow or shrink. It then hands name, index and visibility
 * to updateFieldsetPanelAp, which can also refresh an existing panel. createFieldAps turns each
 * configured field into one FieldAp tied to this panel's id.
 */
package kd.isc.iscb.platform.core.meta.build.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XFieldCfg;

public class BaseInfoPanel extends Panel {

	private boolean isPreset;

	public boolean isPreset() {
		return isPreset;
	}

	public void setPreset(boolean isPreset) {
		this.isPreset = isPreset;
	}

	public FieldsetPanelAp createFieldsetPanelAp() {
		FieldsetPanelAp panel = new FieldsetPanelAp();
		panel.setId(getId());
		panel.setKey(getKey());
		panel.setParentId(getParentId());
		panel.setCollapsible(true);
		panel.setBackColor("#ffffff");

		Margin margin = new Margin();
		margin.setTop("10px");
		Style style = new Style();
		style.setMargin(margin);

		panel.setStyle(style);

		panel.setGrow(0);
		panel.setShrink(0);

		// Because the shared updater sets these values, a new panel and one refreshed later
		// through updateFieldsetPanelAp end up with the same name, index and visibility.
		updateFieldsetPanelAp(panel);

		return panel;
	}

	public void updateFieldsetPanelAp(FieldsetPanelAp panelAp) {
		panelAp.setName(getName());
		panelAp.setIndex(getIndex());
		// The hidden flag maps to the invisible property.
		panelAp.setInvisible(isHidden());
	}

	public List<FieldAp> createFieldAps() {
		List<XFieldCfg> xFieldCfgList = getXFields();
		// With no configured fields, the method returns an immutable empty list, so callers must
		// not add to it.
		if (xFieldCfgList.isEmpty()) {
			return Collections.emptyList();
		}
		List<FieldAp> fieldAps = new ArrayList<>(xFieldCfgList.size());
		for (XFieldCfg fieldApCfg : xFieldCfgList) {
			// Each field gets this panel's id, so its control nests under the panel. The result
			// keeps configuration order, with one FieldAp per config.
			FieldAp fieldAp = fieldApCfg.createFieldAps(getId());
			fieldAps.add(fieldAp);
		}
		return fieldAps;
	}

}
