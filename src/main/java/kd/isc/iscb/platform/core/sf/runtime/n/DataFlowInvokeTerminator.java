/*
 * A flow listener that, when the execution has created a data stream, marks that stream as
 * cancelled (state X) in the database.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * 服务流程的流程中调用数据流时异常的话，需要将数据流也终止。
 */
public class DataFlowInvokeTerminator implements Listener {

    @Override
    public void execute(Execution e) {
        // 获取数据流ID，未初始化则不需要中断
        long id = D.l(e.getProperty("DATA_STREAM_ID"));
        // An id of zero or less means no stream was created, so there is nothing to stop.
        if (id > 0) {
            // 将未结束的数据流状态更新为X
            String sql = "UPDATE t_iscx_datax_stream SET fstate='X',fmodifytime=? WHERE fid=? AND fstate in('F','P','C','H','B')";
            List<Object> params = D.asList(new Timestamp(System.currentTimeMillis()), id);
            List<Integer> types = D.asList(Types.TIMESTAMP, Types.BIGINT);
            Connection cn = TX.getConnection("ISCB", false);
            try {
                DbUtil.executeUpdate(cn, sql, params, types);
            } finally {
                // The connection is closed in finally, even if the update throws.
                DbUtil.close(cn, true);
            }
        }
    }
}
