/*
 * Starts or resumes a data stream for a data-flow trigger as a flow step, and stores the stream's
 * final state map in the variable named by stateVar. The execution property DATA_STREAM_ID marks a
 * retry. When it is set, the existing stream record is reloaded and, by its state, reused,
 * cancelled or executed again. When it is zero, the bound parameters are checked and evaluated, a
 * new stream is created, its id is recorded, and the stream runs. A failed or abnormal run becomes
 * an exception naming the stream number.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowHandler;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class DataFlowInvokeApplication implements Application {
    private final long dataFlowTriggerId;
    private final Map<String, Object> params;
    private final String stateVar;

    public DataFlowInvokeApplication(long dataFlowTriggerId, Map<String, Object> params, String stateVar) {
        this.dataFlowTriggerId = dataFlowTriggerId;
        this.params = params;
        this.stateVar = stateVar;
    }

    public long getDataFlowTriggerId() {
        return dataFlowTriggerId;
    }

    @Override
    public void invoke(Execution e) {
        // 检查是否需要重新执行数据流
        long streamId = D.l(e.getProperty("DATA_STREAM_ID"));
        // Zero means this execution has not yet created a stream.
        if (streamId != 0L) {
            DynamicObject info = BusinessDataServiceHelper.loadSingle(streamId, "iscx_data_stream");
            // 如果数据流状态是成功，则重试不再执行
            String state = info.getString("state");
            // An already successful stream is not run again on retry; only its state is copied to
            // the variable.
            if ("S".equals(state)) {
                e.set(stateVar, DataFlowHandler.getDataFlowState(info));
                return;
            } else if ("X".equals(state)) {
                String message = ResManager.loadKDString("数据流（%s）已撤销。", "DataFlowInvokeApplication_0", "isc-iscb-platform-core", new Object[0]);
                throw new TaskCancelException(String.format(message, info.get("number")));
            } else {
                // Any other state reruns the same stream record instead of creating a new one.
                executeDataStream(e, info);
            }
        } else {
            // Validation comes before creation, so a missing binding throws without leaving a new
            // stream behind.
            validateParams(e);
            // This local shadows the params field and holds evaluated values rather than the
            // configured expressions.
            Map<String, Object> params = ApiFunctionApplication.getInputMap(e, this.params);

            DynamicObject info = DataFlowHandler.createDataStream(dataFlowTriggerId, params);
            backupDataStreamId(e, info);
            // Storing the id on the execution is what makes a later retry take the resume branch
            // and lets the terminator find the stream.
            e.setProperty("DATA_STREAM_ID", info.get("id"));

            executeDataStream(e, info);
        }
    }

    private void backupDataStreamId(Execution e, DynamicObject info) {
        // 记录每次执行的流水表单号
        ProcessElement node = e.getDefine();
        // The key joins the node id and the flow id, so each node keeps its own list in the
        // runtime. Each creation appends an "id|number" entry.
        String key = "DATA_STREAM_ID_LIST/" + node.getId() + "/" + node.getFlow().getId();
        List<Object> list = (List<Object>) e.getRuntime().getProperty(key);
        if (list == null) {
            list = new ArrayList<>();
            e.getRuntime().setProperty(key, list);
        }
        list.add(info.get("id") + "|" + info.get("number"));
    }

    private void executeDataStream(Execution e, DynamicObject info) {
        Map<String, Object> state = DataFlowHandler.executeDataStream(info);
        // A captured error is checked first so it becomes the exception's cause.
        Throwable lastError = (Throwable) state.get("last_error");
        if (lastError != null) {
            String message = ResManager.loadKDString("数据流执行失败，请到“数据流 - 监控统计 - 数据流实例”使用“%s”作为编码查询了解详情。", "DataFlowInvokeApplication_1", "isc-iscb-platform-core", new Object[0]);
            throw new IscBizException(String.format(message, state.get("number")), lastError);
        }
        // F is reported as a failure and U as an abnormal run; any other state is accepted and
        // stored.
        if ("F".equals(state.get("state"))) {
            String message = ResManager.loadKDString("数据流执行失败，请到“数据流 - 监控统计 - 数据流实例”使用“%s”作为编码查询了解详情。", "DataFlowInvokeApplication_1", "isc-iscb-platform-core", new Object[0]);
            throw new IscBizException(String.format(message, state.get("number")));
        }
        if ("U".equals(state.get("state"))) {
            String message = ResManager.loadKDString("数据流执行异常，请到“数据流 - 监控统计 - 数据流实例”使用“%s”作为编码查询了解详情。", "DataFlowInvokeApplication_3", "isc-iscb-platform-core", new Object[0]);
            throw new IscBizException(String.format(message, state.get("number")));
        }
        e.set(stateVar, state);
    }

    private void validateParams(Execution e) {
        for (IscApiParam.Field f : DataFlowHandler.getDataFlowParam(dataFlowTriggerId)) {
            // Only declared parameters that have no binding are rejected; extra bindings are
            // ignored.
            if (!params.containsKey(f.getName())) {
                String message = ResManager.loadKDString("节点（%1$s）调用的数据流参数（%2$s）未绑定赋值，应该是数据流修改后没有相应调整服务流程所致。", "DataFlowInvokeApplication_4", "isc-iscb-platform-core", new Object[0]);
                throw new IllegalArgumentException(String.format(message, e.getDefine().getTitle(), f.getName()));
            }
        }
    }

    @Override
    public void compile(VariableScope scope) {
    }


}
