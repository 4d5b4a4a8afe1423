/*
 * Stand-in for the platform's data set: the rows of one query, read at once.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

	@Override
	void close();
}
