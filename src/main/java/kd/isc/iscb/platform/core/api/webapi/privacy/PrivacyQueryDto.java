/*
 * An immutable holder for a config id, field name and privacy number, set once in the constructor
 * and passed to PrivacyService.convertValue.
 */
package kd.isc.iscb.platform.core.api.webapi.privacy;

public class PrivacyQueryDto {

    private long cfgId;
    private String fieldName;
    private String privacyNum;

    public PrivacyQueryDto(long cfgId, String fieldName, String privacyNum) {
        this.cfgId = cfgId;
        this.fieldName = fieldName;
        this.privacyNum = privacyNum;
    }

    public long getCfgId() {
        return cfgId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getPrivacyNum() {
        return privacyNum;
    }
}
