/*
 * Date helpers for tax periods: month bounds, month steps, formatting and the split of a range into
 * periods.
 */
package kd.taxc.tsate.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.taxc.tsate.common.enums.TaxPeriodType;

public class DateUtils {

    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    /** The last instant of last month. */
    public static Date getLastMaxMonthDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getFirstDateOfMonth(new Date()));
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /** The first day of the date's month, at midnight. */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = midnight(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** The last day of the date's month, at midnight. */
    public static Date getLastDateOfMonth(Date date) {
        Calendar calendar = midnight(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static int getDayOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /** The first day of each month from start's month to end's month, in the pattern. */
    public static List<String> getMonthBetween(Date start, Date end, String pattern) {
        List<String> months = new ArrayList<>();
        for (Date month = getFirstDateOfMonth(start); !month.after(end); month = addMonth(month, 1)) {
            months.add(format(month, pattern));
        }
        return months;
    }

    /** Parses yyyy-MM-dd. */
    public static Date stringToDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date yyyy-MM-dd: " + text, e);
        }
    }

    /**
     * Splits the range into the periods of the type, aligned to the calendar (quarters start in
     * January, April, July, October; years in January) and cut to the range: each is {first day,
     * last day}.
     */
    public static List<Date[]> getPeriodDate(Date start, Date end, TaxPeriodType type) {
        List<Date[]> periods = new ArrayList<>();
        Calendar calendar = midnight(start);
        int month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.MONTH, month - month % type.getMonths());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        Date periodStart = calendar.getTime();
        while (!periodStart.after(end)) {
            Date next = addMonth(periodStart, type.getMonths());
            Date periodEnd = getLastDateOfMonth(addMonth(next, -1));
            periods.add(new Date[]{periodStart.before(start) ? start : periodStart, periodEnd.after(end) ? end : periodEnd});
            periodStart = next;
        }
        return periods;
    }

    private static Calendar midnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
