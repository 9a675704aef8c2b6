package kd.isc.iscb.platform.core.dc.e.v;

/**
 * 表达式的求值
 */
public interface Evaluator {
	/** 以源数据、目标数据及参数（均可为空，变量名 src、tar、param）求值 */
	Object eval(Object src, Object tar, Object param);
}
