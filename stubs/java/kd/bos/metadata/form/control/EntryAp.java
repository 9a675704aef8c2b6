// Stand-in for the Cosmic platform's metadata model: an entry grid control and the controls of its columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
	private boolean showSeq;
	private boolean showSelChexkbox;
	private String entryId;
	private final List<ControlAp<?>> items = new ArrayList<ControlAp<?>>();

	public void setShowSeq(boolean showSeq) {
		this.showSeq = showSeq;
	}

	public void setShowSelChexkbox(boolean showSelChexkbox) {
		this.showSelChexkbox = showSelChexkbox;
	}

	public LocaleString getName() {
		return name;
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public List<ControlAp<?>> getItems() {
		return items;
	}
}
