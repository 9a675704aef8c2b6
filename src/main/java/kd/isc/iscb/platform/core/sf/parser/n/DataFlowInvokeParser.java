/*
 * Turns a data-flow-invoke node's configuration map into runtime behaviour. parse reads the
 * parameter list, the output variable for the status code and the target data flow's combo value.
 * It resolves the target through the flow's resources and attaches a DataFlowInvokeApplication,
 * plus a DataFlowInvokeTerminator listener for ON_TERMINATED. Combo values are stored as
 * "alias/description", and the static helpers join them or split them at the first '/'.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.IscxDataFlowTriggerResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataFlowInvokeApplication;
import kd.isc.iscb.platform.core.sf.runtime.n.DataFlowInvokeTerminator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据流调用节点的解析器
 * **/
public class DataFlowInvokeParser implements NodeParser, Const {

    /**
     * 解析数据流调用节点，设置被调用的数据流及其参数
     * */
    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        Map<String,Object> params = getParamsMap(node,item);
        //目标流程的响应状态码输出变量
        String stateVar = getStateVarName(item);
        //被调用数据流的别名
        String dataFlowAlias = getDataFlowAlias(item);
        //通过{@link ServiceFlowParser#getResource(kd.isc.iscb.util.flow.core.FlowBuilder, java.lang.String, java.lang.String)} 方法
        // 获取数据流配置的别名，通过别名查找 被调用的数据流
        IscxDataFlowTriggerResource res = (IscxDataFlowTriggerResource)ServiceFlowParser.getResource(
                node.getFlowBuilder(), dataFlowAlias, node.getTitle());
        // Only the numeric id of the trigger is handed to the runtime application, not the
        // resource object itself.
        long dataFlowTriggerId = res.getId();
        
        node.biz(new DataFlowInvokeApplication(dataFlowTriggerId, params, stateVar));
        node.listener(Event.ON_TERMINATED, new DataFlowInvokeTerminator());
    }

    /**
     * 从xml item 中获取 用于保存 调用数据流返回的状态码 的参数名称
     * {@link DataFlowInvokeParser#parse(kd.isc.iscb.util.flow.core.NodeBuilder, java.util.Map)}
     * @param item xml 节点对应的 配置项
     * */
    public static String getStateVarName(Map<String,Object> item){
        // The stored value is a combo value such as "code/Status code", and only the part before
        // the first '/', here "code", is returned as the variable name.
        String stateVar = D.s(item.get("state_var"));

        return getAlias(stateVar);
    }

    /**
     * 从xml item 中获取 被调用数据流
     * {@link DataFlowInvokeParser#parse(kd.isc.iscb.util.flow.core.NodeBuilder, java.util.Map)}
     * @param item xml 节点对应的 配置项
     * */
    public static String getDataFlowAlias(Map<String,Object> item){
        String data_flow = D.s(item.get("data_flow"));

        return getAlias(data_flow);
    }

    /**
     * 生成下拉组合框的选中值，其中 varAlias 真正保存的有用的值
     * **/
    public static String concatComboValue(String varAlias, String varDesc) {
        // Example: concatComboValue("df_a", "Order sync") gives "df_a/Order sync"; getAlias and
        // getDesc split at the first '/', so the alias must not contain '/' but the description
        // may.
        return varAlias + '/' + varDesc;
    }

    /**
     * 获取下拉组合框中保存的有用的值
     * **/
    public static String getAlias(String comboValue) {
        if (comboValue == null) return null;

        // Precondition: a non-null value must contain '/', because with none indexOf gives -1 and
        // substring(0, -1) throws.
        int index = comboValue.indexOf('/');
        return comboValue.substring(0, index);
    }

    /**
     * 获取下拉组合框中保存的描述文本
     * **/
    public static String getDesc(String comboValue) {
        if (comboValue == null) return null;

        // With no '/' the index is -1, so the whole value is returned as the description; "a/b/c"
        // gives "b/c".
        int index = comboValue.indexOf('/');
        return comboValue.substring(index + 1);
    }

    /**
     * 从XML的一个配置项中获取 目标数据流的参数，参数可以通过变量或者固定值进行设置
     * **/
    private static Map<String, Object> getParamsMap(NodeBuilder node, Map<String, Object> item) {
        // The "params" entry must be present, and each element is a map holding param_name,
        // param_value and param_expr; the LinkedHashMap keeps the configured order.
        List<Map<String, Object>> list = (List<Map<String, Object>>) item.get("params");
        Map<String, Object> params = new LinkedHashMap<String, Object>(list.size());
        for (Map<String, Object> entry : list) {
            String fixed = D.s(entry.get("param_value"));
            String var = D.s(entry.get("param_expr"));
            String name = D.s(entry.get("param_name"));
            // When both are filled in, the fixed value wins over the expression. It is wrapped as
            // an ExprGetter with a null second argument, while an expression is parsed against the
            // flow builder.
            if (!StringUtil.isEmpty(fixed)) {
                params.put(name, new ExprGetter(fixed, null));
            } else if (!StringUtil.isEmpty(var)) {
                params.put(name, ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var));
            } else {
                // A parameter with neither value is still kept and mapped to null, so its name
                // stays in the map.
                params.put(name, null);
            }
        }
        return params;
    }
}
