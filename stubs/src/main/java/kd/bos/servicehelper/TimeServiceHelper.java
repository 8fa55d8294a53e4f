/*
 * Stand-in for the host platform's server time, which no registry serves: the machine clock, or
 * the day that system property stubs.now (yyyy-MM-dd) names.
 */
package kd.bos.servicehelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeServiceHelper {

	public static Date now() {
		String day = System.getProperty("stubs.now");
		if (day == null || day.isEmpty()) {
			return new Date();
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(day);
		} catch (ParseException e) {
			throw new IllegalArgumentException("stubs.now is not yyyy-MM-dd: " + day, e);
		}
	}
}
