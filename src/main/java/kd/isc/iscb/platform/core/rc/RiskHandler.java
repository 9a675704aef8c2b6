package kd.isc.iscb.platform.core.rc;

import java.util.List;

/**
 * 健康检查的一个检查项
 */
public interface RiskHandler {
	/** 检查出的有风险的对象 */
	List<CheckResult> check(RiskItem riskItem);

	/** 查看详情的方式 */
	String getDetailType();

	/** 按检查的总数及有风险的数量给出风险信息 */
	RiskInfo calcRiskInfo(int totalCount, int riskCount);
}
