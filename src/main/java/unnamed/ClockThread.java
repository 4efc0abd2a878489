package unnamed;

import java.util.Calendar;
import java.util.Date;

/** Background thread that refreshes the clock text when the minute changes, polling every two seconds. */
final class ClockThread extends Thread {
	private ScreenManager owner;

	ClockThread(ScreenManager owner) {
		this.owner = owner;
	}

	public final void run() {
		// Starting at -1, the centre text is set on the first poll.
		int lastMinute = -1;
		while (true) {
			ScreenManager.getCalendar(owner).setTime(new Date(System.currentTimeMillis()));
			int hour   = ScreenManager.getCalendar(owner).get(Calendar.HOUR_OF_DAY);
			int minute = ScreenManager.getCalendar(owner).get(Calendar.MINUTE);
			if (minute != lastMinute) {
				lastMinute = minute;
				// Zero-padded 24-hour text; for example, hour 9 and minute 5 give 09:05.
				ScreenManager.setCenterText(owner,
					new StringBuffer().append(hour   < 10 ? "0" : "")
					                  .append(hour).append(":")
					                  .append(minute < 10 ? "0" : "")
					                  .append(minute).toString());
				owner.repaintIfDirty();
			}
			try { sleep(2000L); } catch (Exception e) {}
		}
	}
}
