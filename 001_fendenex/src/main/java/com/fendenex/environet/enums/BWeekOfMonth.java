package com.fendenex.environet.enums;

import com.fendenex.environet.EnvironetLogging;

import java.util.Calendar;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWeekOfMonth is the enumeration of the week of the month values.
 *
 */
public final class BWeekOfMonth
    extends BFrozenEnum
{
///////////////////////////////////////////////////////////////////////// 
// Enumeration
///////////////////////////////////////////////////////////////////////// 

    public static final int FIRST = 1;
    /**
     * The ordinals run from 1 to 6 and match the values java.util.Calendar reports for weeks of
     * the month. LAST_WEEK is 6.
     */
    public static final int SECOND = FIRST + 1;
    public static final int THIRD = SECOND + 1;
    public static final int FOURTH = THIRD + 1;
    public static final int FIFTH = FOURTH + 1;
    public static final int LAST_WEEK = FIFTH + 1;
    
    public static final BWeekOfMonth first = new BWeekOfMonth(FIRST);
    public static final BWeekOfMonth second = new BWeekOfMonth(SECOND);
    public static final BWeekOfMonth third = new BWeekOfMonth(THIRD);
    public static final BWeekOfMonth fourth = new BWeekOfMonth(FOURTH);
    public static final BWeekOfMonth fifth = new BWeekOfMonth(FIFTH);
    public static final BWeekOfMonth lastWeek = new BWeekOfMonth(LAST_WEEK);
    
    @Override public   Type  getType()  { return TYPE; }
    public static final Type TYPE = Sys.loadType(BWeekOfMonth.class);
    
    public static BWeekOfMonth make(int ordinal) { return (BWeekOfMonth)first.getRange().get(ordinal, false); }
    public static BWeekOfMonth make(String tag)  { return (BWeekOfMonth)first.getRange().get(tag); }

    private BWeekOfMonth(int ordinal) { super(ordinal); }
    
///////////////////////////////////////////////////////////////////////// 
// Methods
///////////////////////////////////////////////////////////////////////// 
    
    
    /**
     * if the range is listed based on the month BAbsTime value has a range of 1 to 31 and the month
     * range is 1 to 12.
     * 
     * if the range is listed based on the week of the month then the range is 1 to 6.
     * 
     * however, the java time/date calendar class has a month base of 0 for January and 11 for December. 
     * 
     * @param whatWeek date whose week of the month is wanted
     * @return the week of the month as given by java.util.Calendar
     */
    public static int getWeekOfMonthJava(BAbsTime whatWeek)
    {
        int result = -1;
        
        // The calendar takes the default time zone and locale of the JVM. The locale's first day
        // of the week changes WEEK_OF_MONTH, so the same date can give different results on hosts
        // with different locales.
        final Calendar calendar = Calendar.getInstance();
        final int year = whatWeek.getYear();
        // BAbsTime months run from 1 to 12 while Calendar months run from 0 to 11, hence the minus
        // one. For example, March is 3 in BAbsTime and 2 in Calendar.
        final int month = whatWeek.getMonth().getMonthOfYear() - 1;
        final int day = whatWeek.getDay();
        // Only the year, month and day are set, so the time fields keep the current time of day.
        // That part does not affect the week fields read afterwards.
        calendar.set(year, month, day);
        // WEEK_OF_MONTH counts partial weeks, so a date early in a month can be in week 1 or week
        // 2, and a long month can reach week 6.
        result = calendar.get(Calendar.WEEK_OF_MONTH);
        EnvironetLogging.coreTrace(null,"getWeekOfMonthJava whatWeek=" + whatWeek + ", year=" + year + ", month=" + month + ", day=" + day + ", result=" + result);
        return(result);
    }

    /**
     * if the range is listed based on the month BAbsTime value has a range of 1 to 31 
     * 
     * however, the java time/date calendar class has a month base of 0 for January and 11 for December. 
     * 
     * @param whatWeek date whose day of week in the month is wanted
     * @return the day of week in the month as given by java.util.Calendar
     */
    public static int getDayOfWeekInMonth(BAbsTime whatWeek)
    {
        int result = -1;
        
        // DAY_OF_WEEK_IN_MONTH is (day - 1) / 7 + 1 and does not depend on locale. For example,
        // day 15 gives 3, meaning the third such weekday of the month, and days 29 to 31 give 5.
        final Calendar calendar = Calendar.getInstance();
        final int year = whatWeek.getYear();
        final int month = whatWeek.getMonth().getMonthOfYear() - 1;
        final int day = whatWeek.getDay();
        calendar.set(year, month, day);
        result = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        EnvironetLogging.coreTrace(null,"getDayOfWeekInMonth whatWeek=" + whatWeek + ", year=" + year + ", month=" + month + ", day=" + day + ", result=" + result);
        return(result);
    }

}
