// Stand-in for the Cosmic platform's multi-language text: kept as plain text.
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {
	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public LocaleString(String lang, String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	public String getLocaleValue_zh_CN() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
