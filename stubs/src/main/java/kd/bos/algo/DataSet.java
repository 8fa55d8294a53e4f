/*
 * Stand-in for the host platform's data set, which no registry serves: the rows that
 * QueryServiceHelper kept, read once in order.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {

	private final List<Row> rows;

	public DataSet(List<Row> rows) {
		this.rows = rows;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	public void close() {
		rows.clear();
	}
}
