// Stand-in for the Cosmic platform's metadata model: the base-data form control, holding the form's list layout.
package kd.bos.metadata.form;

public class BasedataFormAp extends ControlAp<BasedataFormAp> {
	private final FormMetadata listMeta;

	public BasedataFormAp(FormMetadata listMeta) {
		this.listMeta = listMeta;
	}

	public FormMetadata getListMeta() {
		return listMeta;
	}
}
