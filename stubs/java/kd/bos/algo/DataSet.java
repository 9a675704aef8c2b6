// Stand-in for the Cosmic platform's data set: rows read one by one.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {
	boolean hasNext();

	Row next();

	@Override
	void close();
}
