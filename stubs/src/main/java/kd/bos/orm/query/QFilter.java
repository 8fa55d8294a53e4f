/*
 * Stand-in for the host platform's query filter, which no registry serves. It keeps the
 * conditions that the service adds and tests a CSV row against them for QueryServiceHelper.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;

public class QFilter {

	private final List<Object[]> conditions = new ArrayList<Object[]>();

	public QFilter(String property, String cp, Object value) {
		and(property, cp, value);
	}

	public QFilter and(String property, String cp, Object value) {
		conditions.add(new Object[] { property, cp, value });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/**
	 * Stand-in plumbing for QueryServiceHelper: true when the row, read by field path, meets every
	 * condition. An unknown field or operator throws.
	 */
	public boolean test(Row row) {
		for (Object[] condition : conditions) {
			if (!meets(row, (String) condition[0], (String) condition[1], condition[2])) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static boolean meets(Row row, String property, String cp, Object value) {
		if ("in".equals(cp)) {
			for (Object item : (Collection<Object>) value) {
				if (meets(row, property, "=", item)) {
					return true;
				}
			}
			return false;
		}
		// The cell is read as the type of the value it is compared with.
		Object cell = value instanceof Long ? row.getLong(property)
				: value instanceof Date ? row.getDate(property) : row.getString(property);
		if (cell == null) {
			return false;
		}
		int diff = ((Comparable<Object>) cell)
				.compareTo(value instanceof Long || value instanceof Date ? value : String.valueOf(value));
		if ("=".equals(cp)) {
			return diff == 0;
		} else if (">=".equals(cp)) {
			return diff >= 0;
		} else if ("<=".equals(cp)) {
			return diff <= 0;
		}
		throw new IllegalArgumentException("Unsupported operator: " + cp);
	}
}
