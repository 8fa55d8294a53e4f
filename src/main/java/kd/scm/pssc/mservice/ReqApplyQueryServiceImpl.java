/*
 * Answers three monthly questions about requisition bills of one organization: per-month requested
 * and outflow quantities for given materials, current-month bills grouped by material, and the
 * materials one user requested in every month of a window. Each public method checks its input,
 * builds a QFilter bounded by a month range derived from the server time, streams the DataSet rows
 * into a map, then shapes that map into a list for buildSuccess. Any query error is logged and
 * returned through buildFailure instead. The month helpers make the range bounds and the yyyy-MM
 * map keys agree.
 */
package kd.scm.pssc.mservice;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pssc.mservice.api.IReqApplyQueryService;

/**
 * 需求申请单查询服务实现：历史提报&用量查询、提报周期重复判断、常规物料判定
 */
public class ReqApplyQueryServiceImpl implements IReqApplyQueryService {

	private static final Log log = LogFactory.getLog(ReqApplyQueryServiceImpl.class);

	private static final String RES_MODULE = "scm-pssc-mservice";

	private static final String ENTITY_REQAPPLY = "pm_requirapplybill";
	private static final String ORG = "org";
	private static final String BIZTIME = "biztime";
	private static final String BILLSTATUS = "billstatus";
	private static final String BILLNO = "billno";
	private static final String BIZUSER = "bizuser";
	private static final String DEPT = "dept";
	/**
	 * Dotted billentry paths make each DataSet row one entry line, so a bill with several lines
	 * yields several rows.
	 */
	private static final String ENTRY_MATERIAL = "billentry.materialmasterid";
	private static final String ENTRY_QTY = "billentry.qty";
	private static final String ENTRY_MATOUTQTY = "billentry.matoutqty";

	// 需求申请单状态：C-已审核
	private static final String STATUS_AUDITED = "C";
	// 历史提报&用量查询：近6个月（含当月）
	private static final int REPORT_MONTHS = 6;
	// 常规物料提报判定：连续N个月（默认3）
	private static final int REGULAR_MONTHS = 3;

	/**
	 * formatMonth and listMonths both use this pattern, so the aggregated keys and the listed
	 * months always match.
	 */
	private static final String MONTH_PATTERN = "yyyy-MM";

	@Override
	public Map<String, Object> queryReportAndOutQtyByMonth(Long orgId, List<Long> materialIds, Date baseMonth) {
		if (orgId == null || materialIds == null || materialIds.isEmpty()) {
			return buildFailure(ResManager.loadKDString("历史提报&用量查询参数异常：需求组织或物料为空。",
					"ReqApplyQueryServiceImpl_0", RES_MODULE));
		}
		Date now = TimeServiceHelper.now();
		// With no baseMonth the window is six months including the current one: a run in month 6
		// starts on day 1 of month 1. A baseMonth after now leaves listMonths empty, so data is an
		// empty list.
		Date startDate = baseMonth == null ? firstDayOfMonth(plusMonths(now, -(REPORT_MONTHS - 1)))
				: firstDayOfMonth(baseMonth);
		// The end is the last millisecond of the current month, so bills dated later this month
		// still count.
		Date endDate = lastDayOfMonth(now);

		Map<String, BigDecimal[]> monthMap = new HashMap<String, BigDecimal[]>();
		QFilter reqFilter = new QFilter(ORG, "=", orgId);
		reqFilter.and(BILLSTATUS, "=", STATUS_AUDITED);
		// The set drops duplicate ids before they reach the in-clause.
		reqFilter.and(ENTRY_MATERIAL, "in", new HashSet<Long>(materialIds));
		reqFilter.and(BIZTIME, ">=", startDate);
		reqFilter.and(BIZTIME, "<=", endDate);

		try {
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_REQAPPLY,
					BIZTIME + " biztime, " + ENTRY_QTY + " qty, " + ENTRY_MATOUTQTY + " matoutqty",
					reqFilter.toArray(), null);
			try {
				for (Row row : dataSet) {
					String month = formatMonth(row.getDate(BIZTIME));
					// pair[0] accumulates qty and pair[1] accumulates matoutqty. A row with a null
					// biztime lands under the "" key, which listMonths never produces, so it is
					// left out of the result.
					BigDecimal[] pair = monthMap.computeIfAbsent(month, k -> newQtyPair());
					pair[0] = pair[0].add(nullToZero(row.getBigDecimal("qty")));
					pair[1] = pair[1].add(nullToZero(row.getBigDecimal("matoutqty")));
				}
			} finally {
				// Closing in finally releases the DataSet even when reading a row throws.
				dataSet.close();
			}
		} catch (Exception e) {
			log.error("queryReportAndOutQtyByMonth error", e);
			return buildFailure(e.getMessage());
		}

		List<String> months = listMonths(startDate, endDate);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(months.size());
		// Walks the months backwards, so the newest month comes first, and months without rows
		// still appear with zero quantities.
		for (int i = months.size() - 1; i >= 0; i--) {
			String month = months.get(i);
			BigDecimal[] pair = monthMap.get(month);
			Map<String, Object> item = new HashMap<String, Object>(3);
			item.put("month", month);
			item.put("qty", pair == null ? BigDecimal.ZERO : pair[0]);
			item.put("outQty", pair == null ? BigDecimal.ZERO : pair[1]);
			data.add(item);
		}
		return buildSuccess(data);
	}

	@Override
	public Map<String, Object> queryRepeatReportInMonth(Long orgId, List<Long> materialIds) {
		if (orgId == null || materialIds == null || materialIds.isEmpty()) {
			return buildFailure(ResManager.loadKDString("提报周期重复查询参数异常：需求组织或物料为空。",
					"ReqApplyQueryServiceImpl_1", RES_MODULE));
		}
		Date now = TimeServiceHelper.now();
		Date startDate = firstDayOfMonth(now);
		Date endDate = lastDayOfMonth(now);

		// key：orgId_materialId
		Map<String, Map<String, Object>> groupMap = new LinkedHashMap<String, Map<String, Object>>();

		// There is no billstatus condition here, so bills in any state count, unlike the other two
		// queries.
		QFilter filter = new QFilter(ORG, "=", orgId);
		filter.and(ENTRY_MATERIAL, "in", new HashSet<Long>(materialIds));
		filter.and(BIZTIME, ">=", startDate);
		filter.and(BIZTIME, "<=", endDate);
		// 重复判定直接以单据存在（不限状态）

		String selectFields = "id billid, billno billno, org orgid, bizuser bizuser, bizuser.number bizusernumber, "
				+ "bizuser.name bizusername, dept dept, dept.number deptnumber, dept.name deptname, "
				+ "biztime biztime, billentry.materialmasterid material, billentry.qty qty";
		try {
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_REQAPPLY,
					selectFields, filter.toArray(), null);
			try {
				for (Row row : dataSet) {
					Long material = row.getLong("material");
					// orgId is the same for every row, so groups effectively split by material;
					// LinkedHashMap keeps the order in which materials first appear.
					String groupKey = orgId + "_" + material;
					Map<String, Object> group = groupMap.get(groupKey);
					if (group == null) {
						group = new HashMap<String, Object>(4);
						group.put("orgId", orgId);
						group.put("materialId", material);
						group.put("bills", new ArrayList<Map<String, Object>>());
						groupMap.put(groupKey, group);
					}
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> bills = (List<Map<String, Object>>) group.get("bills");
					Map<String, Object> bill = new HashMap<String, Object>(10);
					bill.put("billId", row.getLong("billid"));
					bill.put("billNo", row.getString("billno"));
					// BIZUSER and DEPT match the aliases given in selectFields, so they read the
					// ids rather than the numbers.
					bill.put("bizuserId", row.getLong(BIZUSER));
					bill.put("bizuserNumber", row.getString("bizusernumber"));
					bill.put("bizuserName", row.getString("bizusername"));
					bill.put("deptId", row.getLong(DEPT));
					bill.put("deptNumber", row.getString("deptnumber"));
					bill.put("deptName", row.getString("deptname"));
					bill.put("qty", nullToZero(row.getBigDecimal("qty")));
					bill.put("biztime", row.getDate(BIZTIME));
					bills.add(bill);
				}
			} finally {
				dataSet.close();
			}
		} catch (Exception e) {
			log.error("queryRepeatReportInMonth error", e);
			return buildFailure(e.getMessage());
		}
		return buildSuccess(new ArrayList<Map<String, Object>>(groupMap.values()));
	}

	@Override
	public Map<String, Object> queryHistoryMaterialByMonth(Long orgId, Long userId, Date baseMonth) {
		if (orgId == null || userId == null) {
			return buildFailure(ResManager.loadKDString("常规物料查询参数异常：需求组织或申请人为空。",
					"ReqApplyQueryServiceImpl_2", RES_MODULE));
		}
		Date now = TimeServiceHelper.now();
		// With no baseMonth the window covers REGULAR_MONTHS months ending with the current one.
		Date startDate = baseMonth == null ? firstDayOfMonth(plusMonths(now, -(REGULAR_MONTHS - 1)))
				: firstDayOfMonth(baseMonth);
		Date endDate = lastDayOfMonth(now);

		Map<String, Set<Long>> monthMaterialMap = new HashMap<String, Set<Long>>();
		QFilter filter = new QFilter(ORG, "=", orgId);
		filter.and(BIZUSER, "=", userId);
		filter.and(BILLSTATUS, "=", STATUS_AUDITED);
		filter.and(BIZTIME, ">=", startDate);
		filter.and(BIZTIME, "<=", endDate);

		try {
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_REQAPPLY,
					BIZTIME + " biztime, " + ENTRY_MATERIAL + " material", filter.toArray(), null);
			try {
				for (Row row : dataSet) {
					Long material = row.getLong("material");
					// Rows without a material id are skipped, so they never affect the
					// intersection.
					if (material == null || material == 0) {
						continue;
					}
					String month = formatMonth(row.getDate(BIZTIME));
					monthMaterialMap.computeIfAbsent(month, k -> new HashSet<Long>()).add(material);
				}
			} finally {
				dataSet.close();
			}
		} catch (Exception e) {
			log.error("queryHistoryMaterialByMonth error", e);
			return buildFailure(e.getMessage());
		}

		List<String> months = listMonths(startDate, endDate);
		// Null means no month has been processed yet. The loop intersects the material sets month
		// by month: {1,2}, {2,3}, {2} leaves {2}, and any month with no materials empties the
		// result at once.
		Set<Long> highFreqMaterials = null;
		for (String month : months) {
			Set<Long> monthMaterials = monthMaterialMap.get(month);
			if (monthMaterials == null || monthMaterials.isEmpty()) {
				highFreqMaterials = new HashSet<Long>(0);
				break;
			}
			if (highFreqMaterials == null) {
				highFreqMaterials = new HashSet<Long>(monthMaterials);
			} else {
				highFreqMaterials.retainAll(monthMaterials);
			}
			if (highFreqMaterials.isEmpty()) {
				break;
			}
		}
		// Stays null only when listMonths returned nothing, such as a baseMonth after now; an
		// empty list is returned then.
		if (highFreqMaterials == null) {
			highFreqMaterials = new HashSet<Long>(0);
		}
		return buildSuccess(new ArrayList<Long>(highFreqMaterials));
	}

	// ===================== 工具方法 =====================

	private BigDecimal[] newQtyPair() {
		return new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
	}

	private BigDecimal nullToZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * 时间统一向下取整到月，作键key：yyyy-MM
	 */
	private String formatMonth(Date date) {
		if (date == null) {
			return "";
		}
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe. It
		// formats in the default time zone, the same one Calendar uses.
		return new SimpleDateFormat(MONTH_PATTERN).format(date);
	}

	/**
	 * 列举 [start, end] 内的所有月份key（yyyy-MM），按时间正序
	 */
	private List<String> listMonths(Date start, Date end) {
		List<String> months = new ArrayList<String>(REPORT_MONTHS);
		Calendar cursor = Calendar.getInstance();
		// Both ends are moved to day 1, so stepping one month never skips a short month and the
		// loop stops after the end's month, inclusive.
		cursor.setTime(firstDayOfMonth(start));
		Calendar last = Calendar.getInstance();
		last.setTime(firstDayOfMonth(end));
		while (!cursor.after(last)) {
			months.add(formatMonth(cursor.getTime()));
			cursor.add(Calendar.MONTH, 1);
		}
		return months;
	}

	/**
	 * Calendar.add clamps the day, so the 31st minus one month can land on the 30th. The callers
	 * take firstDayOfMonth afterwards, so the clamp has no effect on them.
	 */
	private Date plusMonths(Date date, int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, months);
		return calendar.getTime();
	}

	private Date firstDayOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private Date lastDayOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// getActualMaximum follows the month and leap year, returning 28 to 31.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/**
	 * Both result maps share the keys success, message and data, so callers read one shape.
	 */
	private Map<String, Object> buildSuccess(Object data) {
		Map<String, Object> result = new HashMap<String, Object>(3);
		result.put("success", Boolean.TRUE);
		result.put("message", "");
		result.put("data", data);
		return result;
	}

	private Map<String, Object> buildFailure(String message) {
		Map<String, Object> result = new HashMap<String, Object>(3);
		result.put("success", Boolean.FALSE);
		result.put("message", message);
		// The failure data is an empty list rather than null, so callers can iterate it without
		// checking first.
		result.put("data", new ArrayList<Object>(0));
		return result;
	}
}
