/*
 * Hands triggered change records to EventDispatcher. If the records carry a business user who
 * differs from the current request user, the dispatch runs under a context built for that user.
 * The original context is restored in a finally block, so a failing dispatch does not leave the
 * thread on the other user's context.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.EventDispatcher;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.connector.DataPusher;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class SelfEventPusher implements DataPusher {

    @Override
    public void push(Connection cn, String isc_hub, String trigger_type, String trigger_id, Collection<Map<String, Object>> values) {
    	// The user comes only from the first record, and the whole batch is dispatched under it.
    	Pair<String, String> user = getBizUser(values);
    	RequestContext ctx = RequestContext.get();
    	// 业务用户与当前用户不同时, 切换到业务用户的上下文分发事件
    	if (user != null && !Objects.equals(ctx.getUserId(), user.getKey())) {
			// The new context keeps the current account and tenant and changes only the user id
			// and name.
			RequestContext biz = ContextUtil.createRequestContext(ctx.getAccountId(), ctx.getTenantId(), user.getKey(), user.getValue());
			try {
				RequestContextCreator.restoreForMQ(biz);
				EventDispatcher.dispatch(trigger_type, D.l(trigger_id), values);
			} finally {
				RequestContextCreator.restoreForMQ(ctx);
			}
    	} else {
    		EventDispatcher.dispatch(trigger_type, D.l(trigger_id), values);
    	}
   }

	private Pair<String, String> getBizUser(Collection<Map<String, Object>> values) {
		// For an empty batch there is no user, so dispatch runs under the current context. For a
		// non-empty batch a pair is always built, so only the user-id comparison decides whether
		// to switch.
		if (values.isEmpty()) return null;
		Map<String, Object> map = values.iterator().next();
		return new Pair<String, String>(D.s(map.get("#UESR_ID")), D.s(map.get("#USER_NAME")));
	}
}
