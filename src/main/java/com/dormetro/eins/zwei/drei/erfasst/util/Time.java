/*
 * A time of day as hours and minutes, parsed from and formatted as "HH:mm" and ordered by hour,
 * then minute. Values are not range-checked, so new Time(25, 70) keeps 25 and 70.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import java.util.Date;

public class Time implements Comparable<Time> {
    public static Time Zero = new Time(0, 0);

    private int mHours;
    private int mMinutes;

    public Time() {
        mHours = 0;
        mMinutes = 0;
    }
    public Time(int hours, int minutes) {
        mHours = hours;
        mMinutes = minutes;
    }
    public Time(Date time) {
        // Uses the Date's hour and minute in the default time zone.
        mHours = time.getHours();
        mMinutes = time.getMinutes();
    }
    public Time(String time) {
        // Expects two digits at positions 0-1 and 3-4, e.g. "07:30" gives 7 and 30; the separator
        // character is not checked.
        mHours = Integer.valueOf(time.substring(0, 2));
        mMinutes = Integer.valueOf(time.substring(3, 5));
    }
    public Time(Time time) {
        mHours = time.mHours;
        mMinutes = time.mMinutes;
    }

    public int getHour() {
        return mHours;
    }

    public int getMinutes() {
        return mMinutes;
    }

    @Override
    public int compareTo(Time other) {
        // Returns only -1, 0 or 1; e.g. 10:05 against 09:59 gives 1.
        return mHours == other.mHours && mMinutes == other.mMinutes ? 0 : ((mHours > other.mHours || (mHours == other.mHours && mMinutes > other.mMinutes))? 1 : -1);
    }

    public boolean isAfter(Time other) {
        return compareTo(other) > 0;
    }

    public boolean isEqual(Time other) {
        return compareTo(other) == 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Time && isEqual((Time)o);
    }

    @Override
    public int hashCode() {
        // Equal times hash alike; distinct times may collide, e.g. 1:00 and 0:31 both give 31.
        return 31 * mHours + mMinutes;
    }

    public boolean isBefore(Time other) {
        return compareTo(other) < 0;
    }

    @Override
    public String toString() {
        // Zero-padded to two digits, e.g. 7 and 5 give "07:05".
        return String.format("%02d:%02d", mHours, mMinutes);
    }

    @Override
    protected Object clone() {
        return new Time(this);
    }
}
