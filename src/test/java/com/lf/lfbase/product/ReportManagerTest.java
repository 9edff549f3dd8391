/*
 * Turns finance report definitions (cw_bb_define) into a generated report table, its bills and a
 * menu folder, fills that table from the seeded subject balances and vouchers, and removes it
 * again. Most tests call createReport with a definition id, then saveReportData for a report date,
 * read back the generated cwbb_ table, the menu rows or the detail page, and end with
 * deleteReport, so the generated table and folder last only within one test. filledPage bundles
 * that create, fill, read and delete order for the layout tests. twoDefinitions is called again
 * before the folder test creates a report a second time.
 */
package com.lf.lfbase.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * Finance report definitions (cw_bb_define) made into a report bill (createReport) and filled from the
 * accounts (saveReportData). Definitions, subjects, month summaries and vouchers are fixed tables whose pages are not
 * in this project: minimal rows are inserted here (year 2032, subjects 94xx).
 */
public class ReportManagerTest extends JobSupport {

    @BeforeClass
    public static void definitionAndAccounts() throws Exception {
        // Each qsgs value puts one field rule per line, with lines joined by char(13)+char(10);
        // the bbnr text holds the $/code/$ placeholders those rules fill, and $/yyyy/$ and $/mm/$
        // take the report date's year and month.
        SqlUpdater.executeScript(new String[] {
            "insert into cw_kjkm (id,kmbh,kmmc) values ('ops9401','9401','ops库存现金')",
            "insert into cw_kjkm (id,kmbh,kmmc) values ('ops9402','9402','ops银行存款')",
            "insert into cw_kmmxz (nd,yf,kmbh,jllx,qcye) values ('2032','01','9401','3',300)",
            "insert into cw_kmmxz (nd,yf,kmbh,jllx,qcye) values ('2032','01','9402','3',1000)",
            "insert into cw_jzpz (id,djrq,djh) values ('opsr1','2032-01-15','记-9')",
            "insert into cw_jzpz_sub (id,fid,kmbm,jfje) values ('opsr1a','opsr1','9402',50)",
            "insert into cw_bb_define (id,bbmc,bbnr,qsgs,bbtitle) values ('opsbb','opszj',"
                + "'$/yyyy/$年$/mm/$月 现金$/11/$ 银行$/12/$ 合计$/13/$',"
                + "'11=[9401 qcye]' + char(13) + char(10) + '--合计' + char(13) + char(10) + '12=[9402 qmye]' + char(13) + char(10) + '13={11-12}','ops资金表')",
            "insert into cw_bb_define (id,bbmc,bbnr,qsgs,bbtitle) values ('opsyr','opsyr','$/yyyy/$年 现金$/31/$','31=[9401 qcye]','年表')",
            "insert into cw_bb_define (id,bbmc,bbnr,qsgs,bbtitle) values ('opscap','opscap','现金$/A1/$','A1=[9401 qcye]','大写表')",
            "insert into cw_bb_define (id,bbmc,bbnr,qsgs,bbtitle) values ('opsbad','opsbad','$/21/$','21=[0000 qcye]','坏表')",
        });
        twoDefinitions();
    }

    /**
     * Inserts the two one-field definitions used by the folder test; a separate method so that
     * test can insert them again after its reports are deleted.
     */
    private static void twoDefinitions() throws Exception {
        SqlUpdater.executeScript(new String[] {
            "insert into cw_bb_define (id,bbmc,bbnr,qsgs,bbtitle) values ('opsm1','opsm1','现金$/41/$','41=[9401 qcye]','月表一')",
            "insert into cw_bb_define (id,bbmc,bbnr,qsgs,bbtitle) values ('opsm2','opsm2','银行$/42/$','42=[9402 qcye]','月表二')",
        });
    }

    @Test
    public void reportIsCreatedAndFilledFromTheAccounts() throws Exception {
        // The generated table is named cwbb_ plus the definition's bbmc (here cwbb_opszj), and
        // bbtitle becomes its display name.
        ReportManager.createReport(request("id", "opsbb"));
        assertEquals("ops资金表", SqlQuery.queryRows("select display_name from xt_tables where table_name = 'cwbb_opszj'")[0]);
        // The add bill's template must hold a control for each field of the layout; c12 is checked
        // as one of them.
        assertEquals("1", SqlQuery.queryRows("select count(*) from xt_bills where id = 'cwbb_opszj_addBill'"
                + " and bill_template like '%name=control_id_c12>%'")[0]);
        // Arguments are the definition id, the report date, the entering person and the
        // department; the date is split into the yyyy, mm and dd columns.
        ReportManager.saveReportData("opsbb", "2032-01-31", "张三", "财务部");
        // 11 = opening 300; 12 = 1000 + 50; 13 = their sum
        assertArrayEquals(new String[] {"2032", "01", "31", "300.00000000", "1050.00000000", "1350.00000000", "财务部", "张三"},
                SqlQuery.queryRows("select yyyy,mm,dd,c11,c12,c13,lrbm,lrr from cwbb_opszj where bbrq = '2032-01-31'"));
        // filling the same date again replaces the row
        ReportManager.saveReportData("opsbb", "2032-01-31", "李四", "财务部");
        // Refilling for the same report date leaves exactly one row in the table.
        assertEquals("1", SqlQuery.queryRows("select count(*) from cwbb_opszj")[0]);
        ReportManager.deleteReport(request("id", "opsbb"));
        assertEquals(0, SqlQuery.queryRows("select id from xt_tables where table_name = 'cwbb_opszj'").length);
    }

    /** Creates the report of the definition, fills it for 2032-01-31 and opens the filled report's detail page. */
    private String filledPage(String id) throws Exception {
        ReportManager.createReport(request("id", id));
        ReportManager.saveReportData(id, "2032-01-31", "张三", "财务部");
        // Only one row exists because the report was filled once, so the first id is the filled
        // row.
        String row = SqlQuery.queryRows("select id from cwbb_" + id)[0];
        // The detail module id is derived as cwbb_<definition id>_detailModul; element 1 of the
        // result holds the page HTML.
        String page = Serve.getBillDetailTemplate(request("modul_id", "cwbb_" + id + "_detailModul", "id", row))[1];
        // Deleting before returning lets another test create a report from the same definition.
        ReportManager.deleteReport(request("id", id));
        return page;
    }

    /** The reports' folders: the menu rows one level below 财务报表. */
    private static String[] reportFolders(String root) throws Exception {
        // Menu ids grow by three characters per level, so a folder directly below root has length
        // root.length() + 3.
        return SqlQuery.queryRows("select id from xt_menu_tree where id like '" + root + "%' and len(id) = "
                + (root.length() + 3) + " order by id");
    }

    @Test
    public void eachReportGetsItsOwnFolderUnderTheFinanceReports() throws Exception {
        String root = one("select id from xt_menu_tree where name = '财务报表'");
        ReportManager.createReport(request("id", "opsm1"));
        ReportManager.createReport(request("id", "opsm2"));
        String[] folders = reportFolders(root);
        assertEquals(2, folders.length);
        ReportManager.deleteReport(request("id", "opsm1"));
        // Deleting a report removes its folder together with every menu row whose id starts with
        // the folder's id.
        assertEquals("0", one("select count(*) from xt_menu_tree where id like '" + folders[0] + "%'"));
        assertArrayEquals(new String[] {folders[1]}, reportFolders(root));
        ReportManager.deleteReport(request("id", "opsm2"));
        // The finance reports root itself survives deletion of its last report.
        assertEquals(root, one("select id from xt_menu_tree where name = '财务报表'"));
        // a report made after the last one went
        twoDefinitions();
        ReportManager.createReport(request("id", "opsm1"));
        // Only the recreated report's folder exists, so none is left over from the two deleted
        // ones.
        assertEquals(1, reportFolders(root).length);
        ReportManager.deleteReport(request("id", "opsm1"));
    }

    @Test
    public void aReportThatBeginsWithItsYearShowsTheYear() throws Exception {
        String page = filledPage("opsyr");
        // The year placeholder is filled from the report date and field 31 from the opening
        // balance of 300 seeded for subject 9401.
        assertTrue(page, page.contains("2032年 现金300<"));
    }

    @Test
    public void aFieldWithACapitalLetterInItsCodeIsFilled() throws Exception {
        // A field code with a letter (A1) is matched and filled like a numeric code.
        String page = filledPage("opscap");
        assertTrue(page, page.contains("现金300<"));
    }

    @Test
    public void wrongDefinitionsAreRefused() throws Exception {
        try {
            ReportManager.createReport(request("id", "nosuch"));
            fail();
        } catch (LFException e) {
            assertEquals("参数不正确，不存在指定的报表定义！", e.getMessage());
        }
        try {
            ReportManager.createReport(request("id", "opsbad"));
            fail();
        } catch (LFException e) {
            // Subject 0000 has no cw_kjkm row, so creation is refused with the offending
            // expression and subject number in the message.
            assertEquals("表达式：[0000 qcye] 中的科目编号：0000 不正确！", e.getMessage());
        }
    }
}
