/*
 * One multipart form entry. Its value may mark a platform attachment path with the @IERP_FILE:
 * prefix. The entry renders that value either for integration script code or for curl.
 */
package kd.isc.iscb.platform.core.api.quick;

import com.alibaba.fastjson.JSON;

/**
 * multipart 表单的一项：值以 @IERP_FILE: 开头时为苍穹附件的路径
 */
public class FormItem {
    private static final String IERP_FILE_TAG = "@IERP_FILE:";

    private final String key;
    private final String value;

    public FormItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean isFile() {
        return value != null && value.startsWith(IERP_FILE_TAG);
    }

    public String getFilePath() {
        // Callers should check isFile first, because the prefix length is cut off whatever the
        // value holds.
        return value.substring(IERP_FILE_TAG.length());
    }

    /**
     * 集成脚本中的值：JSON 字符串（附件保留 @IERP_FILE: 标记）
     */
    public String genValueForIscScript() {
        return JSON.toJSONString(value);
    }

    /**
     * curl 的 --form 值：附件为 @路径
     */
    public String genValueForCurl() {
        // For example, "@IERP_FILE:/a/b.txt" becomes "@/a/b.txt"; any other value passes through
        // unchanged.
        return isFile() ? "@" + getFilePath() : value;
    }
}
