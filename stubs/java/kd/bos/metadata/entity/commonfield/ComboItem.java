// Stand-in for the Cosmic platform's metadata model: an item of a combo field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements java.io.Serializable {
	private final int seq;
	private final LocaleString caption;
	private final String value;

	public ComboItem(int seq, LocaleString caption, String value) {
		this.seq = seq;
		this.caption = caption;
		this.value = value;
	}
}
