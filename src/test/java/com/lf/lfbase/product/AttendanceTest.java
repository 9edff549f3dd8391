/*
 * Drives the AttendanceHtml attendance and payroll operations against rows seeded once before the
 * class. It covers a working calendar for February 2031 and per-person shift schedules for
 * department o91. It also covers weekday standard shifts, copying January payroll into February,
 * payroll item formulas, a punch-card file import and payroll column definitions. Builder methods
 * return string arrays whose second element holds generated HTML. The tests search that HTML for
 * checkbox names made of a day, or a day plus a person id. Save and run methods are checked by
 * reading tables back with SqlQuery.queryRows, which returns all selected columns of all rows in
 * one flat array.
 */
package com.lf.lfbase.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * Attendance and payroll (working calendar, shift schedules, standard shifts, payroll copy and statistics).
 * Departments, staff (rs_da), staff categories, shifts, payroll items and payroll rows are fixed tables whose pages
 * are not in this project: minimal rows are inserted here (department o91, February 2031).
 */
public class AttendanceTest extends JobSupport {

    /**
     * Runs once for the class. Department o92 has child o92001, so it is the parent that the
     * editor must refuse. The two staff rows share category OPSPB, whose sfpb is '1'. The two
     * January payroll rows are the source for the copy test.
     */
    @BeforeClass
    public static void staff() throws Exception {
        SqlUpdater.executeScript(new String[] {
            "insert into xt_bm (id,name,short_name,enabled,code_order) values ('o91','ops车间','ops车间','1','o91')",
            "insert into xt_bm (id,name,short_name,enabled,code_order) values ('o92','ops总部','ops总部','1','o92')",
            "insert into xt_bm (id,name,short_name,enabled,code_order) values ('o92001','ops科室','ops科室','1','o92001')",
            "insert into rs_sz_rylb (id,lbbh,sfpb) values ('opsl1','OPSPB','1')",
            "insert into rs_da (id,a01,a02,a08,rylb) values ('opsr1','R1','ops王五','o91','OPSPB')",
            "insert into rs_da (id,a01,a02,a08,rylb) values ('opsr2','R2','ops赵六','o91','OPSPB')",
            "insert into rs_sz_bb (id,mc,sbsj,xbsj) values ('opsb1','ops早班','08:00','12:00')",
            "insert into rs_sz_bb (id,mc,sbsj,xbsj) values ('opsam','正常上午班','08:30','11:30')",
            "insert into rs_sz_bb (id,mc,sbsj,xbsj) values ('opspm','正常下午班','13:30','17:30')",
            "insert into rs_gz_gzd (id,nd,yf,xm,rybh,ry_id,a01,a02) values ('opsg1','2031','01','ops王五','R1','opsr1',3000,200)",
            "insert into rs_gz_gzd (id,nd,yf,xm,rybh,ry_id,a01,a02) values ('opsg2','2031','01','ops赵六','R2','opsr2',2500,100)",
        });
    }

    @Test
    public void workingCalendarStartsWithTheWeekendsOff() throws Exception {
        // 1 February 2031 is a Saturday
        String[] page = AttendanceHtml.buildDateCheckboxes(request("nd", "2031", "yf", "02"));
        // February 2031 starts on a Saturday, so rq01 is pre-checked while Monday rq03 is not. A
        // 28-day month has no rq29 box.
        assertTrue(page[1], page[1].contains("name='rq01' checked>") && page[1].contains("name='rq03' >")
                && page[1].contains("name='rq28' >") && !page[1].contains("name='rq29'"));
        AttendanceHtml.saveDateSelection(request("nd", "2031", "yf", "02", "rq01", "on", "rq10", "on"));
        // The stored ids for the month are exactly the two ticked days, formatted as full dates.
        assertArrayEquals(new String[] {"2031-02-01", "2031-02-10"}, SqlQuery.queryRows("select id from rs_sz_jr where id like '2031-02%' order by id"));
    }

    @Test
    public void shiftsAreScheduledPerPersonAndDay() throws Exception {
        String[] editor = AttendanceHtml.buildShiftEditor(request("bm", "o91", "nd", "2031", "yf", "02", "bb", "opsb1"));
        // Checkbox names join the two-digit day with the person id, so the boxes cover both staff
        // across the whole month.
        assertTrue(editor[1], editor[1].contains("name='rq03opsr1' >") && editor[1].contains("name='rq28opsr2' >"));
        AttendanceHtml.saveShiftRecords(request("bm", "o91", "nd", "2031", "yf", "02", "bb", "opsb1",
                "rq03opsr1", "on", "rq04opsr1", "on", "rq04opsr2", "on"));
        // Each saved row copies the person's name and number, the department name, and the shift
        // name and start time. Only opsr1's two ticked days appear.
        assertArrayEquals(new String[] {"2031-02-03", "ops王五", "R1", "ops车间", "ops早班", "08:00", "100", "admin",
                "2031-02-04", "ops王五", "R1", "ops车间", "ops早班", "08:00", "100", "admin"},
                SqlQuery.queryRows("select rq,xm,rybh,bm,bb,sbsj,lrbm,lrr from rs_kq_pb where ry_id = 'opsr1' order by rq"));
        // Reopening the editor shows opsr2's saved day as checked.
        assertTrue(AttendanceHtml.buildShiftEditor(request("bm", "o91", "nd", "2031", "yf", "02", "bb", "opsb1"))[1]
                .contains("name='rq04opsr2' checked>"));
        String calendar = AttendanceHtml.buildAttendanceCalendar(request("bm", "o91", "ry", "opsr1", "nd", "2031", "yf", "02"))[1];
        // The calendar shows the shift name and marks day 04 with a red span, while 05 is written
        // without one.
        assertTrue(calendar, calendar.contains("ops早班") && calendar.contains("<span style=\"color:red;\">&nbsp;04&nbsp;&nbsp;</span>")
                && calendar.contains("&nbsp;05&nbsp;&nbsp;"));
        // a department with sub-departments is not scheduled; a shift must exist
        assertEquals("", AttendanceHtml.buildShiftEditor(request("bm", "o92", "nd", "2031", "yf", "02", "bb", "opsb1"))[1]);
        try {
            // "nosuch" has no row in rs_sz_bb, so the save is refused before any schedule is
            // written.
            AttendanceHtml.saveShiftRecords(request("bm", "o91", "nd", "2031", "yf", "02", "bb", "nosuch"));
            fail();
        } catch (Exception e) {
            assertEquals("请选择班别", e.getMessage());
        }
    }

    @Test
    public void standardShiftsOnWeekdays() throws Exception {
        // Of 6–10 February 2031, the 8th and 9th are a weekend. The three remaining weekdays each
        // get two shifts, giving six rows, ordered morning first by bb_id.
        AttendanceHtml.generateShiftRecords(request("date1", "2031-02-06", "date2", "2031-02-10"));
        assertArrayEquals(new String[] {"2031-02-06", "正常上午班", "2031-02-06", "正常下午班", "2031-02-07", "正常上午班",
                "2031-02-07", "正常下午班", "2031-02-10", "正常上午班", "2031-02-10", "正常下午班"},
                SqlQuery.queryRows("select rq,bb from rs_sz_gzrsz where rq like '2031-02%' order by rq,bb_id"));
        try {
            // Leaving out date2 is rejected.
            AttendanceHtml.generateShiftRecords(request("date1", "2031-02-06"));
            fail();
        } catch (LFException e) {
            assertEquals("必须指定开始日期和结束日期。", e.getMessage());
        }
    }

    @Test
    public void payrollIsCopiedAndCounted() throws Exception {
        // The copy runs twice on purpose.
        AttendanceHtml.copyPayrollRecords(request("nd", "2031", "yf", "02", "nd1", "2031", "yf1", "01"));
        AttendanceHtml.copyPayrollRecords(request("nd", "2031", "yf", "02", "nd1", "2031", "yf1", "01"));
        // Only two rows exist after two copies, so the second copy adds nothing. Ids join year,
        // month and person id: "2031" + "02" + "opsr1" gives 203102opsr1.
        assertArrayEquals(new String[] {"203102opsr1", "ops王五", "3000.00000000", "203102opsr2", "ops赵六", "2500.00000000"},
                SqlQuery.queryRows("select id,xm,a01 from rs_gz_gzd where nd = '2031' and yf = '02' order by id"));
        try {
            // January 2030 has no payroll rows, so there is nothing to copy.
            AttendanceHtml.copyPayrollRecords(request("nd", "2031", "yf", "02", "nd1", "2030", "yf1", "01"));
            fail();
        } catch (Exception e) {
            assertEquals("没有（2030-01）的工资记录，不需要复制。", e.getMessage());
        }
        // payroll item formulas run for the month's unaudited rows only
        SqlUpdater.executeUpdate("insert into rs_gz_xmdy (id,xmbh,xmmc,qsgs,count_index) values ('opsx1','a03','ops应发','update rs_gz_gzd set a03 = a01 + a02 where 1=1',1)");
        // Marking opsr2's February row audited shows that the formula skips it, even though its
        // own where clause matches every row.
        SqlUpdater.executeUpdate("update rs_gz_gzd set shzt = '1' where id = '203102opsr2'");
        AttendanceHtml.runPayrollStatistics(request("nd", "2031", "yf", "02"));
        // Only opsr1's February row is computed: 3000 + 200 = 3200. Both the audited row and
        // January's opsg1 stay at zero.
        assertArrayEquals(new String[] {"3200.00000000", "0.00000000", "0.00000000"},
                SqlQuery.queryRows("select a03 from rs_gz_gzd where id in ('203102opsr1','203102opsr2','opsg1') order by id"));
        // Only checked to complete without an exception.
        AttendanceHtml.runAttendanceCalculation(request("nd", "2031", "yf", "02"));
        try {
            // A year without a month is rejected.
            AttendanceHtml.runAttendanceCalculation(request("nd", "2031"));
            fail();
        } catch (LFException e) {
            assertEquals("必须指定年度和月份。", e.getMessage());
        }
    }

    /** A multipart upload of field "file" (spring-test's setContentType needs spring-web: the type is given by a wrapper). */
    private HttpServletRequest upload(String text) {
        // The body is a hand-built multipart form whose boundary must match the one returned by
        // getContentType.
        MockHttpServletRequest req = request();
        req.setMethod("POST");
        req.setContent(("--OPSB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"kq.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + text + "\r\n--OPSB--\r\n").getBytes());
        return new HttpServletRequestWrapper(req) {
            @Override
            public String getContentType() {
                return "multipart/form-data; boundary=OPSB";
            }
        };
    }

    @Test
    public void punchCardFileIsImported() throws Exception {
        // Each line holds a staff number, ten digits and a third column. Here "3102030805" is read
        // as 2031-02-03 at 08:05, per the rows checked below.
        AttendanceHtml.importPunchCardFile(upload("R1 3102030805 01\nR2 3102031731 01"));
        // Importing the same line again must not add a second row.
        AttendanceHtml.importPunchCardFile(upload("R1 3102030805 01"));
        // Staff numbers are resolved to name, person id and department from the seeded staff rows.
        assertArrayEquals(new String[] {"2031-02-03", "08:05", "ops王五", "opsr1", "ops车间", "o91",
                "2031-02-03", "17:31", "ops赵六", "opsr2", "ops车间", "o91"},
                SqlQuery.queryRows("select rq,dksj,xm,ry_id,bm,bm_id from rs_kq_dkjl where rq = '2031-02-03' order by rybh"));
        try {
            // A line with only two space-separated columns is refused, and the message quotes the
            // line.
            AttendanceHtml.importPunchCardFile(upload("R1 3102040805"));
            fail();
        } catch (LFException e) {
            assertEquals("解析打卡记录发生错误，未用空格分隔为3列，错误条目为：R1 3102040805", e.getMessage());
        }
    }

    @Test
    public void payrollItemsShowOnThePayrollForms() throws Exception {
        // Creates the module declaration for rs_gz_gzd that the refresh then edits.
        ModuleSupport.createModule(session, "rs_gz_gzd", false); // the seeded declaration and payroll item numbers
        SqlUpdater.executeUpdate("insert into rs_gz_xmdy (id,xmbh,xmmc,row_index) values ('opsx2','a04','ops扣款',7)");
        AttendanceHtml.refreshPayrollColumns();
        // After the refresh, a04 is shown (is_hidden 0) and addable (is_add 1), while a05 reads
        // hidden and not addable.
        assertArrayEquals(new String[] {"a04", "0", "1", "a05", "1", "0"},
                SqlQuery.queryRows("select colume_name,is_hidden,is_add from xt_tables_define where table_name = 'rs_gz_gzd'"
                        + " and colume_name in ('a04','a05') order by colume_name"));
        // The display name is taken from the item's xmmc.
        assertEquals("ops扣款", SqlQuery.queryRows("select display_name from xt_tables_define where table_name = 'rs_gz_gzd' and colume_name = 'a04'")[0]);
    }
}
