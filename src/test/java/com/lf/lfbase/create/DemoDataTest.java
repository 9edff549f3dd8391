/*
 * Fills generated modules with demo records through Serve.creatDemoDate and
 * Serve.createMultiDamoDate and checks what those records hold. Once per class, the set-up builds
 * a main table with three columns, a detail table joined to it by fid, and a second table. The
 * tests count rows before and after each call, so records left by earlier tests are allowed for
 * and not assumed absent.
 */
package com.lf.lfbase.create;

import static com.lf.lfbase.create.TableDefineCopyTest.assertFails;
import static org.junit.Assert.*;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Demo records made from a bill's add template, for one or several tables, with sub rows. */
public class DemoDataTest extends JobSupport {
    /**
     * Guards the shared set-up and is set only once all three tables are generated.
     */
    private static boolean made;

    @Before
    public void modules() throws Exception {
        if (made) {
            return;
        }
        ModuleSupport.defineTable("meta_demo", "元示例", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}, {"rq", "日期", "3"}});
        // demo values of a text column, as the item editor keeps them
        SqlUpdater.executeUpdate("update xt_tables_define set datedemo = '甲&乙&丙' where id = 'meta_demomc'");
        ModuleSupport.createModule(session, "meta_demo", false);
        ModuleSupport.defineTable("meta_demo_sub", "元示例明细", new String[][] {{"sp", "商品", "1"}, {"fid", "单据", "1"}, {"je", "金额", "2"}});
        // Joins meta_demo_sub to meta_demo through fid, so demo records for meta_demo also get sub
        // records.
        Serve.autoCreatSubBill(request("subTableName", "meta_demo_sub", "tableName", "meta_demo", "foreignKey", "fid"));
        ModuleSupport.defineTable("meta_demo2", "元示例二", new String[][] {{"bh", "编号", "1"}, {"js", "件数", "6"}});
        ModuleSupport.createModule(session, "meta_demo2", false);
        made = true;
    }

    /**
     * Returns the count as text, because queryRows yields strings; callers parse it before adding
     * to it.
     */
    private static String count(String table) throws Exception {
        return SqlQuery.queryRows("select count(*) from " + table)[0];
    }

    @Test
    public void demoRecordsFollowTheColumnKinds() throws Exception {
        int before = Integer.parseInt(count("meta_demo"));
        Serve.creatDemoDate("meta_demo", 3);
        assertEquals(String.valueOf(before + 3), count("meta_demo"));
        // every main record gets two sub records
        assertEquals(String.valueOf(2 * (before + 3)), count("meta_demo_sub"));
        assertEquals("0", SqlQuery.queryRows("select count(*) from meta_demo_sub where fid not in (select id from meta_demo)")[0]);
        List<String> kinds = Arrays.asList("甲", "乙", "丙");
        String today = LocalDate.now().toString();
        String[] rows = SqlQuery.queryRows("select mc, sl, rq, lrr from meta_demo");
        // queryRows returns the four selected columns flat, one row after another, so the loop
        // steps by four: rows[i] is mc, i+1 is sl, i+2 is rq and i+3 is lrr.
        for (int i = 0; i < rows.length; i += 4) {
            assertTrue(rows[i], kinds.contains(rows[i]));
            double sl = Double.parseDouble(rows[i + 1]);
            assertTrue(rows[i + 1], sl >= 0 && sl < 50);
            // Dates are yyyy-mm-dd, so comparing them as strings with today's LocalDate text
            // orders them by date; none may lie in the future.
            assertTrue(rows[i + 2], rows[i + 2].matches("\\d{4}-\\d\\d-\\d\\d") && rows[i + 2].compareTo(today) <= 0);
            // The user who entered the record must exist in xt_yh.
            assertEquals(1, SqlQuery.queryRows("select id from xt_yh where id = ?", rows[i + 3]).length);
        }
    }

    @Test
    public void demoRecordsTakeTheAuditStates() throws Exception {
        ModuleSupport.defineTable("meta_demo_sh", "元示例审核", new String[][] {{"mc", "名称", "1"}}, "shbz");
        ModuleSupport.createModule(session, "meta_demo_sh", false);
        Serve.creatDemoDate("meta_demo_sh", 3);
        // The three records with an audit flag end up with shzt values 0 and 1 and no others.
        assertEquals("0|1", String.join("|", SqlQuery.queryRows("select distinct shzt from meta_demo_sh order by shzt")));
    }

    @Test
    public void severalTablesAtOnce() throws Exception {
        String before = count("meta_demo");
        // Both tables gain records, so the space after the comma does not stop meta_demo from
        // being found.
        Serve.createMultiDamoDate("meta_demo2, meta_demo", 2);
        assertEquals("2", count("meta_demo2"));
        assertEquals(String.valueOf(Integer.parseInt(before) + 2), count("meta_demo"));
        // Demo numbers for js stay in [0, 50), as they do for sl.
        assertEquals("0", SqlQuery.queryRows("select count(*) from meta_demo2 where js < 0 or js >= 50")[0]);

        assertFails("没有找到表：meta_none", () -> Serve.creatDemoDate("meta_none", 2));
        // meta_demo2 comes before the unknown table, so it gains one more record (2 + 1 = 3)
        // before the call throws.
        assertFails("没有找到表：meta_none", () -> Serve.createMultiDamoDate("meta_demo2,meta_none", 1));
        // the tables before the unknown one were filled
        assertEquals("3", count("meta_demo2"));
    }
}
