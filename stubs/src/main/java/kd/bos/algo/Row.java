/*
 * Stand-in for the host platform's data set row, which no registry serves: the cells of one CSV
 * line by field name or alias. An empty cell reads null; an unknown name throws.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Row {

	private final Map<String, String> cells;

	public Row(Map<String, String> cells) {
		this.cells = cells;
	}

	public String getString(String name) {
		if (!cells.containsKey(name)) {
			throw new IllegalArgumentException("Unknown field: " + name);
		}
		String cell = cells.get(name);
		return cell == null || cell.isEmpty() ? null : cell;
	}

	public Long getLong(String name) {
		String cell = getString(name);
		return cell == null ? null : Long.valueOf(cell);
	}

	public BigDecimal getBigDecimal(String name) {
		String cell = getString(name);
		return cell == null ? null : new BigDecimal(cell);
	}

	public Date getDate(String name) {
		String cell = getString(name);
		try {
			return cell == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(cell);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a yyyy-MM-dd date in " + name + ": " + cell, e);
		}
	}
}
