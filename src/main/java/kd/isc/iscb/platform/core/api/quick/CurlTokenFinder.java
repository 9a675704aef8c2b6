package kd.isc.iscb.platform.core.api.quick;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按 shell 的规则切分 curl 命令：空白分隔，单引号内原样，双引号内及引号外反斜杠转义，反斜杠加换行为续行；去掉引号
 */
public class CurlTokenFinder {
    private final String curl;

    public CurlTokenFinder(String curl) {
        this.curl = curl;
    }

    /**
     * Example: curl -H 'a b' "x\"y" gives [curl, -H, a b, x"y].
     */
    public List<String> find() {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = null;
        char quote = 0;
        for (int i = 0; i < curl.length(); i++) {
            char c = curl.charAt(i);
            // This branch comes before the backslash branch, so a backslash inside single quotes
            // is kept literally.
            if (quote == '\'') {
                if (c == '\'') {
                    quote = 0;
                } else {
                    token.append(c);
                }
            } else if (c == '\\' && i + 1 < curl.length()) {
                char next = curl.charAt(++i);
                // A backslash before LF or CRLF is a line continuation and adds nothing.
                if (next == '\r' && i + 1 < curl.length() && curl.charAt(i + 1) == '\n') {
                    i++;
                } else if (next != '\n') {
                    token = token == null ? new StringBuilder() : token;
                    // Inside double quotes only ", \, $ and ` lose the backslash. For example,
                    // "\n" keeps both characters.
                    token.append(quote == '"' && "\"\\$`".indexOf(next) < 0 ? "\\" + next : String.valueOf(next));
                }
            } else if (quote == '"') {
                if (c == '"') {
                    quote = 0;
                } else {
                    token.append(c);
                }
            } else if (Character.isWhitespace(c)) {
                if (token != null) {
                    tokens.add(token.toString());
                    token = null;
                }
            } else {
                token = token == null ? new StringBuilder() : token;
                // An opening quote starts a token even if nothing follows, so '' gives an empty
                // token.
                if (c == '\'' || c == '"') {
                    quote = c;
                } else {
                    token.append(c);
                }
            }
        }
        // An unclosed quote is an error rather than a truncated token.
        if (quote != 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("curl命令字符串的引号%s没有结束。",
                    "CurlTokenFinder_1", "isc-iscb-platform-core"), quote));
        }
        if (token != null) {
            tokens.add(token.toString());
        }
        return tokens;
    }
}
