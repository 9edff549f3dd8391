/*
 * Static helpers for JSP pages. They cover yyyy-MM-dd date strings, escaping for HTML and SQL
 * literals, lenient number parsing and formatting, list and delimiter handling, and checkbox
 * tables. The two shared SimpleDateFormat fields are used only inside methods synchronized on the
 * class, and the serial counter is guarded the same way. Many helpers treat input that isBlank
 * accepts (null, whitespace, or the word null) as absent. buildCheckboxTable and
 * collectCheckboxValues work as a pair: the first writes checkboxes named prefix_N plus a
 * prefix_MaxLen hidden field, and the second reads them back into a comma-wrapped string.
 */
package com.lf.lfbase.util;

import com.lf.lfbase.common.BillSettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 有关JSP辅助工具
 */
public final class WebUtil {

    /**
     * SimpleDateFormat keeps mutable state while parsing and formatting, so these shared instances
     * are touched only from synchronized static methods. nowTimestamp and isDateString build their
     * own instances instead.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"), dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Advanced twice per call by generateSerialId and reset to 0 once it passes 999.
     */
    private static int serialCounter = 0;

    /**
     * isImageFile and isFlashFile match these as substrings anywhere in the lowercased name, not
     * only as a trailing extension.
     */
    final private static String[] imageExtensions = { "jpg", "png", "gif", "bmp", "pcx", };
    final private static String[] flashExtensions = { "fla" };

    /**
     * 树形组件辅助 生成 ┕
     * 
     */
    public static String treeIndentHtml(int iDeptID) {
        // Emits three &nbsp; per level followed by the connector glyph. A level of 0 or less
        // yields the glyph alone.
        String s = "";

        for (int i = 0; i < iDeptID; i++) {
            s = s + "&nbsp;&nbsp;&nbsp;";
        }

        s = s + "┕";

        return s;
    }

    public static String nbspIndentForLength(int count) {
        // Negative counts are clamped to 0, which gives an empty string.
        return "&nbsp;&nbsp;&nbsp;".repeat(Math.max(count, 0));
    }

    public static String nbspIndentForLength(String s) {
        String ret = "";

        // Emits one three-space group per full three characters of s, so a length of 7 gives two
        // groups. s must not be null.
        for (int i = 0; i < s.length() / 3; i++) {
            ret = ret + "&nbsp;&nbsp;&nbsp;";
        }

        return ret;

    }

    /**
     * 取今天日期
     * 
     * @return 返回yyyy-MM-dd格式的日期
     */
    public static synchronized String today() {
        return dateFormat.format(new Date());
    }

    /**
     * 求当前日期之后n天的日期text
     */
    public static synchronized String dateAfterDays(int days) {
        Date d = new Date();

        // Adds whole 24-hour spans in milliseconds, and negative days go backwards. The long
        // literal makes the multiplication by days run in long arithmetic.
        d.setTime(new Date().getTime() + (24 * 3600 * 1000L) * days);

        return dateFormat.format(d);
    }

    /**
     * 求date日期之后n天的日期text
     */
    public static synchronized String addDaysToDate(String date, int days) {
        Date d = new Date();
        Date d1 = null;

        try {
            // An unparseable or null date is replaced by the current moment, so bad input yields
            // today plus days.
            d1 = dateFormat.parse(date);
        }

        catch (Exception e) {
            d1 = new Date();
        }

        d.setTime(d1.getTime() + (24 * 3600 * 1000L) * days);

        return dateFormat.format(d);
    }

    /**
     * 返回当前日期时间
     * 
     * @return yyyy-MM-dd HH:mm:ss格式日期
     */
    public static synchronized String nowDateTime() {

        return dateTimeFormat.format(new Date());
    }

    /**
     * 返回当前的年yyyy
     */
    public static String currentYear() {
        // Relies on today() returning yyyy-MM-dd, where characters 0 to 3 are the year.
        return today().substring(0, 4);
    }

    public static String currentMonth() {
        // Characters 5 and 6 of the yyyy-MM-dd text are the month.
        return today().substring(5, 7);
    }

    /**
     * 生成流水号
     * 
     */
    public static synchronized String generateSerialId() {
        String next;
        // The zero padding is computed from the counter before its first increment, and the
        // appended number is the value after it. Starting from 0, the suffix is 0001 and the
        // counter ends at 2; the next call gives 0003.
        next = String.valueOf(System.currentTimeMillis()) + repeatChar('0', 4 - (String.valueOf(serialCounter++).length()))
                + String.valueOf(serialCounter++);

        // Once the counter passes 999 it restarts at 0.
        if (serialCounter > 999) {
            serialCounter = 0;
        }

        return next;
    }

    /**
     * 将换行符换成<br>，空格换成&nbsp;
     */
    public static String toHtmlLineBreaks(String sSql) {
        if (sSql == null)
            return null;

        // Only CRLF pairs become <br>; a lone \n or \r is left as is. Every single space becomes
        // &nbsp;, not just runs of spaces.
        sSql = sSql.replaceAll("\r\n", "<br>");
        /* 取换行符之后，将空格换成&nbsp; */

        sSql = sSql.replaceAll(" ", "&nbsp;");

        return sSql;
    }

    /**
     * 处理SQL语句中的'改为‘’
     * 
     * @param str 表达式
     */
    public static String escapeSqlQuote(String str) {
        if (str == null) {
            return null;
        }

        // Doubles each single quote for use inside a quoted SQL literal, so it's becomes it''s.
        str = str.replaceAll("'", "''");
        return str;
    }

    /**
     * 处理Html语句中的"改为&quot;
     * 
     * @param str 表达式
     */
    public static String escapeHtmlQuote(String str) {
        if (str == null) {
            return null;
        }

        // Only double quotes are replaced; & < and > pass through unchanged, and
        // escapeAngleBrackets handles the angle brackets.
        str = str.replaceAll("\"", "&quot;");
        return str;
    }

    /**
     * 取字符串中最长连续空格的数目
     * 
     * @param str 表达式
     */
    public static int spaceCount(String str) throws Exception {
        // Grows a run of spaces one at a time until it no longer occurs in str, so count ends at
        // the longest run. For "a  b", runs of one and two spaces are found but three is not, so 2
        // is returned.
        int count = -1;
        String s = "";

        if (isBlank(str)) {
            return 0;
        }

        for (int i = 0; i < str.length(); i++) {

            s += " ";
            count++;

            if (str.indexOf(s) < 0) {
                return count;
            }
        }

        return count;
    }

    /**
     * 判断是否为yyyy-MM-dd格式的日期，空串返回true。
     * 
     * @param tar表达式是一个yyyy-MM-dd格式的日期字符串
     * @return true/false 表达式不是日期类型返回false，是日期类型返回true。
     */
    public static boolean isDateString(String tar) throws Exception {

        // A local formatter is used here, so this method needs no synchronization.
        SimpleDateFormat newfmt = new SimpleDateFormat("yyyy-MM-dd");
        boolean flag = true;

        if (tar != null && tar.length() > 0) {

            try {
                // Parsing and then formatting back rejects text the lenient parser accepts but
                // rewrites, such as a day beyond the month's length or a one-digit month, because
                // the round trip no longer equals the input.
                if (tar.equalsIgnoreCase(newfmt.format(newfmt.parse(tar)))) {
                    flag = true;
                } else {
                    flag = false;
                }
            } catch (Exception e) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * 判断字符串是否为整数，空串返回true
     * 
     */
    public static boolean isIntegerString(String s) throws Exception {
        // Blank input, including the word null, counts as a valid integer here; isNumber adds the
        // non-blank check.
        if (isBlank(s)) {
            return true;
        }

        try {
            // Only whether parsing succeeds matters. Values outside int range throw and give
            // false.
            Integer.valueOf(s).intValue();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static boolean isFloatString(String tar) {
        // Blank input is accepted, as in isIntegerString. Float.valueOf also accepts forms such as
        // 1e3, a trailing f or d, NaN and Infinity.
        if (isBlank(tar)) {
            return true;
        }

        try {
            Float.valueOf(tar).floatValue();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * 取当前日期的年份，月份，日期，周数和星期
     */
    public static String[] currentDateParts() throws Exception {

        // The empty string tells splitDateParts to keep the current date.
        return splitDateParts("");
    }

    public static String[] splitDateParts(String sRef) throws Exception {

        // sRef must not be null. An empty string keeps the current moment; otherwise characters
        // 0-3, 5-6 and 8-9 are read as year, month and day by position.
        Calendar calendar = Calendar.getInstance();

        if (!sRef.equalsIgnoreCase("")) {
            // set keeps the current time of day. The calendar is lenient, so an out-of-range day
            // rolls into the following month.
            calendar.set(Integer.valueOf(sRef.substring(0, 4)).intValue(),
                    Integer.valueOf(sRef.substring(5, 7)).intValue() - 1, Integer.valueOf(sRef.substring(8, 10)).intValue());
        }

        String[] ret = new String[5];

        ret[0] = String.valueOf(calendar.get(Calendar.YEAR));
        // MONTH is zero-based, hence the +1. Month, day and week number are padded to two digits.
        ret[1] = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (ret[1].length() == 1) {
            ret[1] = "0" + ret[1];
        }
        ret[2] = String.valueOf(calendar.get(Calendar.DATE));
        if (ret[2].length() == 1) {
            ret[2] = "0" + ret[2];
        }
        // Week numbering follows the default locale's first day of the week and its minimal days
        // in the first week.
        ret[3] = String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR));
        if (ret[3].length() == 1) {
            ret[3] = "0" + ret[3];
        }
        // DAY_OF_WEEK counts from SUNDAY=1, so this gives 0 for Sunday through 6 for Saturday.
        ret[4] = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK) - 1);

        return ret;

    }

    public static String getWeekStartDate(String sRef) throws Exception {
        String sRetData;
        Calendar calendar = Calendar.getInstance();

        // The calendar is non-lenient, so an impossible date in sRef throws when a field is read
        // below instead of rolling over.
        calendar.setLenient(false);

        if (!sRef.equalsIgnoreCase("")) {
            calendar.set(Integer.valueOf(sRef.substring(0, 4)).intValue(),
                    Integer.valueOf(sRef.substring(5, 7)).intValue() - 1, Integer.valueOf(sRef.substring(8, 10)).intValue());
        }

        // Steps back DAY_OF_WEEK-1 days to the Sunday of that week; a Wednesday has DAY_OF_WEEK 4
        // and moves back 3 days. With an empty sRef, addDaysToDate cannot parse it and starts from
        // now, which matches the calendar's current date.
        sRetData = addDaysToDate(sRef, 0 - (calendar.get(Calendar.DAY_OF_WEEK) - 1));

        return sRetData;
    }

    public static String powerOfTen(int tar) {
        int ret = 1;

        // A tar of 0 or less returns "1"; a tar of 3 gives "1000".
        for (int i = 0; i < tar; i++) {
            ret = ret * 10;
        }

        return Integer.toString(ret);
    }

    /**
     * 计算指定日期月份的最后一天(yyyy-MM-dd格式) 如表达式为 2000-02-01，则返回2000-02-29
     * 
     * 
     */
    public static String monthEndDate(String tar) {
        int year, month;

        // Only the length is checked. The year and month are read by position, and non-digits
        // there throw NumberFormatException.
        if (tar == null || tar.length() != 10) {
            return "";
        }

        year = Integer.valueOf(tar.substring(0, 4));
        month = Integer.valueOf(tar.substring(5, 7));

        // Builds the first day of the following month, rolling month 12 into month 1 of the next
        // year, then steps back one day. Month lengths and leap years therefore come from the date
        // parser rather than from a table.
        month++;

        if (month == 13) {
            year++;
            month = 1;
        }

        String ret = String.valueOf(year);

        if (month > 9) {
            ret = ret + "-" + String.valueOf(month) + "-01";
        } else {
            ret = ret + "-0" + String.valueOf(month) + "-01";
        }
        ret = addDaysToDate(ret, -1);

        return ret;
    }

    /**
     * 对日期类型格式进行强制转换(yyyy-MM-dd HH:mm:ss)
     * 
     */
    public static synchronized String formatDateTime(long tar) {

        Date d = new Date();

        // tar is milliseconds since the epoch and is formatted in the default time zone.
        d.setTime(tar);

        return dateTimeFormat.format(d);
    }

    /**
     * 将日期类型对象转换为字符串
     * 
     */
    public static synchronized String formatDate(long tar) {

        Date d = new Date();

        d.setTime(tar);

        return dateFormat.format(d);
    }

    /**
     * 判断字符串是否为空
     * 
     */
    public static boolean isBlank(String tar) {
        // Besides null and whitespace-only text, the word null in any letter case counts as blank,
        // so a String.valueOf of a null object reads as blank too.
        if ((tar == null) || tar.trim().length() == 0 || tar.trim().equalsIgnoreCase("null")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 对数字类型格式进行强制转换
     * 
     * @param str表达式
     */
    public static String formatNumberWithDecimals(String str, int decLen) {
        // Blank or unparseable input formats as 0 by way of parseDoubleSafe.
        double dec = parseDoubleSafe(str);

        String pattern = null;

        pattern = "###,##0.";

        for (int i = 0; i < decLen; i++) {
            pattern += "0";
        }
        // A decLen of 2 builds ###,##0.00, so 1234.5 prints as 1,234.50; a decLen of 0 or less
        // drops the decimal point. DecimalFormat rounds half-even and uses the default locale's
        // separators.
        if (decLen <= 0) {
            pattern = "###,##0";
        }

        DecimalFormat df = new DecimalFormat(pattern);

        // 将dec强制转换为字符串返回
        return df.format(dec);
    }

    /**
     * 在String search中查找String rl，有则不处理，没有则追加到search中去
     * 
     * @param search 字符串
     * @param rl 字符串
     */
    public static void addAllIfAbsent(ArrayList search, String[] rl) {
        // Each element goes through addIfAbsent, so blanks and case-insensitive repeats within rl
        // are also skipped.
        if ((search == null) || (rl == null) || rl.length == 0)
            return;
        for (int i = 0; i < rl.length; i++)
            addIfAbsent(search, rl[i]);
    }

    /**
     * 在String search中查找String rl，有则不处理，没有则追加到search中去
     * 
     * @param search 字符串
     * @param rl 字符串
     */
    public static void addIfAbsent(ArrayList search, String rl) {
        int i;
        if ((search == null) || isBlank(rl))
            return;

        // The comparison ignores case and casts each element to String, so search must hold only
        // Strings; the first spelling added is the one kept.
        for (i = 0; i < search.size(); i++)
            if (((String) search.get(i)).equalsIgnoreCase(rl))
                return;

        search.add(rl);
    }

    /**
     * 把Html标记去除
     * 
     * @param tar 字符串
     */
    public static String stripHtmlTags(String tar) {
        String s = "";
        String before = "<";
        String after = ">";

        // Blank input, including null, returns an empty string rather than null.
        if (isBlank(tar))
            return "";

        S: {

            s = tar;

            while (true) {
                int index1 = s.indexOf(before);
                // Looks for the first > at or after the first <, drops the text from < through >,
                // and rescans from the start. "a<b>c</b>" becomes "ac", while an unclosed < ends
                // the loop and stays in the text.
                int index2 = s.indexOf(after, index1);

                if (index1 < 0 || index2 < 0) {
                    break S;
                } else {
                    s = s.substring(0, index1) +

                    s.substring(index2 + 1, s.length());

                }
            }

        }
        return s;
    }

    public static int indexOfIgnoreCase(String str, String ref[]) {
        int i;

        // Both sides are trimmed and compared ignoring case, and the first matching position or -1
        // is returned. str and every ref entry must be non-null.
        str = str.trim();

        for (i = 0; i < ref.length; i++) {
            if (ref[i].trim().equalsIgnoreCase(str)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 将text中第一个后面紧跟BillSettings.badCharsText中字符的tag所在的标签替换成新的内容
     * 
     * @param text String表达式
     * @param tag String标签
     * @param replacement String内容
     */
    public static String replaceHtmlTagBefore(String text, String tag, String replacement) {
        int index = 0;
        int found = 0;

        String sRet = text;

        index = 0;

        while (true) {
            // A hit counts only if the character right after the tag occurs in
            // BillSettings.badCharsText; otherwise the search continues past it.
            found = sRet.indexOf(tag, index);

            if (found < 0) {
                break;
            }

            index = found + tag.length();

            // A tag at the very end of the text has no following character, so the text is
            // returned unchanged.
            if (index >= sRet.length()) {
                return sRet;
            }

            String s = sRet.substring(index, index + 1);

            if (BillSettings.badCharsText.indexOf(s) < 0) {
                continue;
            }

            // The enclosing <...> is replaced, also when its '<' is at index 0. Either way the first
            // qualifying match ends the search.
            if (found > 0) {
                // start is the last < at or before the tag and end is the first > at or after it,
                // so both brackets are removed with the span. A tag found at position 0 is not
                // replaced but still ends the loop.
                int start = sRet.lastIndexOf("<", found);
                int end = sRet.indexOf(">", found);

                if (start >= 0 && end > 0) {
                    sRet =

                    sRet.substring(0, start) +

                    replacement +

                    sRet.substring(end + 1);
                }
            }
            break;
        } // while

        return sRet;
    }

    public static String replacePathSegment(String sRef, String sTag, String sRep) {

        int index = 0;

        String sRet = sRef;

        // Only the first occurrence of sTag is used, and it must not start at position 0. The text
        // from the nearest / at or before it through the next / after it, both slashes included,
        // is replaced: for a/b/tag/c with sTag tag, the result is a/b + sRep + c. If no / follows
        // the tag, the text is unchanged.
        index = sRef.indexOf(sTag);

        if (index > 0) {

            int start = sRet.lastIndexOf("/", index);

            int end = sRet.indexOf("/", index);

            if (start >= 0 && end > 0) {
                sRet =

                sRet.substring(0, start) +

                sRep +

                sRet.substring(end + 1);

            }

        }

        return sRet;

    }

    public static String zeroFractionPattern(int nDecCount) {

        // Adds nDecCount-1 zeros to the starting one, so 3 gives 0.000 and 1 gives 0.0.
        String s = "0";

        if (nDecCount <= 0) {
            return "0";
        }

        for (int i = 0; i < nDecCount - 1; i++) {
            s = s + "0";
        }

        return "0." + s;

    }

    public static String groupedNumberPattern(int nDecCount) {

        // Same pattern that formatNumberWithDecimals builds; 2 gives ###,##0.00.
        if (nDecCount <= 0) {
            return "###,##0";
        }

        String s = "";
        for (int i = 0; i < nDecCount; i++) {
            s = s + "0";
        }

        return "###,##0." + s;
    }

    public static String formatPlainDecimal(String str, int nDecCount) {

        double dec = parseDoubleSafe(str);

        // Unlike formatNumberWithDecimals this pattern has no grouping, so with 2 decimals 1234.5
        // prints as 1234.50.
        String pattern = "#####0";

        if (nDecCount > 0) {

            pattern = "";

            for (int i = 0; i < nDecCount; i++) {

                pattern = pattern + "0";

            }

            pattern = "#####0." + pattern;

        }

        // 调用DecimalFormat转换字符串
        DecimalFormat df = new DecimalFormat(pattern);

        // 将dec强制转换为字符串返回
        return df.format(dec);
    }

    public static String plainDecimalPattern(int nDecCount) {
        if (nDecCount <= 0) {
            // Matches the pattern formatPlainDecimal builds for the same count.
            return "#####0";
        }

        String pattern = "";
        for (int i = 0; i < nDecCount; i++) {
            pattern = pattern + "0";
        }

        return "#####0." + pattern;

    }

    public static String[] splitTrimmed(String tar, String sep) {
        int i = 0;

        if (isBlank(tar)) {
            return new String[0];
        }

        // StringTokenizer treats every character of sep as a delimiter and drops empty tokens, so
        // "a,,b" gives [a, b]. A whitespace-only token becomes an empty entry after trimming.
        // split, by contrast, keeps empty parts.
        StringTokenizer st = new StringTokenizer(tar, sep);

        String ret[] = new String[st.countTokens()];

        while (st.hasMoreElements()) {

            ret[i++] = ((String) st.nextElement()).trim();
        }

        return ret;
    }

    public static String trimOrEmpty(String tar) {
        // Blank input, including the word null, maps to an empty string.
        if (isBlank(tar)) {
            return "";
        } else {
            return tar.trim();
        }
    }

    public static String[] splitWhitespace(String tar) {
        int i = 0;

        // Splits on space, tab, newline, carriage return and form feed, with no empty tokens. tar
        // must not be null.
        StringTokenizer st = new StringTokenizer(tar);

        String ret[] = new String[st.countTokens()];

        while (st.hasMoreElements()) {

            ret[i++] = (String) st.nextElement();
        }

        return ret;

    }

    public static String nullToEmpty(String obj) {
        if (obj == null) {
            return "";
        } else {
            return obj;
        }
    }

    public static String escapeAngleBrackets(String str) {
        String ret = str;

        // Blank input, including null, is returned as given rather than escaped.
        if (isBlank(str)) {
            return str;
        }

        ret = str.replaceAll("<", "&lt;");

        ret = ret.replaceAll(">", "&gt;");

        return ret;
    }

    public static String repeatChar(char c, int n) {
        StringBuffer sb = new StringBuffer();

        if (n > 0) {
            for (int i = 0; i < n; i++) {
                sb.append(c);
            }
            return sb.toString();
        } else {
            return "";
        }

    }

    public static boolean isImageFile(String tar) {
        boolean b = false;
        // Any name that contains one of the listed strings anywhere counts as a match. tar must
        // not be null.
        String lp = tar.toLowerCase();

        A: {
            for (int i = 0; i < imageExtensions.length; i++) {
                if (lp.indexOf(imageExtensions[i]) > -1) {
                    b = true;
                    break A;
                }
            }
        }

        return b;
    }

    public static boolean isFlashFile(String tar) {
        boolean b = false;
        String lp = tar.toLowerCase();

        A: {
            for (int i = 0; i < flashExtensions.length; i++) {
                if (lp.indexOf(flashExtensions[i]) > -1) {
                    b = true;
                    break A;
                }
            }
        }

        return b;

    }

    public static String getKeyValue(String tar, String key) {

        // Parses comma-separated k=v pairs, so "a=1, b=2" with key b gives "2". Keys and values
        // are trimmed, and pairs with no value, such as a= or a, are dropped. Extra = parts are
        // ignored (a=1=2 gives 1), and a later duplicate key wins. Lookup is case-sensitive, and
        // an absent key returns null.
        StringTokenizer st = new StringTokenizer(tar, ",");

        Map map = new HashMap();

        String key1 = null;
        String value = null;

        while (st.hasMoreElements()) {

            StringTokenizer st1 = new StringTokenizer((String) st.nextElement(), "=");

            key1 = null;
            value = null;

            if (st1.hasMoreElements())
                key1 = ((String) st1.nextElement()).trim();

            if (st1.hasMoreElements())
                value = ((String) st1.nextElement()).trim();

            if (key1 != null && value != null) {
                map.put(key1, value);
            }
        }

        return (String) map.get(key);

    }

    public static String joinWithPrefix(String tar[], String prefix) {
        String ret = "";

        if (tar == null) {
            return ret;
        }

        // Puts prefix before every item and then drops the first character: [a, b] with "," gives
        // ",a,b" and then "a,b". Only one character is removed, so prefix must be one character
        // long. An empty array gives "".
        for (int i = 0; i < tar.length; i++) {
            ret = ret + prefix + tar[i];
        }

        if (!isBlank(ret)) {
            ret = ret.substring(1, ret.length());
        }

        return ret;
    }

    public static String joinWithCommaSuffix(String tar[], String prefix) {
        String ret = "";

        if (tar == null) {
            return ret;
        }

        for (int i = 0; i < tar.length; i++) {
            ret = ret + prefix + tar[i];
        }

        // The result ends with a comma: [a, b] with "," gives ",a,b,", and an empty array gives
        // ",". A null array returns "" without it.
        ret = ret + ",";

        return ret;
    }

    public static double parseDoubleSafe(String tar) {
        if (isBlank(tar)) {
            return 0D;
        }

        // Commas are stripped first so grouped text like 1,234.5 parses. A parse failure prints
        // the stack trace and returns 0, as blank input does.
        String s = tar.replaceAll(",", "");

        double ret = 0;

        try {
            ret = Double.parseDouble(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static float parseFloatSafe(String tar) {
        if (isBlank(tar)) {
            return 0F;
        }

        // Uses the same comma stripping and zero fallback as parseDoubleSafe.
        String s = tar.replaceAll(",", "");

        float ret = 0;

        try {
            ret = Float.valueOf(s).floatValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static int parseIntSafe(String tar) {
        if (isBlank(tar)) {
            return 0;
        }

        int ret = 0;

        try {
            // Parses through Float and truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
            // Commas are not stripped here, so 1,234 fails and yields 0.
            ret = Float.valueOf(tar).intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static String getRequestParamOrZero(String tag, HttpServletRequest req) {
        String ret = req.getParameter(tag);

        // A missing or blank parameter, including the word null, comes back as "0".
        if (WebUtil.isBlank(ret)) {
            return "0";
        }

        return ret;
    }

    public static String replaceAllOccurrences(String source, String find, String repString) {
        if (source == null || source.length() < 1)
            return source;
        // A null or empty find or replacement returns source unchanged, so this method cannot
        // delete text. The match is literal, not a regex.
        if (find == null || find.length() == 0)
            return source;
        if (repString == null || repString.length() == 0)
            return source;
        int e = 0;
        String _repString = null;
        String _source = null;
        for (int s = source.indexOf(find, e); s >= 0; s = source.indexOf(find, e)) {
            _source = source.substring(0, s);
            _repString = source.substring(s + find.length());
            source = _source + repString + _repString;
            // Scanning resumes after the inserted text, so a replacement that contains find is not
            // rescanned: aXa with a replaced by aa gives aaXaa.
            e = s + repString.length();
        }

        return source;
    }

    public static String buildCheckboxTable(String prefix, String seq[], String vals, int colCnt) throws Exception {

        String checkboxClass = "checkbox_normal";
        String strChecked[] = new String[0];

        String tmp = "";
        String strCRLF = "\r\n";

        // seq holds value/label pairs: each even index is a checkbox value and the following odd
        // index is its label. seq must therefore be non-null with even length. A colCnt below 1
        // becomes 1.
        if (colCnt <= 0)
            colCnt = 1;

        // The hidden prefix_MaxLen field records seq.length, so collectCheckboxValues can bound
        // the indices it accepts.
        tmp = tmp + strCRLF +

        "<table>" +

        "<input name=\"" + prefix + "_MaxLen\" " + " type=\"hidden\" " + "  value=\"" + Integer.toString(seq.length) + "\" >" +

        strCRLF;

        if (!isBlank(vals)) {

            // Pre-checked values come from the comma list vals, trimmed. Matching them against seq
            // values is exact and case-sensitive.
            strChecked = splitTrimmed(vals, ",");

        }

        ArrayList checked = new ArrayList();

        for (int idx = 0; idx < strChecked.length; idx++) {

            checked.add(strChecked[idx]);

        }

        // The select-all and invert controls call page functions with this and prefix_. Their
        // names, cb1 and cb2, do not carry the prefix, so collectCheckboxValues never reads them.
        tmp = tmp + " <tr>" + strCRLF

        + " <td align=left><input name=\"cb1\" type=\"checkbox\" id=\"cb1\" value=\"checkbox\" onClick=\"selectMultiAll0  ( this, '"
                + prefix + "_')\"> 全选 </td>" + strCRLF

                + " <td align=left><input name=\"cb2\" type=\"checkbox\" id=\"cb2\" value=\"checkbox\" onClick=\"abselectMultiAll0( this, '"
                + prefix + "_')\"> 反选 </td>" + strCRLF

                + "    </tr>" + strCRLF;

        for (int idx = 0; (seq != null) && (seq.length != 0) && (idx < seq.length); idx += 2) {

            // A new row starts every colCnt pairs, and the previous row is closed first except
            // before the very first row.
            if ((idx / 2) % colCnt == 0) {

                if (idx != 0) {
                    tmp = tmp + "   </tr>" + strCRLF;
                }

                tmp = tmp + "   " + "<tr>" + strCRLF;
            }

            String check = "";

            // Each checkbox is named prefix_N, where N is the even seq index;
            // collectCheckboxValues parses this form back.
            check += "<td align=left>" + "<input name=\"" + prefix + "_" + Integer.toString(idx) + "\" ";

            check += " type=\"checkbox\" ";

            check += "  value=\"" + WebUtil.escapeHtmlQuote(seq[idx]) + "\" ";

            if (checked.contains(seq[idx])) {

                check += " checked";

            }

            check += " class=\"" + checkboxClass + "\"";

            check += "></td>";

            check += "<td align=left nowrap>" + seq[idx + 1] + "</td>" + strCRLF;

            tmp = tmp + check;

        } // end row for.

        // 如果有需要的话，把不足一行的设置为colspan

        if ((seq.length / 2) % colCnt > 0) {
            // Pads the last row with empty two-column cells: 5 pairs in 3 columns leave 2 cells
            // filled on the last row, so one filler cell is added.
            for (int i = 0; i < colCnt - (seq.length / 2) % colCnt; i++)
                tmp = tmp + "<td colspan='2'>&nbsp;</td>" + strCRLF;
        }

        // 加上最后一行的闭标签

        tmp = tmp + "   </tr>" + strCRLF;

        // 加上table 的闭标签.

        tmp = tmp + "</table>" + strCRLF;

        return tmp;
    }

    /** 将输入的checkbox value拼成数据库的可用的字符串形式 ***/
    public static String collectCheckboxValues(String tag, HttpServletRequest req) throws Exception {

        // len is the seq length from the hidden field. A missing or invalid value gives 0, and
        // then no checkbox is accepted.
        int len = parseIntSafe(req.getParameter(tag + "_MaxLen"));

        String prefix = tag + "_";

        TreeMap present = new TreeMap();

        Enumeration names = req.getParameterNames();

        while (names != null && names.hasMoreElements()) {

            String name = (String) names.nextElement();

            if (name == null || !name.startsWith(prefix)) {
                continue;
            }

            // The suffix must be a canonical even integer below len. checkboxIndex rejects
            // prefix_MaxLen itself, as well as suffixes like 02 or +2.
            int idx = checkboxIndex(name.substring(prefix.length()));

            if (idx < 0 || idx >= len || idx % 2 != 0) {
                continue;
            }

            // The TreeMap is keyed on the index, so values come out in seq order whatever the
            // parameter order. Only the first value of each name is read.
            present.put(Integer.valueOf(idx), req.getParameter(name));
        }

        StringBuffer str_org = new StringBuffer();

        // The result is wrapped in commas, such as ,a,b, and is just , when nothing is checked.
        // Blank values are skipped.
        str_org.append(",");

        for (Iterator it = present.values().iterator(); it.hasNext();) {

            String str = (String) it.next();

            if (isBlank(str)) {
                continue;
            }

            str_org.append(str).append(",");

        } // end for

        return str_org.toString();
    }

    private static int checkboxIndex(String s) {
        try {
            int v = Integer.parseInt(s);
            // Converting back through toString accepts only the exact decimal form parseInt would
            // print, so 02, +2 and -0 give -1.
            return Integer.toString(v).equals(s) ? v : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static String toSqlInList(String tar[]) {

        String ret = "";

        if (tar == null || tar.length == 0) {
            // A null or empty array yields a fixed single-quoted literal instead of an empty list.
            return "'11^^$$'";
        }

        for (int i = 0; i < tar.length; i++) {
            if (i > 0)
                ret += ",";

            // Each item is single-quoted with its inner quotes doubled: [a, it's] gives
            // 'a','it''s'.
            ret += ("'" + escapeSqlQuote(tar[i]) + "'");

        }

        return ret;
    }

    public static String toSqlInListFromCsv(String tar) {

        if (isBlank(tar))
            return "'11^^$$'";

        // splitTrimmed drops empty tokens between commas before the items are quoted.
        String tars[] = splitTrimmed(tar, ",");

        return toSqlInList(tars);

    }

    public static int indexOfDuplicate(String values[]) {
        if (values == null || values.length == 0)
        {
          return -1;
        }

        // Compares every ordered pair ignoring case and returns the first index that has a match
        // elsewhere, so [a, B, b] gives 1. Elements must be non-null.
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values.length; j++) {
                if (i != j) {
                    if (values[i].equalsIgnoreCase(values[j])) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }


    /** 以 sep 连接各项，null 项记为空串；sep 可为多个字符。 */
    public static String join(String[] tar, String sep) {
        if (tar == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tar.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            // [a, null, b] joined with ", " gives "a, , b", and an empty array gives "".
            sb.append(tar[i] == null ? "" : tar[i]);
        }
        return sb.toString();
    }

    /** 以字面分隔符 sep 拆分并去掉各项首尾空白；空串返回空数组。 */
    public static String[] split(String tar, String sep) {
        if (isBlank(tar)) {
            return new String[0];
        }
        // Pattern.quote makes sep literal, and the -1 limit keeps empty parts, including trailing
        // ones: "a,,b," gives [a, , b, ]. splitTrimmed, by contrast, drops empty parts.
        String[] parts = tar.split(java.util.regex.Pattern.quote(sep), -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /** 当前时刻的时间戳，可用于文件名。 */
    public static String nowTimestamp() {
        // A new formatter is created per call instead of using the shared fields, so no
        // synchronization is needed. The result is 17 digits, down to milliseconds.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /** 非空的整数串。 */
    public static boolean isNumber(String s) throws Exception {
        // Unlike isIntegerString, blank input is rejected here.
        return !isBlank(s) && isIntegerString(s);
    }
}
