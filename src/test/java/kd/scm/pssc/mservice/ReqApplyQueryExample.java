/*
 * Plays the host's part: creates the service as the platform's interface, calls the job that the
 * first argument names and prints the result map.
 *   report ORG MATERIALS [yyyy-MM]  - queryReportAndOutQtyByMonth
 *   repeat ORG MATERIALS            - queryRepeatReportInMonth
 *   regular ORG USER [yyyy-MM]      - queryHistoryMaterialByMonth
 * MATERIALS is comma-separated ids; a missing argument is passed on empty, so the service's own
 * input check answers.
 */
package kd.scm.pssc.mservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.scm.pssc.mservice.api.IReqApplyQueryService;

public class ReqApplyQueryExample {

	public static void main(String[] args) throws ParseException {
		IReqApplyQueryService service = new ReqApplyQueryServiceImpl();
		String job = args.length > 0 ? args[0] : "";
		Long orgId = args.length > 1 ? Long.valueOf(args[1]) : null;
		String third = args.length > 2 ? args[2] : "";
		Date baseMonth = args.length > 3 ? new SimpleDateFormat("yyyy-MM").parse(args[3]) : null;
		if ("report".equals(job)) {
			System.out.println(service.queryReportAndOutQtyByMonth(orgId, ids(third), baseMonth));
		} else if ("repeat".equals(job)) {
			System.out.println(service.queryRepeatReportInMonth(orgId, ids(third)));
		} else if ("regular".equals(job)) {
			System.out.println(service.queryHistoryMaterialByMonth(orgId, third.isEmpty() ? null : Long.valueOf(third),
					baseMonth));
		} else {
			System.out.println("usage: report ORG MATERIALS [yyyy-MM] | repeat ORG MATERIALS | regular ORG USER [yyyy-MM]");
		}
	}

	private static List<Long> ids(String list) {
		List<Long> ids = new ArrayList<Long>();
		for (String id : list.split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(Long.valueOf(id.trim()));
			}
		}
		return ids;
	}
}
