// Stand-in for the Cosmic platform's metadata model: AdvConBarItemAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConBarItemAp extends ControlAp<AdvConBarItemAp> {
	private String operationKey;

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}
}
