/*
 * A hook for converting a value into its form for a target country. The default INSTANCE, held in
 * a Const, ignores the query and the country and returns the original data unchanged.
 */
package kd.isc.iscb.platform.core.api.webapi.privacy;

import kd.isc.iscb.util.script.misc.Const;

public interface PrivacyService {

    public Const<PrivacyService> INSTANCE = new Const<PrivacyService>(
            new PrivacyService() {
                @Override
                public Object convertValue(PrivacyQueryDto privacyQueryDto, Object originalData, String tarCountry) {
                    return originalData;
                }
            });

    /**
     * 将数据转行为目标国家的数据
     *
     * */
    Object convertValue(PrivacyQueryDto privacyQueryDto , Object originalData, String tarCountry);

}
