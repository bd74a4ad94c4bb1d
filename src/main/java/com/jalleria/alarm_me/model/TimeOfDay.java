/*
 * Holds a 12-hour clock time with hour 1 to 12, minute 0 to 59 and AM or PM, created only through
 * the nested builder. The builder checks those ranges and returns null until all three parts are
 * set. compareWith orders two times by meridiem first, then by hour with 12 counted as zero, then
 * by minute. The builder can also fill itself from a Calendar, turning its 0 to 11 hour into the 1
 * to 12 form.
 */
package com.jalleria.alarm_me.model;

import com.jalleria.alarm_me.util.Logger;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class TimeOfDay implements Serializable {

	private static final transient Logger log = new Logger(TimeOfDay.class);

	public enum Meridiem {
		AM, PM;
		/**
		 * Gives the constant names in declaration order, {"AM", "PM"}.
		 */
		public static String[] names() {
			String values[] = new String[Meridiem.values().length];
			for (int i = 0; i < Meridiem.values().length; i++) {
				values[i] = Meridiem.values()[i].name();
			}
			return values;
		}
	}

	private int hour = 0;
	private int minute = 0;
	private Meridiem meridiem = null;

	/**
	 * Private, so the hour and minute ranges rest on the builder's checks.
	 */
	private TimeOfDay(int hour, int minute, Meridiem meridiem) {
		this.hour = hour;
		this.minute = minute;
		this.meridiem = meridiem;
	}

	/**
	 * Determines if this time slot is before, same or after the one passed in
	 * 
	 * @param otherPeriod
	 *            the time period to compare to
	 * @return -1 if this time slot is before that of the passed in time period, 0 if the two time slots are the same
	 *         AND 1 if this time slot is after that of hte passed in time period
	 */
	public int compareWith(TimeOfDay otherPeriod) {
		log.logInfo("comparing this period: " + this.toString());
		log.logInfo("comparing passed period: " + otherPeriod.toString());
		// A differing meridiem settles the order before hours are looked at, so 11:59 am is before
		// 1:00 pm.
		if (Meridiem.AM.equals(this.getMeridiem()) && Meridiem.PM.equals(otherPeriod.getMeridiem())) {
			log.logInfo("is BEFORE, since this is AM and comparing too is PM");
            return -1;
		} else if (Meridiem.PM.equals(this.getMeridiem()) && Meridiem.AM.equals(otherPeriod.getMeridiem())) {
			log.logInfo("is After, since this is PM and comparing too is AM");
            return 1;
		} else {
			// Both hours map 12 to 0, so 12:30 am against 1:15 am compares 0 with 1 and gives -1.
			int hour = normalizeHour(this.getHour());
			int compHour = normalizeHour(otherPeriod.getHour());
			if (hour > compHour) {
				log.logInfo("is After, since this hour (" + this.getHour()
						+ ") is greater than the comparing hour (" + otherPeriod.getHour() + ")");
                return 1;
			} else if (hour < compHour) {
				log.logInfo("is before, since this hour (" + this.getHour() + ") is less than the comparing hour ("
						+ otherPeriod.getHour() + ")");
                return -1;
			} else {
				log.logInfo("Hour is similar");
				// Minutes decide only when the normalized hours match; equal hour, minute and
				// meridiem give 0.
				if (this.getMinute() > otherPeriod.getMinute()) {
					log.logInfo("is after, since this min (" + this.getMinute()
							+ ") is greater than the comparing min (" + otherPeriod.getMinute() + ")");
                    return 1;
				} else if (this.getMinute() < otherPeriod.getMinute()) {
					log.logInfo("is before, since this min (" + this.getMinute() + ") is less than the comparing min ("
							+ otherPeriod.getMinute() + ")");
                    return -1;
				} else {
					log.logInfo(" is equal");
                    return 0;
				}
			}
		}

	}

	@Override
	public String toString() {
		// Hour 7, minute 5 and PM format as "7:05 pm"; the meridiem must be non-null, which build
		// guarantees.
		return String.format(Locale.getDefault(), "%d:%02d %s", this.hour, this.minute, this.meridiem.name()
				.toLowerCase());
	}

	@Override
	public boolean equals(Object object) {
		// Object.equals is identity, so the same instance returns true at once.
		if (super.equals(object)) {
			return true;
		}
		if (!(object instanceof TimeOfDay)) {
			return false;
		}
		TimeOfDay otherTimePointer = (TimeOfDay) object;
		if (getHour() != otherTimePointer.getHour()) {
			return false;
		}
		if (getMinute() != otherTimePointer.getMinute()) {
			return false;
		}
		if (!getMeridiem().name().equals(otherTimePointer.getMeridiem().name())) {
			return false;
		}
		return true;

	}

	public int getHour() {
		return this.hour;
	}

	public int getMinute() {
		return this.minute;
	}

	public Meridiem getMeridiem() {
		return this.meridiem;
	}

    // 12 o'clock sorts before 1 within the same meridiem
    private static int normalizeHour(int hour) {
        return hour == 12 ? 0 : hour;
    }

	public static class TimeOfDayBuilder implements Serializable {
        private static final Logger log = new Logger(TimeOfDayBuilder.class);

        /**
         * Null means not yet set; build needs all three fields non-null.
         */
        private Integer hour = null;
        private Integer minute = null;
        private Meridiem meridiem = null;

        public TimeOfDayBuilder setHour(Integer hour) {
            // Passing null clears the hour, so a later build returns null.
            if (hour == null) {
                this.hour = null;
            }
            else if (hour >= 1 && hour <= 12) {
                this.hour = hour;
            }
            else {
                // An out-of-range hour goes to the logger as an IllegalArgumentException and is
                // not stored, so setHour(13) after setHour(7) leaves 7.
                log.logThrowable(new IllegalArgumentException("Cannot set hour:" + hour + " since it is not within the time frame"));
            }
            return this;
        }

        public TimeOfDayBuilder setMinute(Integer minute) {
            if (minute == null) {
                this.minute = null;
            }
            else if (minute >= 0 && minute <= 59) {
                this.minute = minute;
            }
            else {
                // Same rule as setHour: minute 60 is logged and the earlier minute stays.
                log.logThrowable(new IllegalArgumentException("Cannot set min:" + minute + " since it is not within the time frame"));
            }
            return this;
        }

        public TimeOfDayBuilder setMeridiem(Meridiem meridiem) {
            this.meridiem = meridiem;
            return this;
        }

        public TimeOfDay build() {
            // Returns null rather than a partial time when any field is unset; the builder keeps
            // its values, so it can be built again.
            if (this.hour != null && this.minute != null && this.meridiem != null) {
                return new TimeOfDay(this.hour, this.minute, this.meridiem);
            }
            else {
                log.logInfo("Cannot create timePeriod since at least one property is still null");
                return null;
            }
        }

        /**
         * Generates an instance of the {@link TimeOfDay} from the instance of {@link Calendar}
         *
         * @param calendar the Calendar from which the initialization values should be extracted
         * @return the newly generated instance of {@link TimeOfDay} instance
         */
        public TimeOfDay fromCalendar(Calendar calendar) {
            // Calendar.HOUR runs 0 to 11 and is 0 at both midnight and noon; 0 becomes 12, so
            // 00:20 gives 12:20 AM and 12:20 gives 12:20 PM.
            int hour = calendar.get(Calendar.HOUR);
            setHour(hour == 0 ? 12 : hour);
            // These setters overwrite the builder's own fields, so a later build() returns this
            // same time again.
            setMinute(calendar.get(Calendar.MINUTE));
            setMeridiem(calendar.get(Calendar.AM_PM) == Calendar.AM ? Meridiem.AM : Meridiem.PM);
            return build();
        }

        public TimeOfDay fromCurrentTime() {
            // Takes the current time in the default time zone and locale from
            // Calendar.getInstance.
            return fromCalendar(Calendar.getInstance());
        }
    }
}
