// Replacement for ISC's utility module: a reader of objects, one at a time, null at the end.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> extends AutoCloseable {
	T read();

	int getTotalCount();

	@Override
	void close();
}
