// Stand-in for the Cosmic platform's property kinds: a multi-language text field (kept as plain text).
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
