/*
 * Stand-in for the host platform's query engine, which no registry serves. It reads the entity's
 * rows from <entityName>.csv in the folder that system property stubs.data names (default
 * stubs/data), one line per entry line, keeps the rows that meet every filter and gives each the
 * selected fields under their aliases. An unknown entity or field throws.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(System.getProperty("stubs.data", "stubs/data"), entityName + ".csv"),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalArgumentException("Unknown entity: " + entityName, e);
		}
		List<String> header = Arrays.asList(lines.get(0).trim().split("\\s*,\\s*"));
		// alias -> field path; "billentry.qty qty" is read back as qty, a bare path as itself.
		Map<String, String> selected = new LinkedHashMap<String, String>();
		for (String field : selectFields.split(",")) {
			String[] parts = field.trim().split("\\s+");
			if (!header.contains(parts[0])) {
				throw new IllegalArgumentException("Unknown field of " + entityName + ": " + parts[0]);
			}
			selected.put(parts[parts.length - 1], parts[0]);
		}
		List<Row> rows = new ArrayList<Row>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] values = line.split(",", -1);
			Map<String, String> cells = new HashMap<String, String>();
			for (int i = 0; i < header.size(); i++) {
				cells.put(header.get(i), i < values.length ? values[i].trim() : "");
			}
			Row entry = new Row(cells);
			boolean kept = true;
			for (int i = 0; kept && i < filters.length; i++) {
				kept = filters[i].test(entry);
			}
			if (kept) {
				Map<String, String> picked = new HashMap<String, String>();
				for (Map.Entry<String, String> field : selected.entrySet()) {
					picked.put(field.getKey(), cells.get(field.getValue()));
				}
				rows.add(new Row(picked));
			}
		}
		return new DataSet(rows);
	}
}
