package kd.bos.workflow.engine.impl.util.workCalendar;

import java.util.Date;

/**
 * Due dates counted in working time of the work calendar.
 */
public class WorkCalendarUtil {

	private WorkCalendarUtil() {
	}

	/**
	 * The moment the amount of working time ("day", "hour" or "min") after now ends.
	 */
	public static Date getCalculationWorkCalendar(String timeUnit, String amount) {
		throw new UnsupportedOperationException("not written yet");
	}
}
