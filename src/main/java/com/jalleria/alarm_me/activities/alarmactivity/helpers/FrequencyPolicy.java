/*
 * Maps a distance to a GPS polling interval while the feature is enabled. The constructor builds a
 * table of distance thresholds, each paired with a Frequency, in ascending order. frequencyFor
 * picks the first threshold the distance falls below, or MAX_CRITERIA past them all. It also
 * records a GPS-lost wait interval derived from the chosen frequency, which getInterval returns.
 * applyOverride switches the feature; while it is off, frequencyFor returns null and disabling
 * clears the interval.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.calendar.TimeConversions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FrequencyPolicy {
    /**
     * Smallest threshold: distances below 2.5 km poll every 3000 ms. It also supplies the default
     * frequency.
     */
    private static final DistanceCriteria MIN_CRITERIA = new DistanceCriteria(2.5f, new Frequency(3000L));
    /**
     * Used at or past every table threshold. The table's last threshold is about 3695 km (2.5 ×
     * 2.25^9), so this applies only past that, even though its own distance is 999 km.
     */
    static final DistanceCriteria MAX_CRITERIA = new DistanceCriteria(999, new Frequency(TimeConversions.minutesToMillis(4)));
    private static final Logger logger = new Logger(FrequencyPolicy.class);
    private final ArrayList<DistanceCriteria> criteria = new ArrayList<>();
    /**
     * Stays 0 in this class, so the wait interval equals the chosen frequency.
     */
    private float waitMultiplier = 0;
    /**
     * Null until frequencyFor picks a threshold, and null again after reset.
     */
    private Duration2 maxWaitTime = null;
    private boolean enabled = false;

    /**
     * Builds ten thresholds: the 2.5 km minimum plus nine more, each 2.25 times the previous
     * distance. Worked first step: time 5 becomes 9, the coefficient becomes 1.21, the multiplier
     * is 18.15, and 540 / 18.15 truncates to 29 s, giving 5.625 km at 29000 ms. The next step
     * gives 12.65625 km at 48000 ms.
     */
    FrequencyPolicy() {
        criteria.clear();
        criteria.add(MIN_CRITERIA);

        long time = 5L;
        float distance;
        float timeCoefficient = 1.1f;

        for (int i = 0; i < 9; i++) {
            distance = criteria.get(i).getDistanceKm() * 2.25f;
            time = (long) (time * 1.8f);
            timeCoefficient = timeCoefficient * 1.1f;

            float qMultiplier = 15 * timeCoefficient;
            logger.logInfo("Using calculated time multiplier: " + qMultiplier);

            // Divides as a float, then truncates to whole seconds before the conversion to ms.
            long qF = (long) ((60 * time) / qMultiplier);
            qF = TimeConversions.secondsToMillis(qF);

            // Caps any interval at 240000 ms.
            if (qF >= 240000)
                qF = 240000;

            criteria.add(new DistanceCriteria(distance, new Frequency(qF)));
        }

        // And sort based on criteria
        Collections.sort(criteria,
                new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        // Orders by distance. The distances already rise at each step, so the sort
                        // leaves the order as built.
                        return compareCriteria((DistanceCriteria) o1, (DistanceCriteria) o2);
                    }

                    public int compareCriteria(DistanceCriteria o1, DistanceCriteria o2) {
                        return o1.compareTo(o2);
                    }

                });
    }


    void reset() {
        maxWaitTime = null;
    }

    boolean hasOverride() {
        return enabled;
    }

    /**
     * Disabling also clears the wait interval through reset.
     */
    void applyOverride(boolean enabled) {
        logger.logCrash("Setting gpsOptimizer to: " + enabled);

        this.enabled = enabled;
        if (!enabled)
            reset();
    }

    /**
     * Returns the frequency of the first ascending threshold that the distance is strictly below;
     * for example, 4 km gives 29000 ms. Any exception is logged and yields null.
     */
    Frequency frequencyFor(Distance distance) {
        if (!enabled)
            return null;

        try {
            final double kilometers = DistanceUnit.toKilometers(distance);
            for (final DistanceCriteria criteria : criteria) {
                if (kilometers < criteria.getDistanceKm()) {
                    logger.logCrash("Evaluated with distance value: " + Brackets.wrapSquareBrackets(distance.getValue() + " " + distance.getUnit()));
                    logger.logCrash("Best criteria chosen: " + criteria);
                    updateMaxWaitTime(criteria, kilometers);
                    logger.logCrash("Feature is enabled.. returning GPS FQ optimization: " + Brackets.wrapSquareBrackets(criteria.getTimeFq().toString()));
                    return criteria.getTimeFq();
                }
            }
            logger.logCrash("Evaluation list does not support criteria....Using max FQ, over criteria");
            updateMaxWaitTime(MAX_CRITERIA, kilometers);
            logger.logCrash("Got a new GPS FQ optimization: " + Brackets.wrapSquareBrackets(MAX_CRITERIA.getTimeFq().toString()));

            return MAX_CRITERIA.getTimeFq();
        } catch (Exception e) {
            logger.logThrowable(e);
            return null;
        }
    }

    /**
     * Sets the GPS-lost wait to the chosen frequency scaled by 1 + waitMultiplier, for example
     * 29000 ms with the multiplier at 0.
     */
    private void updateMaxWaitTime(DistanceCriteria criteria, Double currentDistance) {

        logger.logCrash("Processing best wait time for GPS LOST: " + criteria + " currentDistance: " + currentDistance);
        if (criteria == null) {
            logger.logThrowable(new IllegalStateException("Passed a null criteria to get maxWaitTimeFOrGPS LOST"));
            return;
        }
        long baseMax = criteria.getTimeFq().getMillis();

        maxWaitTime = new Duration2((long) (baseMax * (1.0 + waitMultiplier)), Duration2.TimeUnit.MILLI);
        logger.logCrash("new max GPS Lost wait time: " + maxWaitTime);
    }

    /**
     * Returns 3000 ms, the minimum threshold's frequency, and needs no instance.
     */
    static Frequency defaultFrequency() {
        return MIN_CRITERIA.getTimeFq();
    }

    Duration2 getInterval() {
        return maxWaitTime;
    }

    /**
     * A distance threshold in km, paired with the polling frequency used for distances below it.
     */
    static class DistanceCriteria {
        private final Frequency timeFq;
        private final float distanceKm;

        private DistanceCriteria(final float distanceKm, final Frequency timeFQ) {
            this.distanceKm = distanceKm;
            this.timeFq = timeFQ;
        }

        Frequency getTimeFq() {
            return timeFq;
        }

        float getDistanceKm() {
            return distanceKm;
        }

        /**
         * Returns 0 only for the same object. Otherwise it returns 1 if this distance is larger,
         * else -1.
         */
        int compareTo(final DistanceCriteria compare) {
            if (this.equals(compare))
                return 0;
            else if (this.distanceKm > compare.getDistanceKm())
                return 1;
            return -1;
        }

        @Override
        public String toString() {
            // Shows the threshold in km and in metres; the frequency is not included.
            return "MaxKmDistance: " + distanceKm + "km  " + Brackets.wrapSquareBrackets((distanceKm * 1000) + " m");
        }
    }
}
