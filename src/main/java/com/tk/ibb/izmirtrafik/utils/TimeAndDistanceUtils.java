/*
 * Formats dates, clock times, time-to-departure text and trip time/distance summaries as localized
 * display strings. Most methods build on shared static state: cached date formatters and the
 * locale they were made for, plus day intervals for yesterday, today and tomorrow. getDateToString
 * refreshes both caches before each use. A midnight arrival is shown as 24:00 of the previous day.
 * The date and time helpers apply that rule together, so the date part and the time part always
 * agree.
 */
package com.tk.ibb.izmirtrafik.utils;

import android.content.Context;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.Exceptions;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.EqualsUtils;
import com.tk.ibb.izmirtrafik.public_transport.style.CustomHtml;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.ReadableDateTime;

//Rozsireni TimeAndDistanceUtils z public_transport_lib o dalsi funkce
public class TimeAndDistanceUtils extends com.tk.ibb.izmirtrafik.public_transport.lib.utils.TimeAndDistanceUtils {

    /**
     * Lower bound, inclusive and in minutes, for showing a departure as relative "in N min" text
     * instead of an absolute date and time.
     */
    public static final int TIME_TO_DEP_RELATIVE_MIN_MINUTES = 0;
    /**
     * Upper bound, exclusive: six hours, so 360 minutes. A departure 360 or more minutes away
     * falls through to the absolute form.
     */
    public static final int TIME_TO_DEP_RELATIVE_MAX_MINUTES = 6 * 60;

    private static final String HOUR_24_00 = "24:00";

    /**
     * Formatters are rebuilt only when the resolved locale changes. The class lock guards that
     * replacement.
     */
    private static SimpleDateFormat dateFormatLong;
    private static SimpleDateFormat dateFormatShort;
    /**
     * Locale the cached formatters were last built for. It is null until the first
     * setupDateTimeFormats call.
     */
    private static Locale dateTimeLocale;

    /**
     * Joda intervals are half-open, so each holds its start midnight but not the next one. Exactly
     * one of the three matches an instant inside the three-day window.
     */
    private static Interval today;
    private static Interval tomorrow;
    private static Interval yesterday;

    static {
        // Fills the intervals at class load, so getDateToString never sees them null.
        refreshDates();
    }

    /**
     * Builds the three day intervals around the current local midnight, so relative names follow
     * the calendar after the date changes. It runs on every getDateToString call.
     */
    private static void refreshDates() {
        DateMidnight currToday = new DateMidnight();
        if (!EqualsUtils.equalsCheckNull(today, currToday)) {
            today = new Interval(currToday, currToday.plusDays(1));
            yesterday = new Interval(currToday.minusDays(1), currToday);
            tomorrow = new Interval(currToday.plusDays(1), currToday.plusDays(2));
        }
    }

    /**
     * Resolves a non-null locale by falling back from the resource configuration to the JVM
     * default and then to English. The cached formatters are replaced only when that locale
     * differs from the stored one.
     */
    private static void setupDateTimeFormats(Context context) {
        Locale l = context.getResources().getConfiguration().locale;
        if (l == null) {
            l = Locale.getDefault();
            if (l == null) {
                l = Locale.ENGLISH;
            }
        }
        if (!EqualsUtils.equalsCheckNull(dateTimeLocale, l)) {
            // The locale and both formatters are swapped together under the class lock.
            synchronized (TimeAndDistanceUtils.class) {
                dateTimeLocale = l;
                dateFormatShort = new SimpleDateFormat("d.M.");
                dateFormatLong = new SimpleDateFormat("d.M.");
            }
        }
    }

    /**
     * Returns "today", "yesterday" or "tomorrow" when useRelatNames is set and the date falls in
     * that interval. Otherwise it returns a weekday name, or an "on weekday" form when
     * withPreposition is set, followed by the day and month. longText picks the long or short
     * resource and formatter.
     */
    public static String getDateToString(Context context, ReadableDateTime date, boolean longText, boolean useRelatNames, boolean withPreposition) {
        refreshDates();
        setupDateTimeFormats(context);

        if (useRelatNames) {
            if (today.contains(date)) {
                return context.getString(R.string.today);
            } else if (yesterday.contains(date)) {
                return context.getString(R.string.yesterday);
            } else if (tomorrow.contains(date)) {
                return context.getString(R.string.tomorrow);
            }
        }

        String prefix;
        if (withPreposition) {
            // Joda day-of-week numbering is ISO: 1 is Monday and 7 is Sunday.
            switch (date.getDayOfWeek()) {
                case 1:
                    prefix = context.getString(longText ? R.string.on_monday : R.string.on_monday_short);
                    break;
                case 2:
                    prefix = context.getString(longText ? R.string.on_tuesday : R.string.on_tuesday_short);
                    break;
                case 3:
                    prefix = context.getString(longText ? R.string.on_wednesday : R.string.on_wednesday_short);
                    break;
                case 4:
                    prefix = context.getString(longText ? R.string.on_thursday : R.string.on_thursday_short);
                    break;
                case 5:
                    prefix = context.getString(longText ? R.string.on_friday : R.string.on_friday_short);
                    break;
                case 6:
                    prefix = context.getString(longText ? R.string.on_saturday : R.string.on_saturday_short);
                    break;
                case 7:
                    prefix = context.getString(longText ? R.string.on_sunday : R.string.on_sunday_short);
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }
        } else {
            switch (date.getDayOfWeek()) {
                case 1:
                    prefix = context.getString(longText ? R.string.monday : R.string.monday_short);
                    break;
                case 2:
                    prefix = context.getString(longText ? R.string.tuesday : R.string.tuesday_short);
                    break;
                case 3:
                    prefix = context.getString(longText ? R.string.wednesday : R.string.wednesday_short);
                    break;
                case 4:
                    prefix = context.getString(longText ? R.string.thursday : R.string.thursday_short);
                    break;
                case 5:
                    prefix = context.getString(longText ? R.string.friday : R.string.friday_short);
                    break;
                case 6:
                    prefix = context.getString(longText ? R.string.saturday : R.string.saturday_short);
                    break;
                case 7:
                    prefix = context.getString(longText ? R.string.sunday : R.string.sunday_short);
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }
        }

        // An empty weekday resource gives no leading space. The date is rebuilt as a LocalDate so
        // only its year, month and day are formatted. For example, a Wednesday 5 March without
        // relative names gives the wednesday text plus " 5.3.".
        return (prefix.length() > 0 ? prefix + " " : "") + ((longText ? dateFormatLong : dateFormatShort).format(new LocalDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()).toDate()));
    }

    public static String getTimeToString(Context context, ReadableDateTime time, boolean isArrival) {
        return getTimeToString(context, time, isArrival, false);
    }

    /**
     * Formats as H:mm with no leading zero, or "24:00" for a midnight arrival. The optional figure
     * space is as wide as a digit, so single-digit hours such as 7:05 line up with 17:05 in a
     * column.
     */
    public static String getTimeToString(Context context, ReadableDateTime time, boolean isArrival, boolean appendSpaceIfSingleDigitHour) {
        String ret;
        if (shouldDisplayTime24_00(context, time, isArrival)) {
            ret = HOUR_24_00;
        } else {
            ret = time.toString("H:mm");
            if (appendSpaceIfSingleDigitHour && time.getHourOfDay() < 10) {
                ret = "\u2007" + ret; //figure space
            }
        }
        return ret;
    }

    /**
     * Reports whether getTimeToString would add the figure space for this time. A 24:00 display
     * never counts as single-digit.
     */
    public static boolean isTimeWithSingleDigitHour(Context context, ReadableDateTime time, boolean isArrival) {
        return !shouldDisplayTime24_00(context, time, isArrival) && time.getHourOfDay() < 10;
    }

    /**
     * Computes the 24:00 decision once and passes it to both halves. The date then shifts back a
     * day exactly when the time reads 24:00.
     */
    public static String getDateTimeToString(Context context, ReadableDateTime dateTime, boolean isArrival, boolean longText, boolean useRelatNames, boolean withPreposition) {
        boolean show24_00 = shouldDisplayTime24_00(context, dateTime, isArrival);
        return getDateTimeToString_Date(context, dateTime, longText, useRelatNames, withPreposition, show24_00) + " " + getDateTimeToString_Time(context, dateTime, isArrival, show24_00);
    }

    private static String getDateTimeToString_Date(Context context, ReadableDateTime dateTime, boolean longText, boolean useRelatNames, boolean withPreposition, boolean show24_00) {
        // For a 24:00 arrival the date of the previous day is shown. An arrival at 00:00 on 6
        // March therefore reads as 5 March followed by 24:00.
        return show24_00 ? getDateToString(context, dateTime.toDateTime().minusDays(1), longText, useRelatNames, withPreposition) : getDateToString(context, dateTime, longText, useRelatNames, withPreposition);
    }

    private static String getDateTimeToString_Time(Context context, ReadableDateTime dateTime, boolean isArrival, boolean show24_00) {
        StringBuilder ret = new StringBuilder();

        // Hours 2–4, 12–14 and 20–23 take the long "at" string. All other hours take the short
        // one, unless the time is shown as 24:00.
        switch (dateTime.getHourOfDay()) {
            case 2:
            case 3:
            case 4:
            case 12:
            case 13:
            case 14:
            case 20:
            case 21:
            case 22:
            case 23:
                ret.append(context.getString(R.string.at_time_long));
                break;
            default:
                if (show24_00) {
                    ret.append(context.getString(R.string.at_time_long));
                } else {
                    ret.append(context.getString(R.string.at_time_short));
                }
                break;
        }
        ret.append(" ").append(getTimeToString(context, dateTime, isArrival));
        return ret.toString();
    }

    private static boolean shouldDisplayTime24_00(Context context, ReadableDateTime dateTime, boolean isArrival) {
        // Only arrivals qualify, and only at minute 0 of the day. A departure at midnight still
        // reads 0:00.
        return isArrival && dateTime.getMinuteOfDay() == 0;
    }

    public static String getTimeToDepartureHtml(Context context, ReadableDateTime dep, boolean isArrival, Interval optNormalInterval) {
        // Now is truncated to the whole minute before the difference is taken. Whole minutes are
        // then taken with truncation.
        DateTime now = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);
        Duration dur = new Duration(now, dep);
        long min = dur.getStandardMinutes();
        // Negative durations (departures already past) and anything from 360 minutes on use the
        // absolute branch.
        if (min >= TIME_TO_DEP_RELATIVE_MIN_MINUTES && min < TIME_TO_DEP_RELATIVE_MAX_MINUTES) {
            if (min < 60) {
                return context.getString(R.string.in_time) + "  " + min + " " + context.getString(R.string.minute_abbrev);
            } else if (min % 60 == 0) {
                return context.getString(R.string.in_time) + "  " + (min / 60) + " " + context.getString(R.string.hour_abbrev);
            } else {
                return context.getString(R.string.in_time) + "  " + (min / 60) + " " + context.getString(R.string.hour_abbrev) + " " + (min % 60) + " " + context.getString(R.string.minute_abbrev);
            }
        } else {
            boolean show24_00 = shouldDisplayTime24_00(context, dep, isArrival);
            // The absolute branch always uses short weekday text, relative day names and the
            // preposition form.
            String dateStr = getDateTimeToString_Date(context, dep, false, true, true, show24_00);
            StringBuilder ret = new StringBuilder();
            // When a normal interval is given and the departure lies outside it, the date part is
            // wrapped in a red font tag. The time part is never coloured.
            if (optNormalInterval != null && !optNormalInterval.contains(dep)) {
                ret.append(CustomHtml.getFontColorTag(dateStr, context.getResources().getColor(R.color.red_2)));
            } else {
                ret.append(dateStr);
            }
            ret.append(" ").append(getDateTimeToString_Time(context, dep, isArrival, show24_00));
            return ret.toString();
        }
    }

    public static String getTimeandDistanceString(Context context, int seconds, int distance) {
        // Seconds are rounded to the nearest minute, so 89 gives 1 and 90 gives 2. For example,
        // 3725 seconds gives 62 minutes, shown as "1 h 2 min".
        int t = Math.round(seconds / 60f);
        String ts;
        if (t < 60)
            ts = t + " " + context.getString(R.string.minute_abbrev);
        else if (t % 60 == 0)
            ts = t / 60 + " " + context.getString(R.string.hour_abbrev);
        else
            ts = t / 60 + " " + context.getString(R.string.hour_abbrev) + " " + t % 60 + " " + context.getString(R.string.minute_abbrev);
        // Rounds up to one decimal after dividing by 1000. A distance of 1234 gives ceil(12.34) =
        // 13, then 1.3, followed by the km abbreviation.
        double d = Math.ceil(distance / 100d) / 10d;
        String ds = d + " " + context.getString(R.string.km_abbrev);

        return ts + ", " + ds;
    }
}
