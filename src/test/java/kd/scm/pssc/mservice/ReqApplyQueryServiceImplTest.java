/*
 * Runs the three queries through the service interface against a small CSV of requisition entry
 * lines. Before each test, the CSV is written to a temporary folder, and two system properties are
 * set: stubs.data points the query helper at that folder, and stubs.now fixes the server day.
 * After each test, both properties are cleared. The data helpers assert success and unwrap the
 * result list; assertRefused checks the failure shape.
 */
package kd.scm.pssc.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.scm.pssc.mservice.api.IReqApplyQueryService;

/**
 * Runs the three jobs as the host calls them, on a CSV written here, with the server day fixed at
 * 2026-03-15.
 */
public class ReqApplyQueryServiceImplTest {

	/**
	 * One line per entry line, so a bill id repeats once per material. Bill 4 has status A, which
	 * the tests treat as not audited. Bill 5 belongs to org 2, and bill 6 falls in 2025-08.
	 */
	private static final String CSV = "id,billno,org,billstatus,biztime,bizuser,bizuser.number,bizuser.name,dept,"
			+ "dept.number,dept.name,billentry.materialmasterid,billentry.qty,billentry.matoutqty\n"
			+ "1,R1,1,C,2026-03-02,11,U11,Wang,21,D21,Shop,9001,5,2\n"
			+ "1,R1,1,C,2026-03-02,11,U11,Wang,21,D21,Shop,9002,3,1\n"
			+ "2,R2,1,C,2026-02-10,11,U11,Wang,21,D21,Shop,9001,4,4\n"
			+ "3,R3,1,C,2026-01-20,11,U11,Wang,21,D21,Shop,9001,1,0\n"
			+ "3,R3,1,C,2026-01-20,11,U11,Wang,21,D21,Shop,9003,2,2\n"
			+ "4,R4,1,A,2026-03-05,12,U12,Li,22,D22,Care,9001,100,100\n"
			+ "4,R4,1,A,2026-03-05,12,U12,Li,22,D22,Care,9003,1,1\n"
			+ "5,R5,2,C,2026-03-06,11,U11,Wang,21,D21,Shop,9001,50,50\n"
			+ "6,R6,1,C,2025-08-01,12,U12,Li,22,D22,Care,9001,70,70\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final IReqApplyQueryService service = new ReqApplyQueryServiceImpl();

	@Before
	public void writeData() throws Exception {
		File dir = folder.getRoot();
		Files.write(new File(dir, "pm_requirapplybill.csv").toPath(), CSV.getBytes(StandardCharsets.UTF_8));
		// System properties are JVM-wide, which is why clearSettings removes them so no other test
		// inherits them.
		System.setProperty("stubs.data", dir.getPath());
		System.setProperty("stubs.now", "2026-03-15");
	}

	@After
	public void clearSettings() {
		System.clearProperty("stubs.data");
		System.clearProperty("stubs.now");
	}

	@Test
	public void reportSumsAuditedBillsOfOrgAndMaterialsNewestMonthFirst() {
		// A null base month yields six months, 2026-03 back to 2025-10. March for 9001 is only
		// bill 1 (5, 2): bill 4 is not audited and bill 5 is another org.
		List<Map<String, Object>> months = data(service.queryReportAndOutQtyByMonth(1L, Arrays.asList(9001L), null));
		assertEquals(6, months.size());
		assertMonth(months.get(0), "2026-03", 5, 2);
		assertMonth(months.get(1), "2026-02", 4, 4);
		assertMonth(months.get(2), "2026-01", 1, 0);
		assertMonth(months.get(3), "2025-12", 0, 0);
		assertMonth(months.get(5), "2025-10", 0, 0);
	}

	@Test
	public void reportWindowStartsAtBaseMonth() throws Exception {
		List<Map<String, Object>> months = data(
				service.queryReportAndOutQtyByMonth(1L, Arrays.asList(9001L), month("2025-08")));
		// Base 2025-08 through the current month 2026-03 gives eight months, so index 7 is 2025-08
		// with bill 6's 70/70.
		assertEquals(8, months.size());
		assertMonth(months.get(7), "2025-08", 70, 70);
		// A base month after the current month still succeeds, with an empty list.
		assertEquals(0, data(service.queryReportAndOutQtyByMonth(1L, Arrays.asList(9001L), month("2026-04"))).size());
	}

	@Test
	public void repeatGroupsThisMonthsBillsInAnyStateByMaterial() {
		// Material 9001 this month has bill 1 (qty 5) and bill 4; bill 4 is kept even though its
		// status is A, while org 2's bill 5 is left out.
		List<Map<String, Object>> groups = data(service.queryRepeatReportInMonth(1L, Arrays.asList(9001L, 9002L)));
		assertEquals(2, groups.size());
		assertEquals(9001L, groups.get(0).get("materialId"));
		assertEquals(9002L, groups.get(1).get("materialId"));
		List<Map<String, Object>> bills = data(groups.get(0), "bills");
		assertEquals(2, bills.size());
		Map<String, Object> bill = bills.get(0);
		assertEquals(1L, bill.get("billId"));
		assertEquals("R1", bill.get("billNo"));
		assertEquals(11L, bill.get("bizuserId"));
		assertEquals("U11", bill.get("bizuserNumber"));
		assertEquals("Wang", bill.get("bizuserName"));
		assertEquals(21L, bill.get("deptId"));
		assertEquals("D21", bill.get("deptNumber"));
		assertEquals("Shop", bill.get("deptName"));
		assertEquals(new BigDecimal("5"), bill.get("qty"));
		assertEquals(4L, bills.get(1).get("billId"));
	}

	@Test
	public void regularKeepsMaterialsOfEveryMonth() {
		// Of user 11's audited bills in 2026-01 to 2026-03, only 9001 appears in all three months;
		// 9002 appears only in March and 9003 only in January.
		assertEquals(Collections.singletonList(9001L), data(service.queryHistoryMaterialByMonth(1L, 11L, null)));
	}

	@Test
	public void regularNeedsAuditedBillsInEveryMonth() throws Exception {
		// 2025-12 has no bill of user 11.
		assertEquals(0, data(service.queryHistoryMaterialByMonth(1L, 11L, month("2025-12"))).size());
		// User 12's only bill this month is not audited.
		assertEquals(0, data(service.queryHistoryMaterialByMonth(1L, 12L, month("2026-03"))).size());
	}

	@Test
	public void missingInputIsRefused() {
		assertRefused(service.queryReportAndOutQtyByMonth(null, Arrays.asList(9001L), null));
		assertRefused(service.queryRepeatReportInMonth(1L, Collections.<Long> emptyList()));
		assertRefused(service.queryHistoryMaterialByMonth(1L, null, null));
	}

	@Test
	public void queryErrorAnswersFailure() {
		// A missing folder makes the query helper throw, and the service must turn that into a
		// failure map rather than let it propagate.
		System.setProperty("stubs.data", new File(folder.getRoot(), "missing").getPath());
		assertRefused(service.queryRepeatReportInMonth(1L, Arrays.asList(9001L)));
	}

	private static void assertMonth(Map<String, Object> item, String month, int qty, int outQty) {
		assertEquals(month, item.get("month"));
		// compareTo ignores scale, so 5 and 5.00 match, where BigDecimal.equals would not.
		assertEquals(0, new BigDecimal(qty).compareTo((BigDecimal) item.get("qty")));
		assertEquals(0, new BigDecimal(outQty).compareTo((BigDecimal) item.get("outQty")));
	}

	private static void assertRefused(Map<String, Object> result) {
		assertFalse((Boolean) result.get("success"));
		assertFalse(((String) result.get("message")).isEmpty());
		// A refusal still carries an empty data list, not null, which the cast and isEmpty rely
		// on.
		assertTrue(((List<?>) result.get("data")).isEmpty());
	}

	private static <T> List<T> data(Map<String, Object> result) {
		assertEquals(Boolean.TRUE, result.get("success"));
		return data(result, "data");
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> data(Map<String, Object> map, String key) {
		return (List<T>) map.get(key);
	}

	private static Date month(String month) throws Exception {
		return new SimpleDateFormat("yyyy-MM").parse(month);
	}
}
