/*
 * Builds the HTML fragments and runs the SQL behind attendance scheduling, workday calendars,
 * punch-card import and payroll upkeep, all as static methods driven by HttpServletRequest
 * parameters. The page builders return a two-element array: the first entry holds the filter
 * controls (department, year, month and shift selects made by buildSelect), and the second holds a
 * calendar or a checkbox grid. The matching save methods read back the hidden fields and checkbox
 * names those grids emit, so the "rq" plus two-digit day naming (plus a person id in the shift
 * grid) must stay the same on both sides. Reads go through SqlQuery, single statements or
 * statement batches through SqlUpdater, and stored-procedure calls through SqlRunner, with
 * request-derived text passed through escapeSql before it is spliced into SQL.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.LowerCaseMap;
import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.common.OptionSource;
import com.lf.lfbase.common.UserLogin;
import com.lf.lfbase.create.TableBuilder;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlRunner;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.UploadRequestParser;
import com.lf.lfbase.util.WebUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

/**
 * Has only static methods and no fields, so calls share no in-memory state; everything that lasts
 * between requests lives in the database tables named in the SQL.
 */
public final class AttendanceHtml {
    /**
     * Returns "prompt：<select …>" filled with the options the current user may see for optionCode,
     * preselecting selectedValue; used by every page builder here for the year (nd), month (yf),
     * department (bm) and shift (bb) selects.
     */
    public static String buildSelect(String optionCode, String fieldName, String prompt,
            String selectedValue, HttpServletRequest request, String extraSelectText)
            throws Exception {
        // extraSelectText is placed inside the opening tag as-is, which is how callers attach
        // attributes such as an onChange handler; pass "" when none is wanted.
        String html = new StringBuilder().append(prompt).append("：")
            .append("<select name='").append(fieldName).append("'  ")
            .append(extraSelectText).append("  > ").toString();
        // The result is read as alternating value/label entries, so options[0] is a value and
        // options[1] its label; the loop below steps by 2 and reads options[i + 1], so the array
        // must have an even length.
        String[] options = OptionService.getOptionsForUser(optionCode, request);
        OptionSource source = OptionService.getOptionSource(optionCode);
        String dataType = source.optionType;
        // A null or empty option list is treated as missing permission and aborts the whole page
        // with an LFException rather than rendering an empty select.
        if (null == options || 0 == options.length) {
            throw new LFException("没有权限，请进行相应授权。");
        }
        else {
            // The leading option has value '', so leaving the select untouched submits an empty
            // string, which the callers' WebUtil.isBlank checks treat as "not chosen".
            html = new StringBuilder().append(html).append("<option value=''>请选择</option>").toString();
            for (int i = 0; i < options.length; i += 2) {
                // Matching is case-insensitive, and a null selectedValue preselects nothing
                // because equalsIgnoreCase(null) returns false.
                html = new StringBuilder().append(html).append("<option value='").append(options[i]).append("'")
                    .append((options[i].equalsIgnoreCase(selectedValue) ? "selected" : "")).append(" >").toString();
                // The indent width comes from countSegments of the option value, so deeper values
                // in a tree-type list get a longer run of spaces before their label.
                String nbsp = WebUtil.nbspIndentForLength(source.countSegments(options[i]));
                // tree-style option lists are indented unless the label already carries the indent
                if (dataType.equalsIgnoreCase("2") && options[i + 1].indexOf(nbsp) < 0) {
                    html = new StringBuilder().append(html).append(nbsp).append(options[i + 1])
                        .append("</option>").toString();
                }
                else {
                    html = new StringBuilder().append(html).append(options[i + 1]).append("</option>")
                        .toString();
                }
            }

        }

        // Closes the select; the returned text ends with "</select> " so consecutive selects are
        // separated by a space.
        return html = new StringBuilder().append(html).append("</select> ").toString();
    }

    /**
     * Returns just the year and month selects; a blank nd defaults to WebUtil.currentYear and a
     * blank yf to WebUtil.currentMonth, and these defaults only choose which option is
     * preselected.
     */
    public static String buildYearMonthSelects(HttpServletRequest request) throws Exception {
        String html = "";
        String year = request.getParameter("nd");
        if (WebUtil.isBlank(year) == true) {
            year = WebUtil.currentYear();
        }

        html = new StringBuilder().append(html).append(buildSelect("11884402013800027",
                                                                   "nd", "年", year, request, ""))
            .toString();
        String month = request.getParameter("yf");
        if (WebUtil.isBlank(month) == true) {
            month = WebUtil.currentMonth();
        }

        html = new StringBuilder().append(html).append(buildSelect("017", "yf", "月", month,
                                                                   request, "")).toString();
        return html;
    }

    /**
     * Returns {controls, result}: controls holds the bm, ry, nd and yf selects plus a submit
     * button, and result holds either a month calendar for the chosen ry or a message. The
     * calendar form depends on the sfpb value of the person's category.
     */
    public static String[] buildAttendanceCalendar(HttpServletRequest request)
            throws Exception {
        String[] html = new String[2];
        html[0] = "";
        html[1] = "";
        String newline = "\r\n";
        // A blank bm becomes "", so the select shows no preselection and the person query below
        // matches only rs_da rows whose a08 is ''.
        String bm = request.getParameter("bm");
        if (WebUtil.isBlank(bm) == true) {
            bm = "";
        }

        // The onChange attribute calls a page script function getNewSelectContent with the bm and
        // ry form fields, so the person list can change when the department changes.
        html[0] = new StringBuilder().append(html[0]).append("请选择").append(buildSelect("000",
                                                                                       "bm", "部门", bm,
                                                                                       request,
                                                                                       " onChange=\"getNewSelectContent(document.form1.bm,document.form1.ry,'qtyg','a08','0')\" "))
            .toString();
        String ry = request.getParameter("ry");
        // The label column is built in SQL with + concatenation as "(" + a01 + ")" + a02, and the
        // rows come back as id/label pairs that the loop below reads two at a time.
        String sql =
                 new StringBuilder().append("select id,'('+a01+')'+a02 from rs_da where a08 = '").append(escapeSql(bm))
            .append("'  order by a01 ").toString();
        String[] ryxx = SqlQuery.queryRows(sql);

        html[0] = new StringBuilder().append(html[0])
            .append("人员：<select name='ry' > ").toString();

        html[0] = new StringBuilder().append(html[0])
            .append("<option value=''>请选择</option>").toString();
        // A null ry (first visit) preselects no person, because equalsIgnoreCase(null) is false.
        for (int i = 0; i < ryxx.length; i += 2) {
            html[0] = new StringBuilder().append(html[0]).append("<option value='").append(ryxx[i])
                .append("'").append((ryxx[i].equalsIgnoreCase(ry) ?
                                     "selected" : ""))
                .append(" >").append(ryxx[(i + 1)]).append("</option>").toString();
        }

        html[0] = new StringBuilder().append(html[0]).append("</select> ").toString();
        String year = request.getParameter("nd");
        if (WebUtil.isBlank(year) == true) {
            year = WebUtil.currentYear();
        }

        html[0] = new StringBuilder().append(html[0]).append(buildSelect("11884402013800027",
                                                                         "nd", "年", year, request,
                                                                         "")).toString();
        String month = request.getParameter("yf");
        if (WebUtil.isBlank(month) == true) {
            month = WebUtil.currentMonth();
        }

        html[0] = new StringBuilder().append(html[0]).append(buildSelect("017", "yf", "月", month,
                                                                         request, "")).toString();

        html[0] =
                new StringBuilder().append(html[0]).append("<input type='submit' value='确定'> ")
            .toString();

        // Re-reads the raw nd and yf parameters, so the defaults applied above only preselect
        // options; on a request without nd, yf or ry the result area holds the no-record message
        // instead of a calendar.
        year = request.getParameter("nd");
        month = request.getParameter("yf");
        if ((WebUtil.isBlank(ry) == true) || (WebUtil.isBlank(year) == true) ||
                (WebUtil.isBlank(month) == true)) {
            html[1] = "没有排班结果记录！";

            return html;
        }

        // last day of the month, as a two-digit day
        sql =
                  new StringBuilder().append("select substring ( convert(varchar(10),dateadd(day,-1, (dateadd(month,1, '")
            .append(escapeSql(year)).append("-").append(escapeSql(month)).append("-").append("01").append("'))),20),9,10)")
            .toString();

        String[] days = SqlQuery.queryRows(sql);
        // The query takes the first of the next month, steps back one day, formats it with style
        // 20 into varchar(10) as yyyy-mm-dd, and keeps characters 9-10, the day; for month 04 that
        // is "30", so day = 30. The query must return a row or days[0] fails.
        int day = Integer.parseInt(days[0]);
        // Counts the rs_sz_jr ids that start with "year-month"; only when none exist is the stored
        // procedure rs_sz_jr_default called to seed the month, so a month that already has rows is
        // never reseeded here.
        sql =
                  new StringBuilder().append("select count(*) from rs_sz_jr where id like '")
            .append(escapeSql(year)).append("-").append(escapeSql(month)).append("%'").toString();
        String[] tmp = SqlQuery.queryRows(sql);
        if ((tmp == null) || (tmp.length < 1) ||
                (WebUtil.parseIntSafe(tmp[0]) < 1)) {
            sql =
                     new StringBuilder().append("  exec rs_sz_jr_default '").append(escapeSql(year)).append("' ,'")
                .append(escapeSql(month)).append("' ").toString();
            SqlUpdater.executeUpdate(sql);
        }

        sql =
            new StringBuilder().append("select id from rs_sz_jr where id like  '").append(escapeSql(year))
            .append("-").append(escapeSql(month)).append("%'").toString();
        String[] rq = SqlQuery.queryRows(sql);
        // Keyed by the full rs_sz_jr id text; the lookup below builds "year-month-dd" from the
        // request's nd and yf as submitted, so those must match the stored text exactly, with the
        // day zero-padded to two digits.
        LowerCaseMap map = new LowerCaseMap();
        for (int i = 0; i < rq.length; i++) {
            map.putIgnoreCase(rq[i], rq[i]);
        }

        // Reads sfpb from the category (rs_sz_rylb.lbbh) that the chosen person's rs_da.rylb
        // points at; the first row decides which calendar is drawn.
        sql =
                  new StringBuilder().append("select sfpb from rs_sz_rylb  a,rs_da b where a.lbbh = b.rylb and b.id = '")
            .append(escapeSql(ry)).append("'").toString();

        String[] lb = SqlQuery.queryRows(sql);

        // No matching category row means no calendar; the message asks for the person's attendance
        // category to be defined first.
        if ((lb == null) || (lb.length < 1)) {
            html[1] = "此人的考勤类别没有定义，请先定义此人的考勤类别！";

            return html;
        }

        // sfpb "0" draws one calendar from rs_sz_jr; any other value draws one calendar row per bb
        // found in rs_kq_pb for the department and month.
        if (lb[0].equalsIgnoreCase("0") == true) {
            html[1] = ("<table class=\"ck_ch_table\">" + newline);
            html[1] = (html[1] + "<tr>" + "<td >");
            html[1] = (html[1] + "&nbsp;日&nbsp;&nbsp;&nbsp;" +
                       "一&nbsp;&nbsp;&nbsp;" + "二&nbsp;&nbsp;&nbsp;" + "三&nbsp;&nbsp;&nbsp;" +
                       "四&nbsp;&nbsp;&nbsp;" + "五&nbsp;&nbsp;&nbsp;" + "六" + "<br>");

            // index 4 is the weekday of the first day of the month (0 = Sunday)
            String[] tmpDate = WebUtil.splitDateParts(new StringBuilder().append(year)
                .append("-").append(month).append("-").append("01").toString());

            // d is the number of blank cells before day 1 (0 for Sunday up to 6); each blank is
            // five non-breaking spaces, roughly the width of one day cell.
            int d = Integer.parseInt(tmpDate[4]);
            for (int j = 0; j < d; j++) {
                html[1] = (html[1] + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            }

            String v = "";
            // Days run from 1 to the month's last day and are zero-padded ("05") so they match the
            // stored date text.
            for (int j = 1; j <= day; j++) {
                v = "";
                if (j < 10)
                    v = new StringBuilder().append("0").append(Integer.toString(j)).toString();
                else {
                    v = Integer.toString(j);
                }
                // In this branch a day listed in rs_sz_jr is shown plain, and a day missing from
                // it is shown in red.
                if (map.containsKey(new StringBuilder().append(year).append("-")
                    .append(month).append("-").append(v).toString()) ==
                    true)
                    html[1] =
                            new StringBuilder().append(html[1]).append("&nbsp;")
                        .append(v).append("&nbsp;&nbsp;").toString();
                else {
                    html[1] =
                            new StringBuilder().append(html[1])
                        .append("<span style=\"color:red;\">&nbsp;").append(v)
                        .append("&nbsp;&nbsp;</span>").toString();
                }
                // j - j / 7 * 7 is j mod 7, so a line break follows the day whose cell position d
                // + j is a multiple of 7; with d = 3 breaks come after days 4, 11, 18 and 25.
                if (j - j / 7 * 7 == 7 - d) {
                    html[1] = new StringBuilder().append(html[1]).append(" <br> ")
                        .toString();
                }
                // With d = 0, 7 - d is 7, which j mod 7 never reaches, so this second test breaks
                // after days 7, 14, 21 and 28 instead.
                if ((d == 0) && (j - j / 7 * 7 == 0))
                    html[1] = new StringBuilder().append(html[1]).append(" <br> ")
                        .toString();
            }
            html[1] =
                    new StringBuilder().append(html[1]).append(" </td></tr>").append(newline)
                .toString();
            html[1] =
                    new StringBuilder().append(html[1]).append("</table>").append("").toString();
        } else {
            // Collects the distinct bb values scheduled for the whole department in the month;
            // each becomes one table row, whether or not the chosen person has days in it.
            sql =
                      new StringBuilder().append("select distinct bb from rs_kq_pb where rq like '")
                .append(escapeSql(year)).append("-").append(escapeSql(month)).append("%' and bm_id = '")
                .append(escapeSql(bm)).append("'").toString();

            String[] bb = SqlQuery.queryRows(sql);

            // Reuses the map from the rs_sz_jr step, now keyed by two-digit day rather than full
            // date.
            map.clear();
            html[1] = ("<table class=\"ck_ch_table\">" + newline);
            for (int i = 0;
                    (bb != null) && (i < bb.length); i++) {
                // Cleared for every bb so each row colours only the days booked under its own bb.
                map.clear();
                // substring(rq,9,10) keeps the day part of the stored yyyy-mm-dd text, so the keys
                // are two-digit days such as "05", matching v below.
                sql =
                          new StringBuilder().append("select distinct substring (rq,9,10) from rs_kq_pb  where rq like '")
                    .append(escapeSql(year)).append("-").append(escapeSql(month)).append("%' and  ry_id = '")
                    .append(escapeSql(ry)).append("' and bb = '").append(escapeSql(bb[i])).append("'").toString();

                // The rows are the days on which this person is scheduled under bb[i] in the
                // chosen month.
                tmp = SqlQuery.queryRows(sql);
                for (int j = 0;
                        (tmp != null) && (j < tmp.length); j++) {
                    map.putIgnoreCase(tmp[j], tmp[j]);
                }

                html[1] = new StringBuilder().append(html[1]).append("<tr>").toString();

                html[1] =
                        new StringBuilder().append(html[1]).append("<td  align=center  > ")
                    .append(bb[i]).toString();
                html[1] = new StringBuilder().append(html[1]).append("</td > ").toString();

                html[1] = new StringBuilder().append(html[1]).append("<td > ").toString();

                html[1] = (html[1] + "&nbsp;日&nbsp;&nbsp;&nbsp;" +
                           "一&nbsp;&nbsp;&nbsp;" + "二&nbsp;&nbsp;&nbsp;" + "三&nbsp;&nbsp;&nbsp;" +
                           "四&nbsp;&nbsp;&nbsp;" + "五&nbsp;&nbsp;&nbsp;" + "六" + "<br>");

                String[] tmpDate =
                             WebUtil.splitDateParts(new StringBuilder().append(year).append("-")
                    .append(month).append("-").append("01").toString());

                // The first-day weekday is recomputed for every bb row; it is the same value each
                // time because year and month do not change.
                int d = Integer.parseInt(tmpDate[4]);
                for (int j = 0; j < d; j++) {
                    html[1] = (html[1] + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                }

                String v = "";
                for (int j = 1; j <= day; j++) {
                    v = "";
                    if (j < 10)
                        v = new StringBuilder().append("0").append(Integer.toString(j)).toString();
                    else {
                        v = Integer.toString(j);
                    }
                    // Here red marks a day on which the person is scheduled under this bb, the
                    // opposite of the sfpb "0" branch, where red marks a day absent from rs_sz_jr.
                    if (map.containsKey(v) == true)
                        html[1] =
                                new StringBuilder().append(html[1])
                            .append("<span style=\"color:red;\">&nbsp;").append(v)
                            .append("&nbsp;&nbsp;</span>").toString();
                    else {
                        html[1] =
                                new StringBuilder().append(html[1]).append("&nbsp;")
                            .append(v).append("&nbsp;&nbsp;").toString();
                    }
                    if (j - j / 7 * 7 == 7 - d) {
                        html[1] = new StringBuilder().append(html[1]).append(" <br> ")
                            .toString();
                    }
                    if ((d == 0) && (j - j / 7 * 7 == 0))
                        html[1] = new StringBuilder().append(html[1]).append(" <br> ")
                            .toString();
                }
                html[1] = new StringBuilder().append(html[1]).append("</td>").toString();
                html[1] =
                        new StringBuilder().append(html[1]).append(" </tr>").append(newline)
                    .toString();
            }
            // With no bb rows the result is only the message; the table opening written at the
            // start of this branch is discarded.
            if ((bb == null) || (bb.length == 0))
                html[1] = "没有排班结果记录！";
            else
                html[1] =
                        new StringBuilder().append(html[1]).append("</table>").append("")
                    .toString();
        }
        return html;
    }

    /**
     * Returns {controls, grid}: controls holds the bm, nd, yf and bb selects and a submit button,
     * and grid holds, for each day of the month, a row of person checkboxes plus the script and
     * hidden fields that saveShiftRecords needs. The grid stays "" unless a leaf department with
     * eligible people is chosen.
     */
    public static String[] buildShiftEditor(HttpServletRequest request)
            throws Exception {
        String[] html = new String[2];
        html[0] = "";
        html[1] = "";
        String newline = "\r\n";
        String bm = request.getParameter("bm");
        if (WebUtil.isBlank(bm) == true) {
            bm = "";
        }

        html[0] = new StringBuilder().append(html[0]).append("请选择").append(buildSelect("000",
                                                                                       "bm", "部门", bm,
                                                                                       request,
                                                                                       ""))
            .toString();

        String year = request.getParameter("nd");
        if (WebUtil.isBlank(year) == true) {
            year = WebUtil.currentYear();
        }

        html[0] = new StringBuilder().append(html[0]).append(buildSelect("11884402013800027",
                                                                         "nd", "年", year, request,
                                                                         "")).toString();
        String month = request.getParameter("yf");
        if (WebUtil.isBlank(month) == true) {
            month = WebUtil.currentMonth();
        }

        html[0] = new StringBuilder().append(html[0]).append(buildSelect("017", "yf", "月", month,
                                                                         request, "")).toString();
        // bb is not defaulted, so the shift select starts unselected until the form has been
        // submitted once.
        String bb = request.getParameter("bb");
        html[0] =
                new StringBuilder().append(html[0]).append(buildSelect("rs_sz_bb", "bb", "班别",
                                                                       bb,
                                                                       request, ""))
            .toString();

        html[0] =
                new StringBuilder().append(html[0]).append("<input type='submit' value='确定'> ")
            .toString();

        // Re-reads the raw nd and yf, so the grid appears only when bm, nd, yf and bb all arrived
        // in the request; otherwise just the controls are returned.
        year = request.getParameter("nd");
        month = request.getParameter("yf");
        if ((WebUtil.isBlank(bm) == true) || (WebUtil.isBlank(year) == true) ||
                (WebUtil.isBlank(month) == true) ||
                (WebUtil.isBlank(bb) == true)) {
            return html;
        }

        // only leaf departments can be scheduled
        String sql =
                  new StringBuilder().append("select id from xt_bm where id like '").append(escapeSql(bm))
            .append("%' and len(id)> len ('").append(escapeSql(bm)).append("')").toString();
        // Any xt_bm id that begins with bm and is longer is a child; for bm "01" an id "0101"
        // returns a row here and the method stops, leaving the grid empty.
        String[] bm_jg = SqlQuery.queryRows(sql);
        if ((bm_jg != null) && (bm_jg.length > 0)) {
            return html;
        }

        sql =
                  new StringBuilder().append("select substring ( convert(varchar(10),dateadd(day,-1, (dateadd(month,1, '")
            .append(escapeSql(year)).append("-").append(escapeSql(month)).append("-").append("01").append("'))),20),9,10)")
            .toString();

        String[] days = SqlQuery.queryRows(sql);
        // Uses the same last-day query as buildAttendanceCalendar, so day is the count of rows the
        // grid will have.
        int day = Integer.parseInt(days[0]);
        LowerCaseMap map = new LowerCaseMap();
        // Keys are rq and ry_id run together in SQL with no separator (date text immediately
        // followed by the person id); the lookup below builds the key the same way from year,
        // month, two-digit day and id.
        sql =
                  new StringBuilder().append("select rq+ry_id from rs_kq_pb where rq like '")
            .append(escapeSql(year)).append("-").append(escapeSql(month)).append("%' and bm_id = '")
            .append(escapeSql(bm)).append("' and bb_id = '").append(escapeSql(bb)).append("'").toString();

        String[] rq = SqlQuery.queryRows(sql);
        for (int i = 0; i < rq.length; i++) {
            map.putIgnoreCase(rq[i], rq[i]);
        }

        // People listed are those in rs_da with a08 equal to bm whose category has sfpb '1' and
        // whose a14 is not '002', ordered by a01; rows come back as id/label pairs.
        sql =
                  new StringBuilder().append("select a.id,'('+a01+')'+a.a02 from rs_da a,rs_sz_rylb b where a08 = '")
            .append(escapeSql(bm))
            .append("'  and a.rylb = b.lbbh and sfpb = '1' and  a14 <>'002' order by a01")
            .toString();

        String[] ry = SqlQuery.queryRows(sql);
        // Fewer than two entries means not even one id/label pair, so no grid is built.
        if ((ry == null) || (ry.length < 2)) {
            return html;
        }

        html[1] = ("<table class=\"ck_ch_table\">" + newline);
        // The script text grows by one JavaScript function per day and is appended once, after the
        // closing table tag.
        String script = "<SCRIPT LANGUAGE='JavaScript'>   <!-- \r\n";
        for (int i = 1; i <= day; i++) {
            String k = "";
            if (i < 10)
                k = new StringBuilder().append("0").append(Integer.toString(i)).toString();
            else {
                k = Integer.toString(i);
            }

            html[1] = new StringBuilder().append(html[1]).append("<tr>").toString();
            html[1] = new StringBuilder().append(html[1]).append("<td > ").toString();

            // The per-day "反选" checkbox is named "x" + day and calls _select_all_ + day, the
            // function defined for that day in the script below.
            html[1] =
                    new StringBuilder().append(html[1]).append(k)
                .append("&nbsp;<input type='checkbox' name='x").append(k)
                .append("' onclick='_select_all_").append(k)
                .append("()'>反选&nbsp;&nbsp;").toString();

            html[1] = new StringBuilder().append(html[1]).append("</td>").toString();

            html[1] = new StringBuilder().append(html[1]).append("<td > ").toString();

            // Each generated function flips every person's checkbox for that day one by one,
            // checked to unchecked and unchecked to checked, rather than setting all boxes to one
            // state.
            script =
                    new StringBuilder().append(script)
                .append("function _select_all_").append(k).append("(){\r\n").toString();

            // ry.length / 2 is the number of people; a person's box is named "rq" + two-digit day
            // + id, the layout saveShiftRecords takes apart, and it starts checked when the map
            // holds that date and id.
            for (int j = 0; j < ry.length / 2; j++) {
                if (map.containsKey(new StringBuilder().append(year).append("-")
                    .append(month).append("-").append(k).append(ry[(j * 2)]).
                    toString()) == true)
                    html[1] =
                            new StringBuilder().append(html[1])
                        .append("<input type='checkbox' name='rq").append(k)
                        .append(ry[(j * 2)]).append("' checked>")
                        .append(ry[(j * 2 + 1)]).toString();
                else {
                    html[1] =
                            new StringBuilder().append(html[1])
                        .append("<input type='checkbox' name='rq").append(k)
                        .append(ry[(j * 2)]).append("' >").append(ry[(j * 2 + 1)])
                        .toString();
                }

                // j mod 5 == 4 inserts a line break after every fifth person (j = 4, 9, 14 …).
                if (j - j / 5 * 5 == 4) {
                    html[1] = new StringBuilder().append(html[1]).append(" <br> ")
                        .toString();
                }

                // getElementsByName(...)[0] is the first element with that name, which is the
                // person checkbox written above for this day and id.
                script =
                        new StringBuilder().append(script)
                    .append("if (document.getElementsByName(\"rq").append(k)
                    .append(ry[(j * 2)]).append("\")[0].checked==true) { \r\n")
                    .toString();

                script =
                        new StringBuilder().append(script)
                    .append("document.getElementsByName(\"rq").append(k)
                    .append(ry[(j * 2)]).append("\")[0].checked=false;\r\n")
                    .toString();

                script =
                        new StringBuilder().append(script).append("} else {\r\n").toString();

                script =
                        new StringBuilder().append(script)
                    .append("document.getElementsByName(\"rq").append(k)
                    .append(ry[(j * 2)]).append("\")[0].checked=true;\r\n")
                    .toString();

                script = new StringBuilder().append(script).append("}\r\n").toString();
            }

            html[1] =
                    new StringBuilder().append(html[1]).append(" </td></tr>").append(newline)
                .toString();
            script = new StringBuilder().append(script).append("}\r\n").toString();

            // Each day row is followed by a row with two cells of spaces, giving a gap between
            // days.
            html[1] = new StringBuilder().append(html[1]).append("<tr>").toString();

            html[1] = new StringBuilder().append(html[1]).append("<td > ").toString();

            html[1] = (html[1] + "&nbsp;&nbsp;&nbsp;");

            html[1] = new StringBuilder().append(html[1]).append("</td>").toString();

            html[1] = new StringBuilder().append(html[1]).append("<td > ").toString();

            html[1] = (html[1] + "&nbsp;&nbsp;&nbsp;");

            html[1] =
                    new StringBuilder().append(html[1]).append(" </td></tr>").append(newline)
                .toString();
        }

        // Closes the script after the loop, so a function exists for every day from 01 to the last
        // day before the script is appended.
        script =
                new StringBuilder().append(script).append("//--> </SCRIPT>\r\n").toString();

        html[1] =
                new StringBuilder().append(html[1]).append("</table>").append(script)
            .toString();

        // These hidden fields send bm, nd, yf and bb back with the checkboxes, because
        // saveShiftRecords returns at once if any of them is blank; only bb is passed through
        // escapeHtml.
        html[1] =
                new StringBuilder().append(html[1]).append("<input type='hidden' name='bm' value='")
            .append(bm).append("'>").append(newline).toString();
        html[1] =
                new StringBuilder().append(html[1]).append("<input type='hidden' name='nd' value='")
            .append(year).append("'>").append(newline).toString();
        html[1] =
                new StringBuilder().append(html[1]).append("<input type='hidden' name='yf' value='")
            .append(month).append("'>").append(newline).toString();
        html[1] =
                new StringBuilder().append(html[1]).append("<input type='hidden' name='bb' value='")
            .append(escapeHtml(bb)).append("'>").append(newline).toString();

        return html;
    }

    /**
     * Replaces every rs_kq_pb row for the submitted month, department and bb with one row per
     * checked "rq" + day + person-id box from the buildShiftEditor grid, adding names, shift
     * details and the current user.
     */
    public static void saveShiftRecords(HttpServletRequest request)
            throws Exception {
        String bm = request.getParameter("bm");
        String year = request.getParameter("nd");
        String month = request.getParameter("yf");
        String bb = request.getParameter("bb");
        // Any missing filter value ends the call silently, with nothing deleted or inserted.
        if ((WebUtil.isBlank(bm) == true) || (WebUtil.isBlank(year) == true) ||
                (WebUtil.isBlank(month) == true) ||
                (WebUtil.isBlank(bb) == true)) {
            return;
        }

        LowerCaseMap ryid_a01 = new LowerCaseMap();
        LowerCaseMap ryid_a02 = new LowerCaseMap();
        // Rows come back as id/a01/a02 triples; the two maps below let each checkbox's person id
        // be turned into its a01 and a02 text.
        String sql =
                  new StringBuilder().append("select id,a01 rybh,a02 ryxm from rs_da where a08 = '")
            .append(escapeSql(bm)).append("'").toString();

        String[] tmp = SqlQuery.queryRows(sql);
        // tmp.length / 3 is the number of people; an array whose length is not a multiple of 3 has
        // its trailing partial triple skipped.
        for (int i = 0; i < tmp.length / 3; i++) {
            ryid_a01.putIgnoreCase(tmp[(i * 3)], tmp[(i * 3 + 1)]);
            ryid_a02.putIgnoreCase(tmp[(i * 3)], tmp[(i * 3 + 2)]);
        }
        sql =
                  new StringBuilder().append("select name from xt_bm where id = '").append(escapeSql(bm))
            .append("'").toString();
        tmp = SqlQuery.queryRows(sql);
        // Takes the department name from xt_bm; the query must return a row or tmp[0] fails.
        String bmName = tmp[0];
        sql =
                  new StringBuilder().append("select mc bbmc,id bb_id,sbsj,xbsj from rs_sz_bb where id = '")
            .append(escapeSql(bb)).append("'").toString();

        tmp = SqlQuery.queryRows(sql);
        // All four columns (mc, id, sbsj, xbsj) are needed for the insert, so a missing shift row
        // raises "请选择班别".
        if ((tmp == null) || (tmp.length < 4)) {
            throw new Exception("请选择班别");
        }

        // The session attribute userInfo holds the logged-in user's row, which fillFromRow copies
        // into userName and userId for the insert below.
        HttpSession session = request.getSession();
        String[] userInfo =
                (String[])session.getAttribute("userInfo");
        UserLogin userLogin = new UserLogin();
        userLogin.fillFromRow(userInfo);
        String bbmc = tmp[0];
        String bbid = tmp[1];
        String sbsj = tmp[2];
        String xbsj = tmp[3];
        ArrayList statements = new ArrayList();
        // The delete is queued first, so the checked boxes alone decide the result; unchecked
        // boxes are not submitted and their days therefore disappear from rs_kq_pb.
        statements.add(new StringBuilder().append("delete rs_kq_pb where rq like '")
                  .append(escapeSql(year)).append("-").append(escapeSql(month)).append("%' ")
                  .append("and bm_id = '").append(escapeSql(bm)).append("' ").append("and bb_id = '")
                  .append(escapeSql(bb)).append("'").toString());

        String rq = null;
        String ryid = null;
        String xm = null;
        String rybh = null;
        String autokeyword = null;
        String id = null;
        Enumeration names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            // checkbox names are "rq" + two-digit day + person id
            if ((name.indexOf("rq") == 0) && (name.length() > 4)) {
                // For a parameter "rq05A1", substring(2, 4) gives "05" and substring(4) gives
                // "A1", so rq becomes year-month-05 and ryid becomes A1; names must be longer than
                // 4 characters so that at least one id character follows the day.
                rq =
                        new StringBuilder().append(year).append("-").append(month)
                    .append("-").append(name.substring(2, 4)).toString();
                ryid = name.substring(4);
                rybh = (String)ryid_a01.getIgnoreCase(ryid);
                xm = (String)ryid_a02.getIgnoreCase(ryid);
                // The row id is the date, the person id and the request's bb joined with no
                // separator.
                id = new StringBuilder().append(rq).append(ryid).append(bb)
                    .toString();
                PinyinInitials pyi = new PinyinInitials();
                // autokeyword is the initials of the person's a02 text, a comma, then the initials
                // of the department name.
                autokeyword =
                        new StringBuilder().append(pyi.convertToInitials(xm)).append(",")
                    .toString();
                autokeyword =
                        new StringBuilder().append(autokeyword)
                    .append(pyi.convertToInitials(bmName)).toString();

                // Column order maps userName to lrbm, userId to lrr and WebUtil.today() to lrrq,
                // with shr and shrq empty and shzt '0'.
                statements.add(new StringBuilder()
                          .append("insert rs_kq_pb (id,rq,xm,rybh,ry_id,bm,bm_id,bb,bb_id,sbsj,xbsj,lrbm,lrr,lrrq,shr,shrq,shzt,autokeyword)")
                          .append("values('").append(escapeSql(id)).append("','").append(escapeSql(rq))
                          .append("','").append(escapeSql(xm)).append("','").append(escapeSql(rybh))
                          .append("','").append(escapeSql(ryid)).append("','").append(escapeSql(bmName))
                          .append("','").append(escapeSql(bm)).append("'").append(",'")
                          .append(escapeSql(bbmc)).append("','").append(escapeSql(bbid)).append("','")
                          .append(escapeSql(sbsj)).append("','").append(escapeSql(xbsj)).append("','")
                          .append(escapeSql(userLogin.userName)).append("','").append(escapeSql(userLogin.userId)).append("','")
                          .append(WebUtil.today()).append("','','','0','")
                          .append(escapeSql(autokeyword)).append("')").toString());
            }
        }

        // Copies the list into an array so the delete and every insert go to executeScript in one
        // call, delete first.
        String[] script = new String[statements.size()];
        for (int i = 0; i < script.length; i++) {
            script[i] = (String)statements.get(i);
        }

        SqlUpdater.executeScript(script);
    }

    /**
     * Returns {controls, grid}: controls holds the year and month selects with a submit button,
     * and grid holds one checkbox per day of the month, checked when that date has a row in
     * rs_sz_jr, plus hidden nd and yf fields for saveDateSelection.
     */
    public static String[] buildDateCheckboxes(HttpServletRequest request)
            throws Exception {
        String[] result = new String[2];
        result[0] = "";
        result[1] = "";
        String newline = "\r\n";
        String year = request.getParameter("nd");
        if (WebUtil.isBlank(year) == true) {
            year = WebUtil.currentYear();
        }

        result[0] = new StringBuilder().append(result[0]).append(buildSelect("11884402013800027",
                                                                             "nd", "年", year,
                                                                             request, ""))
            .toString();

        String month = request.getParameter("yf");
        if (WebUtil.isBlank(month) == true) {
            month = WebUtil.currentMonth();
        }

        result[0] = new StringBuilder().append(result[0]).append(buildSelect("017", "yf", "月",
                                                                             month, request, ""))
            .toString();

        result[0] =
                new StringBuilder().append(result[0]).append("<input type='submit' value='确定'> ")
            .toString();

        // Unlike buildAttendanceCalendar, this checks the defaulted year and month, so unless the
        // defaults are blank the grid is built even on a first visit without nd and yf.
        if ((WebUtil.isBlank(year) == true) || (WebUtil.isBlank(month) == true)) {
            return result;
        }

        // Seeds the month through rs_sz_jr_default when it has no rows, so the grid opens with
        // whatever that procedure inserts checked.
        String sql =
                  new StringBuilder().append("select count(*) from rs_sz_jr where id like '")
            .append(escapeSql(year)).append("-").append(escapeSql(month)).append("%'").toString();
        String[] tmp = SqlQuery.queryRows(sql);
        if ((tmp == null) || (tmp.length < 1) ||
                (WebUtil.parseIntSafe(tmp[0]) < 1)) {
            sql =
                     new StringBuilder().append("  exec rs_sz_jr_default '").append(escapeSql(year)).append("' ,'")
                .append(escapeSql(month)).append("' ").toString();
            SqlUpdater.executeUpdate(sql);
        }

        sql =
            new StringBuilder().append("select id from rs_sz_jr where id like  '").append(escapeSql(year))
            .append("-").append(escapeSql(month)).append("%'").toString();
        String[] rqs = SqlQuery.queryRows(sql);
        // Keys are full rs_sz_jr ids; the checked test below rebuilds "year-month-dd" from the
        // same year and month text.
        LowerCaseMap rq = new LowerCaseMap();
        for (int i = 0; i < rqs.length; i++) {
            rq.putIgnoreCase(rqs[i], rqs[i]);
        }

        sql =
                  new StringBuilder().append("select substring ( convert(varchar(10),dateadd(day,-1, (dateadd(month,1, '")
            .append(escapeSql(year)).append("-").append(escapeSql(month)).append("-").append("01").append("'))),20),9,10)")
            .toString();

        String[] days = SqlQuery.queryRows(sql);
        int day = Integer.parseInt(days[0]);

        result[1] = ("<table class=\"ck_ch_table\">" + newline);
        result[1] = (result[1] + "<tr>" + "<td >");
        // Header spacing is wider than in buildAttendanceCalendar because every cell here also
        // holds a checkbox.
        result[1] = (result[1] + "&nbsp;日&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                     "一&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                     "二&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                     "三&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                     "四&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                     "五&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "六" +
                     "<br>");

        String[] tmpDate = WebUtil.splitDateParts(new StringBuilder().append(year)
            .append("-").append(month).append("-").append("01").toString());

        int d = Integer.parseInt(tmpDate[4]);
        // Each leading blank is nine spaces, matching the wider checkbox cells, with d blanks for
        // the weekday of the first.
        for (int i = 0; i < d; i++) {
            result[1] = (result[1] + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        }

        String v = "";
        for (int i = 1; i <= day; i++) {
            v = "";
            if (i < 10)
                v = new StringBuilder().append("0").append(Integer.toString(i)).toString();
            else {
                v = Integer.toString(i);
            }
            // Checkbox names are "rq" + two-digit day, the names saveDateSelection reads back.
            if (rq.containsKey(new StringBuilder().append(year).append("-")
                .append(month).append("-").append(v).toString()) == true)
                result[1] =
                        new StringBuilder().append(result[1])
                    .append("<input type='checkbox' name='rq").append(v)
                    .append("' checked>&nbsp;").append(v).append("&nbsp;&nbsp;")
                    .toString();
            else {
                result[1] =
                        new StringBuilder().append(result[1])
                    .append("<input type='checkbox' name='rq").append(v)
                    .append("' >&nbsp;").append(v).append("&nbsp;&nbsp;")
                    .toString();
            }

            // Same break rule as the calendars: after the day whose cell position d + i is a
            // multiple of 7.
            if (i - i / 7 * 7 == 7 - d) {
                result[1] = new StringBuilder().append(result[1]).append(" <br> ")
                    .toString();
            }

            if ((d == 0) && (i - i / 7 * 7 == 0))
                result[1] = new StringBuilder().append(result[1]).append(" <br> ")
                    .toString();
        }
        result[1] =
                new StringBuilder().append(result[1]).append(" </td></tr>").append(newline)
            .toString();
        result[1] =
                new StringBuilder().append(result[1]).append("</table>").append("").toString();

        // nd and yf travel back in hidden fields so saveDateSelection knows which month the
        // checkboxes belong to.
        result[1] =
                new StringBuilder().append(result[1]).append("<input type='hidden' name='nd' value='")
            .append(year).append("'>").append(newline).toString();
        result[1] =
                new StringBuilder().append(result[1]).append("<input type='hidden' name='yf' value='")
            .append(month).append("'>").append(newline).toString();

        return result;
    }

    /**
     * Rewrites rs_sz_jr for the submitted month: all of the month's rows are deleted, then one
     * "year-month-dd" id is inserted for each day whose rq checkbox came back non-blank.
     */
    public static void saveDateSelection(HttpServletRequest request)
            throws Exception {
        String year = request.getParameter("nd");
        String month = request.getParameter("yf");
        if ((WebUtil.isBlank(year) == true) || (WebUtil.isBlank(month) == true)) {
            return;
        }

        String sql =
                  new StringBuilder().append("select substring ( convert(varchar(10),dateadd(day,-1, (dateadd(month,1, '")
            .append(escapeSql(year)).append("-").append(escapeSql(month)).append("-").append("01").append("'))),20),9,10)")
            .toString();

        // The last day bounds the loop, so only parameters rq01 up to that day are read and any
        // others are ignored.
        String[] days = SqlQuery.queryRows(sql);
        int day = Integer.parseInt(days[0]);
        ArrayList statements = new ArrayList();
        // The delete comes first in the batch, so an unchecked day, which sends no parameter, ends
        // up with no row.
        statements.add(new StringBuilder()
                  .append("delete from rs_sz_jr where id like  '").append(escapeSql(year))
                  .append("-").append(escapeSql(month)).append("%'").toString());
        // Days are zero-padded, so the parameter read for day 5 is "rq05" and the inserted id ends
        // in "-05".
        for (int i = 1; i <= day; i++) {
            String d = "";
            if (i < 10)
                d = new StringBuilder().append("0").append(Integer.toString(i)).toString();
            else {
                d = Integer.toString(i);
            }
            if (WebUtil.isBlank(request.getParameter(new StringBuilder().append("rq")
                .append(d).toString())) !=
                    true)
                statements.add(new StringBuilder()
                          .append("insert rs_sz_jr(id)values('").append(escapeSql(year))
                          .append("-").append(escapeSql(month)).append("-").append(d)
                          .append("'").append(")").toString());
        }
        String[] stmt = new String[statements.size()];
        for (int i = 0; i < stmt.length; i++) {
            stmt[i] = (String)statements.get(i);
        }
        SqlUpdater.executeScript(stmt);
    }

    /**
     * Reads the uploaded "file" part line by line, stores each line as a punch record through
     * importPunchLine, and afterwards fills person and department fields on the imported rows.
     */
    public static void importPunchCardFile(HttpServletRequest request)
            throws Exception {
        Map parameters = UploadRequestParser.parseUpload(request);

        BufferedReader in = null;
        InputStream inputStream = null;
        try {
            String line = null;
            FileItem item = (FileItem)parameters.get("file");
            // An empty upload returns at once, but the finally block still runs its update and
            // closes nothing, since no stream was opened.
            if (item.getSize() <= 0L) {
                return;
            }

            // InputStreamReader without a charset decodes with the platform default, so the file's
            // encoding must match it.
            inputStream = item.getInputStream();
            in = new BufferedReader(new InputStreamReader(inputStream));

            line = null;
            int i = 0;
            while ((line = in.readLine()) != null) {
                System.out.println(new StringBuilder().append("正在导入:")
                                   .append(line).toString());
                // i counts lines from 0 and becomes part of each row's id; a line that fails to
                // parse stops the import, with earlier lines already sent as separate updates.
                importPunchLine(line, i);
                i++;
            }
        } catch (Exception x) {
            // The exception is rethrown unchanged; the catch only ensures the finally block runs
            // before it reaches the caller.
            throw x;
        } finally {
            // fill in person and department details for the imported punches
            String sql =
                "update rs_kq_dkjl set xm = a.a02,ry_id=a.id,bm = b.name,bm_id=a.a08 from rs_da a,xt_bm b where rs_kq_dkjl.rybh = a.a01  and a.a08 = b.id and ry_id = '' ";

            // Only rows whose ry_id is still '' are touched, and the join needs rybh to match
            // rs_da.a01 and a08 to match an xt_bm id; rows that match no person keep ry_id ''.
            SqlUpdater.executeUpdate(sql);
            // The reader is closed before the underlying stream; both null checks cover failures
            // before either was opened.
            if (in != null) {
                in.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Stores one punch line in rs_kq_dkjl with ly '1', after removing any earlier ly '1' row for
     * the same rybh, day and time, so importing a file twice leaves one row per punch.
     */
    private static void importPunchLine(String line, int i) throws Exception {
        String[] ls = parsePunchRecord(line);
        // The first column is rybh and the second a timestamp; the third column is parsed but not
        // used.
        String rybh = ls[0];

        // second column is yyMMddHHmm
        String rq = new StringBuilder().append("20")
            .append(ls[1].substring(0, 2)).append("-")
            .append(ls[1].substring(2, 4)).append("-")
            .append(ls[1].substring(4, 6)).toString();

        // Characters 6-10 give the time as HH:mm; a second column shorter than 10 characters makes
        // substring throw.
        String dksj = new StringBuilder().append(ls[1].substring(6, 8))
            .append(":").append(ls[1].substring(8, 10)).toString();

        // The delete and insert are joined by a line break and sent in one executeUpdate call.
        String sql =
                  new StringBuilder().append("delete from rs_kq_dkjl where rybh='")
            .append(escapeSql(rybh)).append("' and rq='").append(escapeSql(rq)).append("' and dksj='")
            .append(escapeSql(dksj)).append("'  and ly='1' \r\n").toString();

        // The id is WebUtil.generateSerialId() followed by the line index i; the index is the only
        // part of the id this method varies from line to line.
        sql =
                new StringBuilder().append(sql)
            .append("insert into rs_kq_dkjl (id,rq,rybh,dksj,ly)")
            .append(" values (").append("'")
            .append(WebUtil.generateSerialId()).append(i).append("'")
            .append(",").append("'").append(escapeSql(rq)).append("'").append(",")
            .append("'").append(escapeSql(rybh)).append("'").append(",").append("'")
            .append(escapeSql(dksj)).append("'").append(",").append("'1'").append(")")
            .toString();

        SqlUpdater.executeUpdate(sql);
    }

    /**
     * Splits a punch line on spaces into exactly three trimmed fields; StringTokenizer treats a
     * run of spaces as one separator, tabs are not separators, and any other field count raises an
     * LFException quoting the line.
     */
    private static String[] parsePunchRecord(String record) throws Exception {
        StringTokenizer st = new StringTokenizer(record, " ");

        if (st.countTokens() != 3) {
            throw new LFException(
                new StringBuilder().append("解析打卡记录发生错误，未用空格分隔为3列，错误条目为：")
                .append(record).toString());
        }

        String[] result = new String[3];
        int i = 0;
        while (st.hasMoreElements()) {
            result[i] = ((String)st.nextElement()).trim();
            i++;
        }
        return result; }

    /**
     * Writes the two fixed shifts, looked up by their mc names, into rs_sz_gzrsz for every weekday
     * from date1 to date2 inclusive, replacing what those dates already had for the two shifts.
     */
    public static void generateShiftRecords(HttpServletRequest request)
            throws Exception {
        String startDate = request.getParameter("date1");
        String endDate = request.getParameter("date2");

        if ((startDate == null) || (endDate == null) ||
                (startDate.length() == 0) || (endDate.length() == 0)) {
            throw new LFException("必须指定开始日期和结束日期。");
        }

        // Dates are compared as strings, which orders them correctly only when both use the same
        // zero-padded yyyy-mm-dd form; a start after the end does nothing.
        if (startDate.compareTo(endDate) > 0) {
            return;
        }

        int i = 0;
        String 星期几 = null;

        String sql =
            "select id,mc,sbsj,xbsj from rs_sz_bb where mc='正常上午班'";

        // Each lookup returns id, mc, sbsj, xbsj as entries 0-3; if no row has the name, ss[0] or
        // xx[0] fails on the first weekday.
        String[] ss = SqlQuery.queryRows(sql);
        sql =
            "select id,mc,sbsj,xbsj from rs_sz_bb where mc='正常下午班'";

        String[] xx = SqlQuery.queryRows(sql);

        String date = startDate;
        // The loop stops once the generated date sorts after endDate.
        while (date.compareTo(endDate) <= 0) {
            // skip Sundays and Saturdays
            if ((!WebUtil.splitDateParts(date)[4].equalsIgnoreCase("0")) &&
                    (!WebUtil.splitDateParts(date)[4].equalsIgnoreCase("6"))) {
                // Deletes the date's rows for each shift id before inserting, so re-running over a
                // range leaves one row per shift per weekday.
                String[] ps = new String[4];
                ps[0] =
                        new StringBuilder()
                        .append("delete rs_sz_gzrsz ")
                        .append("where rq='")
                        .append(escapeSql(date)).append("' and bb_id='")
                        .append(escapeSql(ss[0])).append("'").toString();

                ps[1] =
                        new StringBuilder()
                        .append("delete rs_sz_gzrsz ")
                        .append("where rq='")
                        .append(escapeSql(date)).append("' and bb_id='")
                        .append(escapeSql(xx[0])).append("'").toString();

                // The ids get a "0" or "1" prefix before the serial id, so the two inserts for one
                // date differ by that prefix.
                ps[2] =
                        new StringBuilder()
                        .append("insert into rs_sz_gzrsz (id,rq,bb,sbsj,xbsj,bb_id) values ")
                        .append("(")
                        .append("'").append("0").append(WebUtil.generateSerialId()).append("'").append(",").append("'").append(escapeSql(date))
                        .append("'").append(",").append("'")
                        .append(escapeSql(ss[1])).append("'").append(",").append("'").append(escapeSql(ss[2]))
                        .append("'").append(",").append("'").append(escapeSql(ss[3]))
                        .append("'").append(",").append("'").append(escapeSql(ss[0])).append("'")
                        .append(")").toString();

                ps[3] =
                        new StringBuilder()
                        .append("insert into rs_sz_gzrsz (id,rq,bb,sbsj,xbsj,bb_id) values ")
                        .append("(")
                        .append("'").append("1").append(WebUtil.generateSerialId())
                        .append("'").append(",").append("'").append(escapeSql(date))
                        .append("'").append(",").append("'")
                        .append(escapeSql(xx[1])).append("'").append(",").append("'").append(escapeSql(xx[2]))
                        .append("'").append(",").append("'").append(escapeSql(xx[3]))
                        .append("'").append(",").append("'").append(escapeSql(xx[0]))
                        .append("'").append(")").toString();

                SqlUpdater.executeScript(ps);
            }

            i++;
            // Each date is startDate plus i days, counted from the start rather than from the
            // previous date.
            date = WebUtil.addDaysToDate(startDate, i);
        }
    }

    /**
     * Rebuilds the column settings of rs_gz_gzd from the payroll item definitions, then calls
     * TableBuilder.createTable for that table.
     */
    public static void refreshPayrollColumns() throws Exception {
        String sql =
                  "update  xt_tables_define  set is_hidden='1' , is_add ='0', is_update ='0', is_detail='0' , is_list ='0', is_required_sum = '0'  where table_name = 'rs_gz_gzd' and colume_name in  (select code_value from xt_inneroption_code where group_name = '工资项目编号' and ischild = '1' ) ";

        // First hides and disables every rs_gz_gzd column listed as a child code in the "工资项目编号"
        // option group.
        SqlUpdater.executeUpdate(sql);

        sql =
                  "update xt_tables_define set is_hidden='0' , is_add ='1', is_update ='1', is_detail='1' , is_list ='1' ,  is_required_sum = '1' ,  display_name=rs_gz_xmdy.xmmc,row_index=rs_gz_xmdy.row_index*100 from rs_gz_xmdy  where table_name='rs_gz_gzd' and colume_name=rs_gz_xmdy.xmbh";

        // Then re-enables each column that matches an rs_gz_xmdy.xmbh, taking its label from xmmc
        // and its order from row_index * 100; running the two updates in this order means a
        // defined item ends visible even if the first update hid it.
        SqlUpdater.executeUpdate(sql);
        // Runs after both updates so it works from the updated xt_tables_define rows.
        TableBuilder.createTable("rs_gz_gzd");
    }

    /**
     * Copies payroll rows from the source month (nd1, yf1) into the target month (nd, yf) for
     * every ry_id not yet present in the target, after checking that the source exists and has no
     * duplicate rybh.
     */
    public static void copyPayrollRecords(HttpServletRequest request)
            throws Exception {
        String nd = request.getParameter("nd");
        String yf = request.getParameter("yf");
        String nd1 = request.getParameter("nd1");
        String yf1 = request.getParameter("yf1");

        // Only the target month is checked for presence; a null nd1 or yf1 reaches the queries as
        // the text "null" because StringBuilder.append writes null that way.
        if ((nd == null) || (yf == null) || (nd.length() == 0) ||
                (yf.length() == 0)) {
            throw new LFException("必须指定年度和月份。");
        }

        String sql =
                  new StringBuilder().append("select id from rs_gz_gzd where nd='")
            .append(escapeSql(nd1)).append("' and yf='").append(escapeSql(yf1)).append("'").toString();

        // An empty source month raises an exception naming it, so nothing is inserted.
        String[] ss = SqlQuery.queryRows(sql);
        if (ss.length == 0) {
            throw new Exception(new StringBuilder().append("没有（").append(nd1)
                                .append("-").append(yf1).append("）的工资记录，不需要复制。")
                                .toString());
        }

        // Groups the source rows by nd, yf and rybh and keeps groups with more than one row; the
        // message quotes the first group's nd, yf and rybh (ss[0], ss[1], ss[2]).
        sql =
                  new StringBuilder().append("select nd,yf,rybh,count(*) from rs_gz_gzd where nd='")
            .append(escapeSql(nd1)).append("' and yf='").append(escapeSql(yf1))
            .append("' group by nd,yf,rybh having count(*)>1").toString();

        ss = SqlQuery.queryRows(sql);
        if (ss.length > 0) {
            throw new Exception(
                new StringBuilder().append("（").append(nd1).append("-").append(yf1)
                .append("）的工资中有重复记录（").append(ss[0]).append(",")
                .append(ss[1]).append(",").append(ss[2]).append("），不能复制。")
                .toString());
        }

        // copy the source month's rows for everyone not yet present in the target month
        sql = new StringBuilder()
                                .append("insert into rs_gz_gzd (id,  ")
                                .append("nd, yf, xm, rybh, ry_id, rylb, bm, bm_id, khh, khzh, khxm, t01, t02, t03, t04, t05, a14, a15, a16, a17, a18, a19, a20, b10, b11, b12, b13, b14, b18, b19, b20, c05, c06, c12, c13, c16, c17, c18, c19, c20, a01, a02, a03, a04, a05, a06, a07, a08, a09, a10, a11, a12, a13, b01, b02, b03, b04, b06, b08, c01, c02, b09, c03, c04, c07, c08, c09, c10, c11, c14, c15, b05, b07, b15, b16, b17")
                                .append(") select ")
                                .append("'").append(escapeSql(nd))
                                .append(escapeSql(yf)).append("'+ry_id").append(",")
                                .append(" ").append("'").append(escapeSql(nd))
                                .append("'").append(",")
                                .append(" ").append("'").append(escapeSql(yf))
                                .append("'").append(",")
                                .append(" xm").append(",")

                                .append(" rybh").append(",")
                                .append(" ry_id").append(",")

                                .append(" rylb").append(",")
                                .append(" bm").append(",")
                                .append(" bm_id").append(",")

                                .append(" khh").append(",")
                                .append(" khzh").append(",")
                                .append(" khxm").append(",")
                                .append(" t01").append(",")
                                .append(" t02").append(",")
                                .append(" t03").append(",")
                                .append(" t04").append(",")
                                .append(" t05").append(",")
                                .append(" a14").append(",")
                                .append(" a15").append(",")
                                .append(" a16").append(",")
                                .append(" a17").append(",")
                                .append(" a18").append(",")
                                .append(" a19").append(",")
                                .append(" a20").append(",")

                                .append(" b10").append(",")
                                .append(" b11").append(",")
                                .append(" b12").append(",")
                                .append(" b13").append(",")
                                .append(" b14").append(",")
                                .append(" b18").append(",")
                                .append(" b19").append(",")
                                .append(" b20").append(",")
                                .append(" c05").append(",")
                                .append(" c06").append(",")
                                .append(" c12").append(",")
                                .append(" c13").append(",")
                                .append(" c16").append(",")
                                .append(" c17").append(",")
                                .append(" c18").append(",")
                                .append(" c19").append(",")
                                .append(" c20").append(",")
                                .append(" a01").append(",")
                                .append(" a02").append(",")
                                .append(" a03").append(",")
                                .append(" a04").append(",")
                                .append(" a05").append(",")
                                .append(" a06").append(",")
                                .append(" a07").append(",")
                                .append(" a08").append(",")
                                .append(" a09").append(",")
                                .append(" a10").append(",")
                                .append(" a11").append(",")
                                .append(" a12").append(",")
                                .append(" a13").append(",")

                                .append(" b01").append(",")
                                .append(" b02").append(",")
                                .append(" b03").append(",")
                                .append(" b04").append(",")
                                .append(" b06").append(",")
                                .append(" b08").append(",")
                                .append(" c01").append(",")
                                .append(" c02").append(",")
                                .append(" b09").append(",")
                                .append(" c03").append(",")
                                .append(" c04").append(",")
                                .append(" c07").append(",")
                                .append(" c08").append(",")
                                .append(" c09").append(",")
                                .append(" c10").append(",")
                                .append(" c11").append(",")
                                .append(" c14").append(",")
                                .append(" c15").append(",")

                                .append(" b05").append(",")
                                .append(" b07").append(",")
                                .append(" b15").append(",")
                                .append(" b16").append(",")
                                .append(" b17").append(" from rs_gz_gzd ")
                                .append("where nd='").append(escapeSql(nd1)).append("' and yf='")
                                .append(escapeSql(yf1)).append("' ")
                                .append(" and ry_id not in (select ry_id from rs_gz_gzd where nd=")
                                .append("'").append(escapeSql(nd)).append("'").append(" and yf=")
                                .append("'").append(escapeSql(yf)).append("'").append(")").toString();

        // The new id is the target nd and yf text followed by ry_id; the not-in filter means a
        // second run adds only people still missing from the target month and leaves existing rows
        // as they are.
        SqlUpdater.executeUpdate(sql);

        // Reads the code_title of option row '000001'; the query must return a row or dwmc[0]
        // fails.
        String[] dwmc = SqlQuery.queryRows("select code_title from xt_option_code where id='000001'");

        // Only for month "01" and one specific title value, A10 is set to A01 on all target-month
        // rows, including those that existed before this copy.
        if ((yf.equalsIgnoreCase("01")) &&
                (dwmc[0].equalsIgnoreCase("宝树堂ERP"))) {
            sql =
                      new StringBuilder().append("update rs_gz_gzd set A10=A01 where nd='")
                .append(escapeSql(nd)).append("' and yf='").append(escapeSql(yf)).append("'").toString();
            SqlUpdater.executeUpdate(sql);
        }
    }

    /**
     * For a given nd and yf, runs every non-empty qsgs statement list from rs_gz_xmdy in
     * count_index order, restricted to that month's unapproved rows, then calls the procedure
     * proc_rs_gz_tjfx with nd and yf.
     */
    public static void runPayrollStatistics(HttpServletRequest request)
            throws Exception {
        String nd = request.getParameter("nd");
        String yf = request.getParameter("yf");
        if ((nd == null) || (yf == null) || (nd.length() == 0) ||
                (yf.length() == 0)) {
            throw new LFException("必须指定年度和月份。");
        }

        // convert(varchar, qsgs) <> '' skips items without statements; count_index fixes the order
        // in which they run.
        String[] tmp =
            SqlQuery.queryRows("select qsgs from rs_gz_xmdy where convert(varchar,qsgs)<>'' order by count_index");

        for (int i = 0; i < tmp.length; i++)
            applyStatisticsFilter(tmp[i], nd, yf);
        // {call …} is JDBC escape syntax for a stored-procedure call, run after every item's
        // statements have been applied.
        SqlRunner.execute(
            new StringBuilder().append("{call proc_rs_gz_tjfx ")
            .append("'").append(escapeSql(nd)).append("'").append(",")
            .append("'").append(escapeSql(yf)).append("'").append("}").toString());
    }

    /**
     * Splits filter on ";" and appends the same month and status condition to each piece before
     * running all of them as one script; "update rs_gz_gzd set a01=0 where a02>0" becomes "… where
     * a02>0 and shzt<>'1' and (rs_gz_gzd.nd='Y' and rs_gz_gzd.yf='M')".
     */
    private static void applyStatisticsFilter(String filter, String year, String month)
            throws Exception {
        StringTokenizer st = new StringTokenizer(filter, ";");

        // Sized from countTokens before reading, so empty pieces between consecutive ";" do not
        // leave gaps; a filter with no tokens gives an empty array.
        String[] 删除统计记录式 = new String[st.countTokens()];

        int i = 0;

        String str = null;
        while (st.hasMoreElements()) {
            str = st.nextElement().toString().trim();
            // Each piece must end where " and …" can follow, such as inside a WHERE clause, or the
            // combined statement will not parse.
            删除统计记录式[i] =
                    new StringBuilder().append(str)
                    .append(" and shzt<>'1'")
                    .append(" and (rs_gz_gzd.nd=")
                    .append("'").append(escapeSql(year)).append("'")
                    .append(" and rs_gz_gzd.yf=")
                    .append("'").append(escapeSql(month)).append("'")
                    .append(")").toString();

            i++;
        }

        // All pieces go to SqlUpdater.executeScript together, in their order within filter.
        SqlUpdater.executeScript(删除统计记录式);
    }

    /**
     * Checks that nd and yf are present and then calls the stored procedure rs_kqcl with them; all
     * work happens inside the procedure.
     */
    public static void runAttendanceCalculation(HttpServletRequest request)
            throws Exception {
        String nd = request.getParameter("nd");
        String yf = request.getParameter("yf");
        if ((nd == null) || (yf == null) || (nd.length() == 0) ||
                (yf.length() == 0)) {
            throw new LFException("必须指定年度和月份。");
        }

        SqlRunner.execute(
            new StringBuilder().append("{call rs_kqcl ")
            .append("'").append(escapeSql(nd)).append("'").append(",")
            .append("'").append(escapeSql(yf)).append("'").append("}").toString());
    }

    /**
     * Doubles each single quote so the value can sit inside a '…' SQL literal, e.g. O'Neil becomes
     * O''Neil; null comes back as null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Replaces & first so the & in the entities added afterwards is not escaped again; a<b"c
     * becomes a&lt;b&quot;c, and null comes back as null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
