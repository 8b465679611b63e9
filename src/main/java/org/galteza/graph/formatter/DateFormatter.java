/*
 * Picks and formats time-axis ticks for values held as seconds since the epoch, converting to and
 * from Date. The constructor probes the supplied DateFormat to learn which time units its output
 * distinguishes, and those flags gate the finer rules in steps. steps chooses a base step from the
 * span, walks aligned candidates and keeps those on a round calendar value scaled by density. It
 * then skips ticks that repeat the previous label and fits the ends to the range.
 */
package org.galteza.graph.formatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Default date formatter, which chooses between formatting to second, minute, hour etc. depending
 * on the size of the range being examined
 */

public class DateFormatter extends Formatter {
    private DateFormat dateFormat;
    /**
     * Each flag is true when the format's output changes as the instant moves by that unit; steps
     * only applies second, minute and hour rules when the matching flag is set.
     */
    private boolean showSeconds,showMinutes,showHours,showDays,showMonths;


    /**
     * Create a new DateFormatter with the default formatter and a
     * density of 10
     */
    public DateFormatter() {
        this(new SimpleDateFormat("dd MMM yy"),10);
    }
    /**
     * Convenient constructor - a new DateFormatter, with the default format
     * of "dd MMM yy", using the given density
     */
    public DateFormatter(int density) {
        this(new SimpleDateFormat("dd MMM yy"),density);
    }
    /**
     * Construct a new DateFormatter, using the given DateFormat to format instances,
     * and using the default density level of 10
     */
    public DateFormatter(DateFormat dateFormat) {
        this(dateFormat,10);
    }
    /**
     * Construct a new DateFormatter, using the given DateFormat to format instances,
     * and the given density level.
     */
    public DateFormatter(DateFormat dateFormat,int density) {
        this.dateFormat = dateFormat;
        long md = 1012820522000L;
        String sd = this.dateFormat.format(new Date(md));
        // Offsets are in milliseconds: one second, one minute, just over an hour, just over a day
        // and thirty-one days, each enough to cross that unit's boundary.
        showSeconds = !sd.equals(this.dateFormat.format(new Date(md+1000)));
        showMinutes = !sd.equals(this.dateFormat.format(new Date(md+60000)));
        showHours = !sd.equals(this.dateFormat.format(new Date(md+3700000)));
        showDays = !sd.equals(this.dateFormat.format(new Date(md+90100000)));
        showMonths = !sd.equals(this.dateFormat.format(new Date(md+2678400000L)));
        setDensity(density);
    }

    public String format(double x) {
        return dateFormat.format(toDate(x));
    }

    /**
     * Axis values are seconds and Date takes milliseconds; the long cast drops any sub-millisecond
     * fraction.
     */
    public static Date toDate(double x) { return new Date((long)(x * 1000)); }
    public static double toDouble(Date date) { return date.getTime()/1000d; }

    public double[] steps(double minValue,double maxValue) {
        Date start = toDate(minValue);
        Date end = toDate(maxValue);
        // Span in whole seconds, truncated toward zero.
        long rangeSize = (long)(maxValue - minValue);
        // Higher density widens every threshold, so a span lands in a finer rule; with seconds and
        // minutes shown and density 20, a 1000-second span keeps every minute instead of every
        // fifth.
        float scaleFactor = density / 10.0f;
        int stepSize; 
        // Base step is seconds under 30 minutes, minutes under 12 hours, hours under 7 days, else
        // days, each only if the format shows that unit; a 2000-second span with minutes shown
        // thus steps by 60.
        if (showSeconds && rangeSize < 1800) { stepSize = 1; } 
        else if (showMinutes && rangeSize < 43200) { stepSize = 60; } 
        else if (showHours && rangeSize < 604800) { stepSize= 3600; } 
        else { stepSize= 86400; }

        List dateList= new ArrayList();
        String lastLabel = null;
        // Candidates are multiples of stepSize from just above minValue to half a step past
        // maxValue; minValue 100 with step 60 starts at 120, and minValue 120 starts at 180.
        for(long i = ((long)(minValue + stepSize) / stepSize * stepSize); i <= ((long)(maxValue + (stepSize/2))); i += stepSize) {
            Calendar cal = new GregorianCalendar(); cal.setTime(toDate(i));
            if (stepSize == 86400 && cal.get(Calendar.HOUR_OF_DAY) != 0) {
                // Daylight saving can move a daily step off midnight; shift it by the hour offset.
                int by = cal.get(Calendar.HOUR_OF_DAY);
                // Hours 22 and 23 become -2 and -1, so the tick moves forward to the next midnight
                // rather than back nearly a day.
                if (by >= 22) {
                    by = by - 24;
                }
                // Writing the shift into i keeps later candidates on the corrected midnight.
                i -= by*60*60;
                cal.setTime(toDate(i));
            }            
            // Rules run finest to coarsest; the first whose threshold covers rangeSize decides, by
            // requiring a round calendar value such as seconds divisible by 5.
            boolean use = false;
            if (showSeconds && rangeSize <= 15*scaleFactor) {
                use = true;
            } else if (showSeconds && rangeSize <= 60*scaleFactor) {
                if ((cal.get(Calendar.SECOND) % 5) == 0) use = true;
            } else if (showSeconds && rangeSize <= 180*scaleFactor) {
                if ((cal.get(Calendar.SECOND) % 15) == 0) use = true;
            } else if (showSeconds && rangeSize <= 300*scaleFactor) {
                if ((cal.get(Calendar.SECOND) % 30) == 0) use = true;
            } else if (showMinutes && rangeSize <= 900*scaleFactor) {
                if (cal.get(Calendar.SECOND) == 0) use = true;
            } else if (showMinutes && rangeSize <= 3600*scaleFactor) {
                if ((cal.get(Calendar.MINUTE) % 5) == 0 && cal.get(Calendar.SECOND) == 0) use = true;
            } else if (showMinutes && rangeSize <= 7200*scaleFactor) {
                if ((cal.get(Calendar.MINUTE) % 10) == 0 && cal.get(Calendar.SECOND) == 0) use = true;
            } else if (showMinutes && rangeSize <= 10800*scaleFactor) {
                if ((cal.get(Calendar.MINUTE) % 15) == 0 && cal.get(Calendar.SECOND) == 0) use = true;
            } else if (showMinutes && rangeSize <= 21600*scaleFactor) {
                if ((cal.get(Calendar.MINUTE) % 30) == 0 && cal.get(Calendar.SECOND) == 0) use = true;
            } else if (showHours && rangeSize <= 86400*scaleFactor) { 
                if ((cal.get(Calendar.HOUR_OF_DAY) % 2) == 0 && cal.get(Calendar.MINUTE) == 0) use = true;
            } else if (showHours && rangeSize < 345600 *scaleFactor) {
                if ((cal.get(Calendar.HOUR_OF_DAY) % 6) == 0 && cal.get(Calendar.MINUTE) == 0) use = true;
            } else if (showHours && rangeSize <= 518400 *scaleFactor) {
                if ((cal.get(Calendar.HOUR_OF_DAY) % 12) == 0 && cal.get(Calendar.MINUTE) == 0) use = true;
            } else if (rangeSize < 1296000 *scaleFactor) {
                // A stepSize above 3600 means daily steps, already moved onto midnight, so each
                // one is kept.
                if (stepSize > 3600 || cal.get(Calendar.HOUR_OF_DAY) == 0) use = true;
            } else if (rangeSize < 2764800 *scaleFactor) {
                if (((cal.get(Calendar.DATE) % 2) == 1) && cal.get(Calendar.HOUR_OF_DAY) == 0) use = true;
            } else if (rangeSize < 8640000 *scaleFactor) {
                // Day-of-week 1 is Calendar.SUNDAY, giving weekly ticks.
                if (cal.get(Calendar.DAY_OF_WEEK) == 1 && cal.get(Calendar.HOUR_OF_DAY) == 0) use = true;
            } else if (rangeSize < 17280000 *scaleFactor) {
                if ((cal.get(Calendar.DATE) == 1 || cal.get(Calendar.DATE) == 15) && cal.get(Calendar.HOUR_OF_DAY) == 0) use = true;
            } else if (rangeSize < 31708800 *scaleFactor) {
                if (cal.get(Calendar.DATE) == 1 && cal.get(Calendar.HOUR_OF_DAY) == 0) use = true;
            } else if (rangeSize < 63072000 *scaleFactor) {
                if (cal.get(Calendar.DATE) == 1 && (cal.get(Calendar.MONTH)%2) == 0
                        && cal.get(Calendar.HOUR_OF_DAY) == 0) use = true;
            } else if (rangeSize < 189216000 *scaleFactor) {
                if (cal.get(Calendar.DATE) == 1 && (cal.get(Calendar.MONTH)%3) == 0
                        && cal.get(Calendar.HOUR_OF_DAY) == 0) use = true;
            } else if (rangeSize < 380160000 *scaleFactor) {
                if (cal.get(Calendar.DATE) == 1 && (cal.get(Calendar.MONTH)%6) == 0
                        && cal.get(Calendar.HOUR_OF_DAY) == 0) use = true;
            } else if (rangeSize < 473299200 *scaleFactor) {
                if (cal.get(Calendar.DATE) == 1 && cal.get(Calendar.MONTH) == 0
                        && cal.get(Calendar.HOUR_OF_DAY) == 0) use = true;
            } else {
                // Past the table, the year divisor grows with the span: scale factor 1 and a
                // 1,000,000,000-second span give 2 + 1 = 3, keeping only 1 January of years
                // divisible by 3.
                if (cal.get(Calendar.DATE) == 1 && cal.get(Calendar.MONTH) == 0
                        && (cal.get(Calendar.YEAR) % ((int)(rangeSize/(473299200 *scaleFactor))+1)) == 0
                        && cal.get(Calendar.HOUR_OF_DAY) == 0) use = true;
            }
            if (use) { 
                String thisLabel = lastLabel;
                lastLabel = format(i);
                // thisLabel is null on the first kept tick, so that tick is always added; later
                // ticks that print the same label as the one before are skipped.
                if (!lastLabel.equals(thisLabel)) {
                    dateList.add(new Double(i));
                }
            }
        }
        // Ensure the first and last dates aren't very close to the ends
        if (dateList.size() < 2) { // Too few steps: fall back to the ends of the range
            dateList.clear();
            dateList.add(new Double(minValue));
            dateList.add(new Double(maxValue));
        } else {
            double firstDate = ((Double)dateList.get(0)).doubleValue();
            double lastDate = ((Double)dateList.get(dateList.size()-1)).doubleValue();
            if (firstDate != minValue) {
                if (format(minValue).equals(format(firstDate))) {
                    // When minValue has the same label as the first tick, the two would print
                    // alike, so only one entry remains, at the lower value.
                    dateList.set(0,firstDate < minValue ? firstDate : minValue);
                } else if ((firstDate - minValue)/(maxValue-minValue) > 0.035/scaleFactor) {
                    dateList.add(0,new Double(minValue));
                } else {
                    dateList.set(0,minValue);
                }
            }
            if (lastDate != maxValue) {
                if (format(maxValue).equals(format(lastDate))) {
                    // This mirrors the lower end: matching labels keep the higher value, a wide
                    // gap appends maxValue, and a narrow one replaces the last tick.
                    dateList.set(dateList.size()-1, lastDate > maxValue ? lastDate : maxValue);
                } else if ((maxValue - lastDate)/(maxValue - minValue) > 0.035/scaleFactor) {
                    dateList.add(new Double(maxValue));
                } else {
                    dateList.set(dateList.size()-1,maxValue);
                }
            }
        }
        double[] valueList = new double[dateList.size()];
        for(int i=0;i<valueList.length;i++) {
            valueList[i] = ((Double)dateList.get(i)).doubleValue();
        }
        return valueList;
    }

}
