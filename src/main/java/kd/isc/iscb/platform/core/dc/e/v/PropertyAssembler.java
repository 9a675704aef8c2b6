package kd.isc.iscb.platform.core.dc.e.v;

/**
 * 目标属性的赋值
 */
public interface PropertyAssembler {
	/** 目标属性名 */
	String getProperty();
}
