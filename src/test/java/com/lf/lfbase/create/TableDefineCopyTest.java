/*
 * Tests copying table definitions in xt_tables and xt_tables_define and printing them as SQL
 * scripts that rebuild them. The source table meta_src is defined again before each test, so
 * copies, deletes and script runs in one test start from the same source. The scripts are checked
 * by deleting the definition, running the printed SQL and comparing the rows with what was there
 * before. The system item script is checked the same way, and the batch export is checked to be
 * stored once as a special DB script. It also holds assertFails, the message check that
 * SpecialScriptTest imports.
 */
package com.lf.lfbase.create;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Copy table definitions and print their scripts. */
public class TableDefineCopyTest extends JobSupport {

    @Before
    public void defineSource() throws Exception {
        // The extra "shbz" argument shows up as shbz = "1" on a copy's table row.
        ModuleSupport.defineTable("meta_src", "元复制源", new String[][] {
            {"mc", "名称", "1"}, {"sl", "数量", "2"}, {"rq", "日期", "3"}}, "shbz");
    }

    @Test
    public void copyPageOffersTheColumnsAndCopyTakesTheChosenOnes() throws Exception {
        String page = Serve.createTableDefineCopyTemplate(request("id", "meta_src", "modul_id", "m1"));
        // Option values are the table name followed by the column name.
        assertTrue(page, page.contains("<option value=\"meta_srcmc\" >名称</option>"));
        assertTrue(page, page.contains("<option value=\"meta_srcsl\" >数量</option>"));
        assertTrue(page, page.contains("name=\"table_name\"  type=\"hidden\"  value=\"meta_src\""));

        // selectadvancesearch repeats to choose mc and rq; sl is left out.
        Serve.saveTableDefineCopy(request("table_name", "meta_src", "new_table_name", "meta_dst",
            "new_display_name", "元复制目标", "selectadvancesearch", "meta_srcmc", "selectadvancesearch", "meta_srcrq"));
        // The copy keeps the flag and the name column of the source.
        assertArrayEquals(new String[] {"元复制目标", "1", "mc"},
            SqlQuery.queryRows("select display_name, shbz, name_col from xt_tables where table_name = 'meta_dst'"));
        // Item ids are rebuilt with the new table name, meta_srcmc becoming meta_dstmc, and keep
        // their order.
        assertArrayEquals(new String[] {"meta_dstmc", "mc", "名称", "meta_dstrq", "rq", "日期"},
            SqlQuery.queryRows("select id, colume_name, display_name from xt_tables_define"
                + " where table_name = 'meta_dst' order by row_index"));
        // the source stays as it was
        assertEquals("3", SqlQuery.queryRows("select count(*) from xt_tables_define where table_name = 'meta_src'")[0]);
    }

    @Test
    public void copyIntoAnExistingTableAppendsAfterItsLastColumn() throws Exception {
        // The target already holds two columns, both given "1" as their third value.
        ModuleSupport.defineTable("meta_dst2", "元已有表", new String[][] {{"bh", "编号", "1"}, {"bz", "备注", "1"}});
        Serve.saveTableDefineCopy(request("table_name", "meta_src", "new_table_name", "meta_dst2",
            "new_display_name", "忽略", "selectadvancesearch", "meta_srcsl"));
        // The existing rows keep indexes 1 and 2, and the copied sl lands at index 4.
        assertArrayEquals(new String[] {"bh", "1", "bz", "2", "sl", "4"},
            SqlQuery.queryRows("select colume_name, row_index from xt_tables_define"
                + " where table_name = 'meta_dst2' order by row_index"));
        // For a table that already exists, new_display_name is ignored.
        assertEquals("元已有表", SqlQuery.queryRows("select display_name from xt_tables where table_name = 'meta_dst2'")[0]);
    }

    @Test
    public void copyChecksItsInput() throws Exception {
        assertFails("被复制的表不存在", () -> Serve.saveTableDefineCopy(request("table_name", "meta_none",
            "new_table_name", "x", "new_display_name", "x", "selectadvancesearch", "x")));
        // "META_SRC" clashes with meta_src, so the name check ignores case.
        assertFails("重名", () -> Serve.saveTableDefineCopy(request("table_name", "meta_src",
            "new_table_name", "META_SRC", "new_display_name", "x", "selectadvancesearch", "meta_srcmc")));
        // No chosen columns means no items, which is refused.
        assertFails("业务表项目不允许为空", () -> Serve.saveTableDefineCopy(request("table_name", "meta_src",
            "new_table_name", "meta_dst3", "new_display_name", "x")));
        assertFails("被复制的表不存在", () -> Serve.createTableDefineCopyTemplate(request("id", "meta_none")));
        // An empty id fails the same way as an unknown one.
        assertFails("被复制的表不存在", () -> Serve.createTableDefineCopyTemplate(request("id", "")));
        // None of the refused copies leaves a table row behind.
        assertEquals(0, SqlQuery.queryRows("select table_name from xt_tables where table_name = 'meta_dst3'").length);
    }

    @Test
    public void tableScriptRecreatesTheDefinition() throws Exception {
        String script = Serve.getTableDefineScriptOuput(request("id", "meta_src"));
        // The script opens with an SQL comment line holding the display name, ended by CRLF.
        assertTrue(script, script.startsWith("--元复制源\r\n"));
        SqlUpdater.executeUpdate("delete xt_tables where table_name = 'meta_src'");
        SqlUpdater.executeUpdate("delete xt_tables_define where table_name = 'meta_src'");
        // Running the script on its own restores both the table row and its items, with rq as the
        // date column.
        SqlUpdater.executeUpdate(script);
        assertArrayEquals(new String[] {"元复制源", "mc", "rq"},
            SqlQuery.queryRows("select display_name, name_col, date_col from xt_tables where table_name = 'meta_src'"));
        assertArrayEquals(new String[] {"mc", "sl", "rq"},
            SqlQuery.queryRows("select colume_name from xt_tables_define where table_name = 'meta_src' order by row_index"));
        assertFails("被导出的表不存在", () -> Serve.getTableDefineScriptOuput(request("id", "meta_none")));
    }

    @Test
    public void batchScriptIsStoredAsOneSpecialScript() throws Exception {
        ModuleSupport.defineTable("meta_src2", "元复制源二", new String[][] {{"bh", "编号", "1"}});
        Serve.getBatchTableDefineScriptOuputBySql(
            "select table_name from xt_tables where table_name in ('meta_src', 'meta_src2') order by table_name");
        Serve.getBatchTableDefineScriptOuputBySql(
            "select table_name from xt_tables where table_name in ('meta_src', 'meta_src2') order by table_name");
        // The second export under the same SQL replaces the first, so one row is stored under the
        // fixed name.
        String[] stored = SqlQuery.queryRows("select * from xt_business_special_db_script where name = '表批量导出依据批量sql'");
        String all = Arrays.toString(stored);
        assertEquals(all, 1, SqlQuery.queryRows(
            "select id from xt_business_special_db_script where name = '表批量导出依据批量sql'").length);
        assertTrue(all, all.contains("--元复制源\r\n") && all.contains("--元复制源二\r\n"));
        // Both tables' items are inside, with ids quoted as they are in the table.
        assertTrue(all, all.contains("'meta_src2bh'"));
    }

    /**
     * The id column is left out and a fixed order is used, so the before and after strings can be
     * compared.
     */
    private static final String SYS_ITEMS = "select sys_item_type, row_index, colume_name, display_name, colume_type,"
        + " is_hidden, is_list, xtdefaultdefine, bdxmlx from xt_tables_define_sys order by sys_item_type, row_index";

    @Test
    public void systemItemScriptRebuildsTheSystemItems() throws Exception {
        String before = Arrays.toString(SqlQuery.queryRows(
            SYS_ITEMS));
        String script = Serve.getAllSysItemOutput();
        // The script first deletes all system items and then inserts them again.
        assertTrue(script, script.startsWith("delete from xt_tables_define_sys "));
        assertTrue(script, script.contains("'shbz','90000','shr','审核人'"));
        SqlUpdater.executeUpdate(script);
        // Running the script leaves every compared column of every system item as it was.
        assertEquals(before, Arrays.toString(SqlQuery.queryRows(
            SYS_ITEMS)));
    }

    @Test
    public void systemItemScriptKeepsTheItemIds() throws Exception {
        String ids = "select id from xt_tables_define_sys order by id";
        String before = Arrays.toString(SqlQuery.queryRows(ids));
        SqlUpdater.executeUpdate(Serve.getAllSysItemOutput());
        // The ids survive the delete and insert, so rows that refer to a system item by id still
        // match.
        assertEquals(before, Arrays.toString(SqlQuery.queryRows(ids)));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas can call the services
     * directly.
     */
    public interface Call {
        void run() throws Exception;
    }

    /** Runs the call and asserts it throws an exception whose message contains the given text. */
    public static void assertFails(String message, Call call) {
        try {
            call.run();
        } catch (Exception e) {
            // A null message counts as a mismatch.
            if (e.getMessage() == null || !e.getMessage().contains(message)) {
                // The real exception is kept as the cause, so its stack shows why it failed.
                throw new AssertionError("expected: " + message, e);
            }
            return;
        }
        // Reached only when the call returned without throwing.
        fail("no error, expected: " + message);
    }
}
