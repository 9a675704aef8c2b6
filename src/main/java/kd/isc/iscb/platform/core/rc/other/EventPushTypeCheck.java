/*
 * Reports, as a risk-check item, which event push mode the cached application parameter
 * event_push_type selects. It yields no per-item results and only builds an informational
 * RiskInfo.
 */
package kd.isc.iscb.platform.core.rc.other;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.util.dt.D;

public class EventPushTypeCheck implements RiskHandler {
    /**
     * Always returns a new empty list, so this handler adds no individual CheckResult rows.
     */
    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return new ArrayList<>();
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();

        // totalCount and riskCount are ignored, so the result depends only on this cached
        // parameter.
        Object parameter = AppParameterServiceHelper.getParameterFromCache("event_push_type");

        String eventPushType = D.s(parameter);
        riskInfo.setRiskRank(RiskRank.NoSuggestion);
        // Shares the EnableControlCheck_2 resource key, so the suggestion matches the other
        // parameter checks.
        riskInfo.setSuggestion(ResManager.loadKDString("集成云应用参数：https://help.example/article/133999815570079744", "EnableControlCheck_2", "isc-iscb-platform-core"));
        // Only the exact text "polling" is reported as polling. Any other value, including an
        // unset one, is reported as mq.
        if ("polling".equals(eventPushType)) {
            riskInfo.setResultDesc(ResManager.loadKDString("苍穹事件推送方式为【轮询】", "EventPushTypeCheck_0", "isc-iscb-platform-core"));
        } else  {
            riskInfo.setResultDesc(ResManager.loadKDString("苍穹事件推送方式为【mq】", "EventPushTypeCheck_1", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }

    @Override
    public String getDetailType() {
        return "showForm";
    }
}
