/*
 * Converts between Date and text in a fixed year-month-day T hour:minute:second layout. Output
 * uses the default time zone and appends its offset. Input is accepted only with a +00:00 suffix
 * and is read as UTC. Parsing first checks the text against DATE_FORMAT character by character,
 * then reads fixed substrings. The file also formats dates with simple custom token patterns and
 * as yyyy/MM/dd.
 */
package com.synovan.walgo.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Used as a character template, not a SimpleDateFormat pattern: its 19 characters fix the
     * length and which positions hold digits or separators.
     */
    private static final String DATE_FORMAT = "yyyy-MM-ddTHH:mm:ss";
    private static final String LOGTAG = "DateUtils";

    public static String dateToHttpDateString(Date dt)
    {
        // Appends the default zone's offset at that date, for example +02:00, daylight saving
        // included.
        return dateToString(dt, DATE_FORMAT) + timeZoneToString(dt);

    }

    //parse date pattern: 2012-08-30T13:31:42+00:00
    public static Date parseHttpDate(String date)
    {
        // Null, wrong length or any offset other than +00:00 ends here, e.g.
        // "2012-08-30T13:31:42+02:00" is rejected.
        if (!validateDateFormat(date))
        {
            Log.e(LOGTAG, "Invalid date:" + date);
            throw new WalletRuntimeException("Invalid Date Format: " + date + ". Expected " + DATE_FORMAT + "+00:00");
        }

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        cal.set(Calendar.YEAR, Integer.parseInt(date.substring(0,4)));
        // Calendar months count from zero, so "08" becomes 7, August.
        cal.set(Calendar.MONTH, Integer.parseInt(date.substring(5,7))-1);
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8,10)));
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(11,13)));
        cal.set(Calendar.MINUTE, Integer.parseInt(date.substring(14,16)));
        cal.set(Calendar.SECOND, Integer.parseInt(date.substring(17,19)));
        // getInstance starts from the current time, so without this the leftover milliseconds
        // would end up in the result.
        cal.set(Calendar.MILLISECOND, 0);

        // Fields are set in UTC, so 13:31 UTC read in a +02:00 zone is 15:31 local, daylight
        // saving included.
        return cal.getTime();

    }

    @SuppressWarnings("deprecation")
    private static boolean validateDateFormat(String httpDate)
    {
        boolean valid=false;

        // Needs 25 characters: 19 for the template plus 6 for the offset.
        if (httpDate!=null && httpDate.length() == (DATE_FORMAT.length()+6) && httpDate.endsWith("+00:00"))
        {
            for (int i=0; i<DATE_FORMAT.length(); i++)
            {
                char c=DATE_FORMAT.charAt(i);

                if (c!='-' && c!=':' && c!='T')
                {
                    if (!Character.isDigit(httpDate.charAt(i)))
                        break;
                }
                else
                {
                    if (httpDate.charAt(i)!=c)
                        break;
                }

                // valid is set only on reaching the last template position without a break, so any
                // mismatch leaves it false.
                if (i+1 == DATE_FORMAT.length())
                    valid=true;
            }
        }

        return valid;
    }

    public static String formatDate(String format, Date date)
    {
        // Each token is replaced only at its first occurrence, and tokens are case-sensitive, so
        // MM is the month and mm the minutes. The year is not padded, and the default time zone
        // applies.
        StringBuilder buf=new StringBuilder(format);

        Calendar cal=Calendar.getInstance();

        cal.setTime(date);

        replace(buf, "yyyy", Integer.toString(cal.get(Calendar.YEAR)));
        replace(buf, "dd", intToPaddedString(cal.get(Calendar.DAY_OF_MONTH)));
        replace(buf, "MM", intToPaddedString(cal.get(Calendar.MONTH) + 1));
        replace(buf, "HH", intToPaddedString(cal.get(Calendar.HOUR_OF_DAY)));
        // Calendar.HOUR is 0 at noon and midnight and is shown as 12, e.g. 00:05 gives "12" with
        // "AM".
        replace(buf, "hh", intToPaddedString((cal.get(Calendar.HOUR)==0) ? 12 : cal.get(Calendar.HOUR)));
        replace(buf, "mm", intToPaddedString(cal.get(Calendar.MINUTE)));
        replace(buf, "ss", intToPaddedString(cal.get(Calendar.SECOND)));
        replace(buf, "aa", ((cal.get(Calendar.AM_PM)==Calendar.AM) ? "AM":"PM"));

        return buf.toString();
    }

    private static String intToPaddedString(int i)
    {
        return ((i<10) ? "0" + Integer.toString(i) : Integer.toString(i));
    }

    private static int replace(StringBuilder buf, String toSearch, String replacement)
    {
        int offset=find(buf.toString(), toSearch, 0);

        if (offset==-1)
            return -1;

        buf.delete(offset, offset + toSearch.length());
        buf.insert(offset, replacement);

        return offset;
    }

    private static int find(String str, String toFind, int fromOffset)
    {
        // Returns -1 for an out-of-range start or a search string longer than the text, e.g. any
        // search in an empty string.
        if (fromOffset<0 || fromOffset>=str.length() || str.length()<toFind.length())
            return -1;

        int maxOffset=str.length() - toFind.length(), i=fromOffset;

        for (; i<=maxOffset; i++)
        {
            if (str.startsWith(toFind, i))
                return i;
        }

        return -1;
    }

    private static String dateToString(Date dt, String format)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        // The format argument only guards the call; the layout below is fixed in code, and the
        // year is unpadded.
        if (!DATE_FORMAT.equals(format))
            throw new UnsupportedOperationException("Unsupported Date format:" + format);

        StringBuilder sb = new StringBuilder(format.length());

        sb.append(cal.get(Calendar.YEAR)).append('-');
        appendPaddedNumber(sb, cal.get(Calendar.MONTH) + 1).append('-');
        appendPaddedNumber(sb, cal.get(Calendar.DAY_OF_MONTH)).append('T');
        appendPaddedNumber(sb, cal.get(Calendar.HOUR_OF_DAY)).append(':');
        appendPaddedNumber(sb, cal.get(Calendar.MINUTE)).append(':');
        appendPaddedNumber(sb, cal.get(Calendar.SECOND));

        return sb.toString();
    }

    private static StringBuilder appendPaddedNumber(StringBuilder sb, int num)
    {
        if (num<10) sb.append('0');
        sb.append(num);

        return sb;
    }

    private static String timeZoneToString(Date dt)
    {
        // getOffset returns milliseconds including daylight saving, e.g. -19,800,000 ms becomes
        // -330 minutes and then "-05:30".
        int offsetMinutes=TimeZone.getDefault().getOffset(dt.getTime())/1000/60;

        StringBuilder sb = new StringBuilder(32);

        sb.append((offsetMinutes<0) ? '-' : '+');
        offsetMinutes=Math.abs(offsetMinutes);
        int hours = offsetMinutes / 60;
        int minutes = offsetMinutes % 60;

        appendPaddedNumber(sb,hours).append(':');
        appendPaddedNumber(sb,minutes);

        return sb.toString();
    }

    /**
     * Multiplied in int arithmetic to 86,400,000, which fits without overflow before widening to
     * long.
     */
    public static final long DAY_MILLIS=1000 * 60 * 60 * 24;

    public static String dateToyyyymmdd (Date dt)
    {
        // A new formatter on each call, using the default time zone and locale.
        SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd");
        return ft.format(dt);
    }
}
