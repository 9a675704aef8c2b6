/*
 * Mutable holder a risk handler fills with a rank, a suggestion and a result text; CheckHealthJob
 * reads all three into its summary.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 检查项的风险信息：等级、建议及结果说明
 */
public class RiskInfo {
	private RiskRank riskRank;
	private String suggestion;
	private String resultDesc;

	public RiskRank getRiskRank() {
		return riskRank;
	}

	public void setRiskRank(RiskRank riskRank) {
		this.riskRank = riskRank;
	}

	public String getSuggestion() {
		return suggestion;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}
}
