/*
 * Turns a notice-sender node's configuration into a NoticeSenderApplication. parse first validates
 * the required fields. It then merges the ERP and non-ERP recipient fields into one string of
 * fixed recipients and one semicolon-separated list of recipient variables. buildMessage turns
 * these into numeric recipient ids and expression getters. Title and content go through
 * Format.parse with an empty context and are handed to the application with the target system and
 * the flag for sending flow details.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.NoticeSenderApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.StringUtil;

 /**
 *   解析消息通知节点
 *   
 */
public class NoticeSenderParser implements NodeParser, Const{
    /**
     * Matches the digits between a '(' and the next ')', without the brackets; for "a(123);b(45)"
     * the matches are "123" and "45".
     */
    private static final Pattern ID_REGEX = Pattern.compile("(?<=\\()[0-9]*?(?=\\))");
    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        // Validation runs before any field is read, so target system, notice method, title and
        // content are known to be present below.
        validateData(item);
        // String.valueOf turns a missing optional value into the text "null", which isNotNullStr
        // treats as empty.
        String targetSystem = String.valueOf(item.get("target_system"));
        String noticeMethod = String.valueOf(item.get("notice_method"));
        String recipient = String.valueOf(item.get("recipient"));
        String recipient_noterp = String.valueOf(item.get("recipient_noterp"));
        String recipientvar_erp = String.valueOf(item.get("recipientvar_erp"));
        String recipientvar_noterp = String.valueOf(item.get("recipientvar_noterp"));
        String msgTitle = String.valueOf(item.get("msg_title"));
        String msgContent = String.valueOf(item.get("msg_content"));
        if(isNotNullStr(recipient_noterp)) {
        	// The two recipient strings are joined with no separator. This still works because ids
        	// are later taken only from the numbers inside parentheses.
        	recipient+=recipient_noterp;
        }
        String recipientvar ="";
        if(isNotNullStr(recipientvar_erp)) {
        	recipientvar=recipientvar_erp;
        	// A ';' is added after the ERP variable list so that the non-ERP list appended next
        	// stays a separate entry when split; "v1" and "v2" become "v1;v2".
        	if(!recipientvar.endsWith(";")) {
        		recipientvar+=';';
        	}
        }
        if(isNotNullStr(recipientvar_noterp)) {
        	recipientvar+=recipientvar_noterp;
        }
        Map<String, Object> ctx = new HashMap<>();
        FlowBuilder flowBuilder = node.getFlowBuilder();
        // Defaults to true when the key is absent; D.x converts the stored value to a boolean.
        boolean is_send_flow_detail = D.x(item.getOrDefault("send_flow_details", Boolean.TRUE));
        MessageType.Message message = buildMessage(noticeMethod, recipient,recipientvar, flowBuilder);
        node.biz(new NoticeSenderApplication(MessageType.valueOf(targetSystem),
                						     Format.parse(msgTitle, ctx),    //主题
                						     Format.parse(msgContent, ctx), //内容
                						     message,    //通知方式及接收人
                						     is_send_flow_detail));
    }
    private boolean isNotNullStr(String s) {
		// Blank strings and the literal "null" that String.valueOf(null) produces both count as
		// empty.
		return s.trim().length()>0&&!"null".equals(s);
	}
	private MessageType.Message buildMessage(String noticeMethod, String recipient,String recipientvar, FlowBuilder flowBuilder) {
        MessageType.Message message = new MessageType.Message();
        message.setNoticeMethod(noticeMethod);
        Matcher idMatcher = ID_REGEX.matcher(recipient);
        List<Long> ids = new ArrayList<>();
        while(idMatcher.find()) {
            // Each match is digits only and is parsed as a long recipient id.
            ids.add(Long.parseLong(idMatcher.group()));
        }
        message.setRecipients(ids);
        // String.split drops trailing empty entries, so a list ending in ';' such as "v1;" yields
        // only the entry "v1".
        String[] vars = recipientvar.split(";");
        List<ExprGetter> getters = new ArrayList<>(vars.length);
        for(String var : vars) {
            getters.add(ServiceFlowParser.parseExprGetter(flowBuilder, var));
        }
        message.setRecipientsVar(getters);
        return message;
    }
    private void validateData(Map<String, Object> item) {
        // Every missing field is collected into one message instead of failing on the first, so
        // all problems are reported at once.
        StringBuilder sb = new StringBuilder();
        if (item.get("target_system") == null) sb.append(ResManager.loadKDString("消息接收系统不能为空；", "NoticeSenderParser_0", "isc-iscb-platform-core", new Object[0]));
        if (item.get("notice_method") == null) sb.append(ResManager.loadKDString("通知方式不能为空；", "NoticeSenderParser_1", "isc-iscb-platform-core", new Object[0]));
        if (StringUtil.isEmpty(D.s(item.get("msg_title")))) sb.append(ResManager.loadKDString("通知标题不能为空；", "NoticeSenderParser_2", "isc-iscb-platform-core", new Object[0]));
        if (StringUtil.isEmpty(D.s(item.get("msg_content")))) sb.append(ResManager.loadKDString("通知内容不能为空；", "NoticeSenderParser_3", "isc-iscb-platform-core", new Object[0]));
        if (sb.length() > 0) {
            StringBuilder message = new StringBuilder();
            // The node title from item "title" is put in front, so the message names the node and
            // then lists each missing field.
            message.append(String.format(ResManager.loadKDString("节点[%1$s] 中的", "NoticeSenderParser_4", "isc-iscb-platform-core", new Object[0]), item.get("title"))).append(sb);
            throw new KDBizException(message.toString());
        }
    }
}
