/*
 * Cancels service flow process instances. terminate first switches the stored state to Terminated
 * with a conditional UPDATE that matches only instances in Created, Waiting, Failed, Interrupted
 * or Ignored. Only when a row changed does it load the runtime, terminate it and save it.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public abstract class AbstractProcessJobFactory implements JobFactory {
    @Override
    public final void cancel(long procInstId) {
        terminate(procInstId);
    }

    public static boolean terminate(long procInstId) {
        if (setTerminated(procInstId)) {
            innerTerminate(procInstId);
            // true means the database state was changed, even if terminating the runtime
            // afterwards failed.
            return true;
        }
        return false;
    }

    private static void innerTerminate(long procInstId) {
        try {
            FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
            // An already closed runtime is left as it is, while its stored state is already
            // Terminated.
            if (!runtime.isClosed()) {
                runtime.terminate();

                ProcessRuntime.saveState(procInstId, runtime);
            }
        } catch (Throwable e) {
            // A failure is recorded against the instance with a null runtime.
            ProcessRuntime.saveState(procInstId, null, e);
        }
    }

    private static boolean setTerminated(long procInstId) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            String sql = "UPDATE t_isc_sf_proc_inst SET fstate='Terminated', fmodified_time=?  WHERE fid=? "
                    + "AND fstate IN('Created','Waiting','Failed','Interrupted','Ignored')";

            Timestamp now = new Timestamp(System.currentTimeMillis());
            int affected = DbUtil.executeUpdate(cn, sql, D.asList(now, procInstId), D.asList(Types.TIMESTAMP, Types.BIGINT));

            // Zero rows means the instance is missing or in a state outside the listed ones, so
            // nothing more is done.
            return affected > 0;
        } finally {
            DbUtil.close(cn, true);
        }
    }

}
