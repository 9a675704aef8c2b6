// Stand-in for the Cosmic platform's multi-language text contract.
package kd.bos.dataentity.entity;

public interface ILocaleString {
	String getLocaleValue_zh_CN();

	String getLocaleValue_zh_TW();

	String getLocaleValue_en();

	String get(String lang);
}
