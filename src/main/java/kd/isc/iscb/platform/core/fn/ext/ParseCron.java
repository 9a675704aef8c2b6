/*
 * Script function parseCron that computes upcoming fire times of a Quartz cron expression,
 * starting from the current time. When one time is requested, it returns a single Date. When more
 * are requested, it returns a List of consecutive Dates, each searched for after the previous one.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

import org.quartz.CronExpression;

public class ParseCron implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        String cron = D.s(args[0]);
        // Counts below 1 are raised to 1. For example, parseCron(expr, 0) returns a single Date,
        // not a list.
        int count = Math.max(D.i(args[1]),1);
        // A null expression returns null before the count limit is checked.
        if (cron == null) {
            return null;
        }
        if (count > 50) {
            throw new IscBizException(ResManager.loadKDString("最大计算50次计划。", "ParseCron_1", "isc-iscb-platform-core", new Object[0]));
        }
        Date startDate = new Date(System.currentTimeMillis());
        // A count of exactly 1 gives a Date, which is null when no future match exists. Any other
        // count gives a List.
        return count == 1 ? getNextDate(cron,startDate) : getNextDates(cron, startDate, count);
    }

    private Date getNextDate(String cron, Date date) {
        try{
            CronExpression cronExpression = new CronExpression(cron);
            return cronExpression.getNextValidTimeAfter(date);
        }catch (ParseException e){
            // Invalid cron syntax surfaces as the exception that D.e builds from the
            // ParseException.
            throw D.e(e);
        }
    }

    private List<Date> getNextDates(String cron, Date startDate, int count) {
        List<Date> result = new ArrayList<>(count);
        Date currentDate = startDate;
        for(int i = 0; i<count;i++){
            currentDate = getNextDate(cron,currentDate);
            // The loop stops early when the expression has no later match, so the list can be
            // shorter than the requested count. For example, a cron expression whose year field is
            // already past yields an empty list.
            if (currentDate == null) {
                break;
            }
            result.add(currentDate);
        }
        return result;
    }


    @Override
    public String name() {
        return "parseCron";
    }
}
