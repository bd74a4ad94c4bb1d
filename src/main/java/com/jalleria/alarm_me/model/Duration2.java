/*
 * Represents a span of time as a whole count of one unit and converts it to milliseconds or text.
 * between tries days, hours, minutes and then seconds through differenceIn, and returns the first
 * positive count. toMillis multiplies back down through a fall-through switch, and toString
 * appends the unit's short label.
 */
package com.jalleria.alarm_me.model;

import android.content.Context;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.util.Logger;

import java.util.Date;

public class Duration2 {

	private static final Logger log = new Logger(Duration2.class);

	public enum TimeUnit {
		MILLI("ms", R.string.millisecond), HR("hr", R.string.hour), MIN("min", R.string.min), SEC("sec", R.string.sec), DAY(
				"day", R.string.day), WEEK("week", R.string.week), MONTH("month", R.string.month), YEAR("year",
				R.string.year);

		/**
		 * shortLabel is what toString returns; labelResId is the string resource that localize
		 * looks up.
		 */
		private String shortLabel = null;
		private int labelResId = 0;

		private TimeUnit(String shortLabel, int labelId) {
			this.shortLabel = shortLabel;
			this.labelResId = labelId;
		}

		public String localize(Context context) {
			return context.getString(this.labelResId);
		}

		@Override
		public String toString() {
			return this.shortLabel;
		}
	}

	private Long amount = null;
	private TimeUnit unit = null;

	public Duration2(Long amount, TimeUnit unit) {
		this.amount = amount;
		this.unit = unit;
	}

	public static Duration2 between(final Date from, final Date to) {

		// Counts truncate, so a 36 hour gap gives 1 DAY and the remaining 12 hours are dropped.
		int days = differenceIn(to, from, TimeUnit.DAY);
		if (days > 0) {
			return new Duration2((long) days, TimeUnit.DAY);
		}
		log.logPlain(" less than a day");
		int hours = differenceIn(to, from, TimeUnit.HR);
		if (hours > 0) {
			return new Duration2((long) hours, TimeUnit.HR);
		}
		log.logPlain(" less than an hour");
		int mins = differenceIn(to, from, TimeUnit.MIN);
		if (mins > 0) {
			return new Duration2((long) mins, TimeUnit.MIN);
		}
		log.logPlain(" less than a min");

		// Reached for gaps under a minute; when to is not after from, every earlier step got -1
		// and this returns -1 SEC.
		int secs = differenceIn(to, from, TimeUnit.SEC);
		return new Duration2((long) secs, TimeUnit.SEC);
	}

	public static Long toMillis(Duration2 duration) {
		if (duration == null || duration.getAmount() == null || duration.getUnit() == null) {
			return null;
		}
		double c = 1;

		// No case has a break, so each one multiplies in its factor and then every smaller one: 2
		// HR gives 2*60*60*1000 = 7,200,000, and one MONTH gives about 4.34524*604,800,000 ≈
		// 2,628,001,152.
		switch (duration.getUnit()) {
		case YEAR:
			c *= 12;
		case MONTH:
			// An average month is 4.34524 weeks, so MONTH works out to about 30.4 days.
			c *= 4.34524;
		case WEEK:
			c *= 7;
		case DAY:
			c *= 24;
		case HR:
			c *= 60;
		case MIN:
			c *= 60;
		case SEC:
			c *= 1000;
		case MILLI:
			break;
		default:
			log.logThrowable(new UnsupportedOperationException("Do not know how to handle " + duration.getUnit()));
			return null;
		}

		return Math.round(duration.getAmount() * c);
	}

	public static int differenceIn(final Date to, final Date from, TimeUnit unit) {
		long result = 0;

		long timeDiff = to.getTime() - from.getTime();
		log.logPlain("trying to scale timeDIF off : " + timeDiff);
		// A zero or negative gap yields -1 for every unit, which between treats as not positive.
		if (timeDiff <= 0) {
			return -1;
		} else if (unit == TimeUnit.SEC) {
			result = timeDiff / 1000;
		} else if (unit == TimeUnit.MIN) {
			result = timeDiff / (1000 * 60);
		} else if (unit == TimeUnit.HR) {
			result = timeDiff / (1000 * 60 * 60);
		} else if (unit == TimeUnit.DAY) {
			result = timeDiff / (1000 * 60 * 60 * 24);
		} else {
			// Any unit other than SEC, MIN and HR is divided as days; 5,400,000 ms gives 5400 SEC,
			// 90 MIN or 1 HR.
			result = timeDiff / (1000 * 60 * 60 * 24);
		}
		return (int) result;
	}

	public Long getAmount() {
		return this.amount;
	}

	public TimeUnit getUnit() {
		return this.unit;
	}

	@Override
	public String toString() {
		if (this.amount == null || this.unit == null) {
			return null;
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append(this.getAmount()).append(" ").append(this.getUnit().toString());
			// Adds "s" only above one and never for ms, giving "2 hrs", "1 min" and "0 sec".
			if (this.getAmount() > 1 && this.unit != TimeUnit.MILLI) {
				builder.append("s");
			}
			return builder.toString();
		}
	}

}
