// Stand-in for the Cosmic platform's metadata model: FieldAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
	private String fieldId;
	private boolean invisible;
	private String visible;
	private String lock;

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}
}
