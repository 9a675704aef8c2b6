package kd.isc.iscb.platform.core.rc;

/**
 * 风险等级
 */
public enum RiskRank {
	/** 无建议：只说明当前设置 */
	NoSuggestion
}
