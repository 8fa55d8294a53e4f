/*
 * The service interface that the host platform calls: the three requisition bill queries of
 * ReqApplyQueryServiceImpl. Each answers a map with the keys success, message and data.
 */
package kd.scm.pssc.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IReqApplyQueryService {

	/**
	 * Per month of the window, newest first: the summed qty and outQty of the org's audited bills
	 * for the given materials.
	 */
	Map<String, Object> queryReportAndOutQtyByMonth(Long orgId, List<Long> materialIds, Date baseMonth);

	/**
	 * This month's bills of the org, in any state, grouped by material.
	 */
	Map<String, Object> queryRepeatReportInMonth(Long orgId, List<Long> materialIds);

	/**
	 * The materials that the user requested on the org's audited bills in every month of the window.
	 */
	Map<String, Object> queryHistoryMaterialByMonth(Long orgId, Long userId, Date baseMonth);
}
