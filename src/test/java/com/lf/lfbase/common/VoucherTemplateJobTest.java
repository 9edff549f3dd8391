/*
 * Checks business templates that turn a sales bill into an accounting voucher. It covers creating
 * the template with its column mappings, listing bills through view_ywzd, and opening the voucher
 * add form with a combined id so it arrives filled. It also covers saving and editing the detail
 * rows, and refusing mappings that name unknown columns. The @Before step is guarded by the static
 * tmpl; it builds the voucher table and its sub table, a sale table with two bills, and one
 * template. The combined id is the template id, then fgfgfg, then the bill id; any other id opens
 * an empty voucher.
 */
package com.lf.lfbase.common;

import static com.lf.lfbase.common.BillFormJobsTest.filled;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;

/** A voucher (cw_jzpz) filled from a business bill through a business template (业务制单). */
public class VoucherTemplateJobTest extends JobSupport {
    /**
     * Ids of the two sale bills and of the template, kept static so the setup runs only once.
     */
    static String saleA, saleB, tmpl;

    /**
     * Pads the arguments into 27 strings, blank where not given, so each test names only what it
     * needs. s[4] always stays empty, and subs fill s[7] onward, each sub row given as a source
     * column list followed by a target column list.
     */
    static void creat(String title, String table, String djh, String rq, String src, String dst, String... subs) throws Exception {
        String[] s = new String[27];
        java.util.Arrays.fill(s, "");
        s[0] = title; s[1] = table; s[2] = djh; s[3] = rq; s[5] = src; s[6] = dst;
        System.arraycopy(subs, 0, s, 7, subs.length);
        Serve.creatYwzdTemplate(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10], s[11], s[12], s[13],
            s[14], s[15], s[16], s[17], s[18], s[19], s[20], s[21], s[22], s[23], s[24], s[25], s[26]);
    }

    @Before
    public void modules() throws Exception {
        if (tmpl != null) {
            return;
        }
        ModuleSupport.defineTable("cw_jzpz", "记账凭证", new String[][] {{"djh", "凭证号", "1"}, {"djrq", "日期", "3"}},
            "zdbz", "shbz", "jzbz"); // zdzy (制单摘要) comes with the zdbz flag
        ModuleSupport.createModule(session, "cw_jzpz", false);
        ModuleSupport.defineTable("cw_jzpz_sub", "凭证分录", new String[][] {{"zy", "摘要", "1"}, {"kmbm", "科目", "1"}, {"fid", "凭证", "1"},
            {"jfje", "借方金额", "2"}});
        // The sub table is tied to cw_jzpz through fid, which the later queries use to fetch a
        // voucher's detail rows.
        Serve.autoCreatSubBill(request("subTableName", "cw_jzpz_sub", "tableName", "cw_jzpz", "foreignKey", "fid"));
        ModuleSupport.defineTable("bill_sale", "比尔销售", new String[][] {{"djh", "单号", "1"}, {"djrq", "日期", "3"}, {"khmc", "客户", "1"}},
            "autokeyword");
        Map<String, String> sale = ModuleSupport.createModule(session, "bill_sale", false);
        String[] form = Serve.commonGetSheetForModify(request("modul_id", sale.get("add")));
        saleA = Serve.billActionInsert(request(filled(form[1], "djh", "XS-001", "djrq", "2026-12-05", "khmc", "甲公司")));
        saleB = Serve.billActionInsert(request(filled(form[1], "djh", "XS-002", "djrq", "2026-12-06", "khmc", "乙公司")));
        // The header maps djh, djrq and khmc onto djh, djrq and zdzy. The first sub row puts khmc
        // and the literal account '1122' into zy and kmbm, and the second puts djh and '6001'
        // there.
        creat("比尔销售制单", "bill_sale", "djh", "djrq", "djh,djrq,khmc", "djh,djrq,zdzy",
            "khmc,'1122'", "zy,kmbm", "djh,'6001'", "zy,kmbm");
        // The template's id is looked up by its title, which is unique to this test.
        tmpl = SqlQuery.queryRows("select id from xt_ywzd_template where title = '比尔销售制单'")[0];
    }

    @Test
    public void templateListsTheBillsAndFillsTheVoucher() throws Exception {
        assertArrayEquals(new String[] {"bill_sale", "djh,djrq,khmc", "djh,djrq,zdzy"},
            SqlQuery.queryRows("select ywb_name,source_cols,target_cols from xt_ywzd_template where id = '" + tmpl + "'"));
        // view_ywzd offers one row per template and bill, keyed by the combined id.
        assertArrayEquals(new String[] {"比尔销售", "XS-002", "2026-12-06", "比尔销售制单"},
            SqlQuery.queryRows("select ywdj,djh,djrq,mbmc from view_ywzd where id = '" + tmpl + "fgfgfg" + saleB + "'"));
        // Opening the add form with tmpl, fgfgfg and saleA fills it from XS-001: djh and djrq
        // copied, and zdzy taken from khmc.
        String[] form = Serve.commonGetSheetForModify(request("modul_id", "cw_jzpz_addModul", "id", tmpl + "fgfgfg" + saleA));
        assertTrue(form[1], form[1].contains("name=\"djh\"  type=\"text\" regName =\"凭证号\"  reg = \"_r_\" value=\"XS-001\""));
        assertTrue(form[1].contains("name=\"zdzy\" value= \"甲公司\"") && form[1].contains("value=\"2026-12-05\""));
        // the detail rows come from the template's two sub rows; the page's script writes them into inputs
        assertTrue(form[1].contains("size=\"10\" value=\"1122\"") && form[1].contains("size=\"10\" value=\"XS-001\""));
        // Prefix of the posted sub-area fields: maxcount gives the number of rows, and _0, _1
        // suffix each row's fields.
        String sub = "_subarea_sub_cw_jzpz_cw_jzpz_sub_";
        // The returned v is the new voucher's id, which its detail rows carry in fid.
        String v = Serve.billActionInsert(request(filled(form[1], sub + "maxcount", "2", sub + "zy_0", "甲公司", sub + "kmbm_0", "1122",
            sub + "zy_1", "XS-001", sub + "kmbm_1", "6001")));
        assertArrayEquals(new String[] {"甲公司", "1122", "XS-001", "6001"},
            SqlQuery.queryRows("select zy,kmbm from cw_jzpz_sub where fid = '" + v + "' order by kmbm"));
        assertArrayEquals(new String[] {"XS-001", "2026-12-05", "甲公司"}, SqlQuery.queryRows("select djh,djrq,zdzy from cw_jzpz where id = '" + v + "'"));
        // editing the voucher replaces its detail rows with the posted ones
        String edit = Serve.getBillEditTemplate(request("modul_id", "cw_jzpz_modifyModul", "id", v));
        assertTrue(edit, edit.contains("size=\"10\" value=\"6001\""));
        assertEquals(v, Serve.billActionUpdate(request(filled(edit, sub + "maxcount", "1", sub + "zy_0", "合并", sub + "kmbm_0", "1122",
            sub + "jfje_0", "30"))));
        // The single posted row replaces both earlier rows, and jfje comes back with eight
        // decimals.
        assertArrayEquals(new String[] {"合并", "1122", "30.00000000"}, SqlQuery.queryRows("select zy,kmbm,jfje from cw_jzpz_sub where fid = ?", v));
        // an id that is not template+fgfgfg+bill gives the empty voucher
        String empty = Serve.commonGetSheetForModify(request("modul_id", "cw_jzpz_addModul", "id", saleA))[1];
        assertTrue(empty.contains("name=\"djh\"  type=\"text\" regName =\"凭证号\"  reg = \"_r_\" value=\"\""));
    }

    @Test
    public void templateOnATableWithoutKeyword() throws Exception {
        // Unlike bill_sale, this table is defined without the autokeyword flag; its bill must
        // still show in view_ywzd.
        ModuleSupport.defineTable("bill_buy", "比尔采购", new String[][] {{"djh", "单号", "1"}, {"djrq", "日期", "3"}});
        Map<String, String> buy = ModuleSupport.createModule(session, "bill_buy", false);
        String form = Serve.commonGetSheetForModify(request("modul_id", buy.get("add")))[1];
        String id = Serve.billActionInsert(request(filled(form, "djh", "CG-001", "djrq", "2026-12-07")));
        creat("比尔采购制单", "bill_buy", "djh", "djrq", "djh,djrq", "djh,djrq");
        // The leading % matches whatever template id precedes fgfgfg.
        assertArrayEquals(new String[] {"CG-001", "比尔采购制单"}, SqlQuery.queryRows("select djh,mbmc from view_ywzd where id like '%fgfgfg" + id + "'"));
    }

    @Test
    public void templateColumnsAreChecked() throws Exception {
        try {
            // A date column missing from the bill table is refused with the column named.
            creat("比尔错误制单", "bill_sale", "djh", "rq_none", "djh", "djh");
            fail("unknown date column");
        } catch (Exception e) {
            assertEquals(" 单据日期列:[rq_none]不存在！", e.getMessage());
        }
        try {
            // A target column missing from cw_jzpz is refused with the table and column named.
            creat("比尔错误制单", "bill_sale", "djh", "djrq", "djh,khmc", "djh,zy_none");
            fail("unknown voucher column");
        } catch (Exception e) {
            assertEquals("在[cw_jzpz]表中[zy_none]字段不存在！", e.getMessage());
        }
        // Neither refused call left a template row behind.
        assertEquals(0, SqlQuery.queryRows("select id from xt_ywzd_template where title = '比尔错误制单'").length);
    }
}
