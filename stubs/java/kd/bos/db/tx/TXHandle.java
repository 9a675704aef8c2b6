// Stand-in for the Cosmic platform's transaction handle: the stand-in's connections commit on their own.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
	@Override
	public void close() {
	}
}
