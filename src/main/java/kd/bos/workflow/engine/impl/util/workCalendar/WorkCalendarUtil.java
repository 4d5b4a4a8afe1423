package kd.bos.workflow.engine.impl.util.workCalendar;

import java.util.Calendar;
import java.util.Date;

/**
 * Due dates counted in working time of the work calendar: Monday to Friday are working days.
 */
public class WorkCalendarUtil {

	private WorkCalendarUtil() {
	}

	/**
	 * The moment the amount of working time ("day", "hour" or "min") after now ends.
	 */
	public static Date getCalculationWorkCalendar(String timeUnit, String amount) {
		int unit = "hour".equals(timeUnit) ? Calendar.HOUR_OF_DAY : "min".equals(timeUnit) ? Calendar.MINUTE : Calendar.DAY_OF_MONTH;
		Calendar calendar = Calendar.getInstance();
		// This steps one unit at a time and counts only units landing on a weekday; one day from
		// Friday gives Monday. Zero or less returns now, and a non-integer amount throws.
		for (int left = Integer.parseInt(amount.trim()); left > 0;) {
			calendar.add(unit, 1);
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			if (day != Calendar.SATURDAY && day != Calendar.SUNDAY) {
				left--;
			}
		}
		return calendar.getTime();
	}
}
