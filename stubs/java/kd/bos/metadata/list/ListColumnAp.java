// Stand-in for the Cosmic platform's metadata model: ListColumnAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<ListColumnAp> {
	private String listFieldId;
	private String seqColumnType;
	private boolean hyperlink;

	public void setListFieldId(String listFieldId) {
		this.listFieldId = listFieldId;
	}

	public void setSeqColumnType(String seqColumnType) {
		this.seqColumnType = seqColumnType;
	}

	public void setHyperlink(boolean hyperlink) {
		this.hyperlink = hyperlink;
	}
}
