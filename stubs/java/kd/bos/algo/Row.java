// Stand-in for the Cosmic platform's data set row.
package kd.bos.algo;

public interface Row {
	Object get(String field);
}
