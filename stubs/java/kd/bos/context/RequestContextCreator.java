// Stand-in for the Cosmic platform's context creator: binds a received context to the current thread.
package kd.bos.context;

public class RequestContextCreator {
	public static RequestContext restoreForMQ(RequestContext ctx) {
		RequestContext.set(ctx);
		return ctx;
	}
}
