/*
 * Checks the bill form jobs on generated modules: opening a form, saving it, updating it, the
 * audit, post, approve, close and disable state changes with their reversals, delete, and the page
 * reached after a save. The main module is made once per class run behind the static m; later
 * tests define extra tables for unique names, keyword tokens and detail rows. formFields scrapes
 * the inputs of a rendered form into name/value pairs and filled overrides some of them, so each
 * save posts exactly what a page would. row reads back the saved columns for the assertions.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Open a bill form, save it, change its state, delete it, and move on after a save. */
public class BillFormJobsTest extends JobSupport {
    /**
     * Table of the shared module; its flags give the audit, post, approve, close and enable
     * columns that row reads.
     */
    static final String T = "bill_goods";
    static Map<String, String> m;

    @Before
    public void module() throws Exception {
        // m is static, so the module is created in the first test's session and reused by the
        // rest.
        if (m == null) {
            ModuleSupport.defineTable(T, "比尔商品", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}, {"rq", "日期", "3"}},
                "shbz", "jzbz", "hzbz", "gbbz", "enabled_control");
            m = ModuleSupport.createModule(session, T, false);
        }
    }

    /** The name/value pairs of the inputs a form posts back (hidden fields included). */
    static List<String> formFields(String html) {
        // Alternating names and values: even indexes hold names, the odd index after each holds
        // its value.
        List<String> p = new ArrayList<>();
        Matcher i = Pattern.compile("<input([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        while (i.find()) {
            // Names may be quoted or bare; an input without a name is skipped, so its value is not
            // posted.
            Matcher n = Pattern.compile("name\\s*=\\s*\"?([^\"\\s>]+)").matcher(i.group(1));
            Matcher v = Pattern.compile("value\\s*=\\s*(\"([^\"]*)\"|([^\"\\s>]*))").matcher(i.group(1));
            if (n.find()) {
                p.add(n.group(1));
                // A quoted value gives group 2, possibly "", and a bare one gives group 3; no
                // value attribute gives "". For example &lt;input name="mc" value="苹果"&gt; adds
                // mc, 苹果 and &lt;input name=x&gt; adds x, "".
                p.add(v.find() ? (v.group(2) != null ? v.group(2) : v.group(3)) : "");
            }
        }
        return p;
    }

    /** Opens the form of a module as a page does, fills in the values and posts it to the save job. */
    static String[] filled(String html, String... values) {
        List<String> p = formFields(html);
        for (int i = 0; i < values.length; i += 2) {
            // indexOf finds the first occurrence only; if that occurrence is a value (odd index),
            // the pair is appended instead of overwriting.
            int at = p.indexOf(values[i]);
            if (at >= 0 && at % 2 == 0) {
                // With the pair ("sl","3") at indexes 2 and 3, filled(html, "sl", "4") sets index
                // 3 to 4; a name not in the form, such as a detail-row field, is appended as a new
                // pair.
                p.set(at + 1, values[i + 1]);
            } else {
                p.add(values[i]);
                p.add(values[i + 1]);
            }
        }
        return p.toArray(new String[0]);
    }

    /**
     * Saves a new record through the add form with a fixed date and returns the id the insert job
     * gives back.
     */
    String add(String mc, String sl) throws Exception {
        String[] form = Serve.commonGetSheetForModify(request("modul_id", m.get("add")));
        return Serve.billActionInsert(request(filled(form[1], "mc", mc, "sl", sl, "rq", "2026-12-01")));
    }

    /**
     * Column order: 0 mc, 1 sl, 2 lrr, 3 lrbm, 4 shzt, 5 shr, 6 jzzt, 7 hzzt, 8 gbzt, 9 enabled; a
     * missing id gives an empty array.
     */
    String[] row(String id) throws Exception {
        return SqlQuery.queryRows("select mc,sl,lrr,lrbm,shzt,shr,jzzt,hzzt,gbzt,enabled from " + T + " where id = '" + id + "'");
    }

    @Test
    public void newFormIsSavedAndReadBack() throws Exception {
        String[] form = Serve.commonGetSheetForModify(request("modul_id", m.get("add")));
        assertTrue(form[1], form[1].contains("name=\"mc\"") && form[1].contains("比尔商品登记"));
        // The add form pre-fills lrr from the signed-in user, so the saved row has admin without
        // the test sending it.
        assertTrue(form[1].contains("name=\"lrr\" value= \"admin\""));
        // The second name holds a quote character to show it is stored as typed.
        String a = add("苹果", "3"), b = add("梨'子", "4.5");
        assertNotEquals(a, b);
        String[] ra = row(a), rb = row(b);
        assertEquals("苹果", ra[0]);
        assertEquals(3.0, Double.parseDouble(ra[1]), 0);
        assertEquals("admin", ra[2]);
        assertEquals("100", ra[3]);
        assertEquals("梨'子", rb[0]);

        String[] detail = Serve.getBillDetailTemplate(request("modul_id", m.get("detail"), "id", a));
        assertTrue(detail[1], detail[1].contains(">苹果</td>"));
        // Until the bill is audited the detail page offers both edit and audit.
        assertTrue(detail[0], detail[0].contains(">修改</a>") && detail[0].contains(">审核</a>"));
        assertTrue(Serve.getBillDetailTemplate_Old(request("modul_id", m.get("detail"), "id", b)).contains("梨'子"));
        String[] result = Serve.getBillDetailResult(request("modul_id", m.get("detail"), "id", b));
        assertTrue(result[1].contains(">4.50</td>") && result[0].contains("id=" + b));
    }

    @Test
    public void editFormUpdatesTheRecord() throws Exception {
        String id = add("香蕉", "2");
        String edit = Serve.getBillEditTemplate(request("modul_id", m.get("modify"), "id", id));
        assertTrue(edit, edit.contains("value=\"香蕉\""));
        String[] modify = Serve.commonGetSheetForModify(request("modul_id", m.get("modify"), "id", id));
        assertTrue(modify[1].contains("比尔商品修改"));
        assertEquals(id, Serve.billActionUpdate(request(filled(edit, "mc", "大香蕉", "sl", "7"))));
        assertEquals("大香蕉", row(id)[0]);
        assertEquals(7.0, Double.parseDouble(row(id)[1]), 0);
        try {
            // Blanking the posted primary key must abort the save and leave the record as it was,
            // as the next check confirms.
            Serve.billActionUpdate(request(filled(edit, "lfbaseprimarykey", "", "mc", "x")));
            fail("saved without a key");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("主键为空"));
        }
        assertEquals("大香蕉", row(id)[0]);
    }

    @Test
    public void stateChangesSetAndClearTheirColumns() throws Exception {
        String id = add("桃", "1");
        Serve.Billshenhe(request("modul_id", m.get("shenhe"), "id", id));
        assertEquals("1", row(id)[4]);
        assertEquals("admin", row(id)[5]);
        try {
            // Once audited a bill cannot be opened for edit; the error message names the audit.
            Serve.getBillEditTemplate(request("modul_id", m.get("modify"), "id", id));
            fail("audited bill opened for edit");
        } catch (Throwable e) {
            assertTrue(e.getMessage(), e.getMessage().contains("审核"));
        }
        String[] buttons = Serve.getBillDetailTemplate(request("modul_id", m.get("detail"), "id", id));
        assertFalse(buttons[0].contains(">修改</a>"));
        assertTrue(buttons[0], buttons[0].contains(">取消审核</a>") && buttons[0].contains(">记帐</a>"));
        Serve.Billjizhang(request("modul_id", m.get("jizhang"), "id", id));
        Serve.billHezhun(request("modul_id", m.get("hezhun"), "id", id));
        Serve.billGuanBi(request("modul_id", m.get("guanbi"), "id", id));
        Serve.Billjinyong(request("modul_id", m.get("jinyong"), "id", id));
        // Indexes 6 to 9 of row: posted, approved and closed are 1, and enabled is 0 after
        // disabling.
        assertArrayEquals(new String[] {"1", "1", "1", "0"}, java.util.Arrays.copyOfRange(row(id), 6, 10));
        // a closed bill offers only to reopen it
        String closed = Serve.getBillDetailTemplate(request("modul_id", m.get("detail"), "id", id))[0];
        assertTrue(closed, closed.contains(">取消关闭</a>") && !closed.contains(">取消记帐</a>") && !closed.contains(">启用</a>"));
        Serve.Billquxiaojizhang(request("modul_id", m.get("quxiaojizhang"), "id", id));
        Serve.Billquxiaohezhun(request("modul_id", m.get("quxiaohezhun"), "id", id));
        Serve.Billquxiaoguanbi(request("modul_id", m.get("quxiaoguanbi"), "id", id));
        Serve.Billqiyong(request("modul_id", m.get("qiyong"), "id", id));
        Serve.Billqishen(request("modul_id", m.get("qishen"), "id", id));
        // Indexes 4 to 9 after every reversal and the un-audit: shzt 0, shr cleared to "", the
        // three state columns 0 and enabled back to 1.
        assertArrayEquals(new String[] {"0", "", "0", "0", "0", "1"}, java.util.Arrays.copyOfRange(row(id), 4, 10));
    }

    @Test
    public void deleteRemovesOnlyUnauditedBills() throws Exception {
        String a = add("李子", "1"), b = add("杏", "1");
        Serve.Billshenhe(request("modul_id", m.get("shenhe"), "id", b));
        Serve.BillActionDelete(request("modul_id", m.get("delete"), "id", a));
        // The deleted row is gone entirely, so row returns no columns.
        assertEquals(0, row(a).length);
        try {
            Serve.BillActionDelete(request("modul_id", m.get("delete"), "id", b));
            fail("audited bill deleted");
        } catch (Throwable e) {
            assertEquals("已经审核过的单据不允许删除！", e.getMessage());
        }
        assertEquals("杏", row(b)[0]);
    }

    @Test
    public void nextPageAfterSave() throws Exception {
        String list = m.get("list");
        assertEquals(list, Serve.getNextModule(request("modul_id", m.get("add"))));
        // The after-save page is the common list page opened on the list module of the add
        // module's table.
        assertArrayEquals(new String[] {"/emadmin/jsp/common/list.jsp", list}, Serve.getNextPage(request("_control_modul_id", m.get("add"))));
        // listretid is appended as sent, so a value of "listretid=9" shows up as "&listretid=9",
        // while url is appended as its own url parameter.
        assertEquals("/emadmin/jsp/common/list.jsp?modul_id=" + list + "&id=7&listretid=9&url=back.jsp",
            Serve.getNextUrl(request("modul_id", m.get("modify"), "id", "7", "listretid", "listretid=9", "url", "back.jsp")));
        assertEquals("/emadmin/jsp/common/list.jsp?modul_id=" + list + "&id=7", Serve.getEditNextUrl(request("modul_id", m.get("modify"), "id", "7")));
        // With a url parameter the edit job returns it as the address instead of building the list
        // URL.
        assertEquals("back.jsp", Serve.getEditNextUrl(request("modul_id", m.get("modify"), "id", "7", "url", "back.jsp")));
        // a detail bill opened under its head bill returns with the head's reference
        assertEquals("back.jsp&_mainCN=bill_head&_mainID=H1",
            Serve.getEditNextUrl(request("modul_id", m.get("modify"), "url", "back.jsp", "_mainCN", "bill_head", "_mainID", "H1")));
        // The detail module has no next module, so getNextUrl has no address to build and throws.
        assertEquals("", Serve.getNextModule(request("modul_id", m.get("detail"))));
        try {
            Serve.getNextUrl(request("modul_id", m.get("detail"), "id", "7"));
            fail("no return address");
        } catch (LFException e) {
            assertEquals("未定义该模块的返回地址！", e.getMessage());
        }
    }

    @Test
    public void uniqueNameAndKeywordTokenRulesOfSave() throws Exception {
        // Second table: mc made unique, plus the autokeyword flag whose token is checked below.
        ModuleSupport.defineTable("bill_code", "比尔编码", new String[][] {{"mc", "名称", "1"}, {"bz", "备注", "1"}}, "autokeyword");
        SqlUpdater.executeUpdate("update xt_tables_define set is_unique = '1' where id = 'bill_codemc'");
        Map<String, String> c = ModuleSupport.createModule(session, "bill_code", false);
        String form = Serve.commonGetSheetForModify(request("modul_id", c.get("add")))[1];
        String a = Serve.billActionInsert(request(filled(form, "mc", "甲", "bz", "x")));
        String b = Serve.billActionInsert(request(filled(form, "mc", "乙", "bz", "y")));
        try {
            Serve.billActionInsert(request(filled(form, "mc", "甲", "bz", "z")));
            fail("duplicate name saved");
        } catch (Exception e) {
            // The insert message ends with a space and the update message below does not; both are
            // matched exactly.
            assertEquals("名称 不允许重复！ ", e.getMessage());
        }
        String edit = Serve.getBillEditTemplate(request("modul_id", c.get("modify"), "id", b));
        try {
            // Renaming the second record onto the first's name is a duplicate on update as well.
            Serve.billActionUpdate(request(filled(edit, "mc", "甲")));
            fail("renamed onto another record");
        } catch (Exception e) {
            assertEquals("名称 不允许重复！", e.getMessage());
        }
        // the save appends a 17-character sequence token to autokeyword; an update rewrites the rest and keeps it
        String token = SqlQuery.queryRows("select autokeyword from bill_code where id = ?", b)[0];
        // The token is 17 characters: a comma, 13 digits, a comma and 2 digits, as the regex below
        // checks.
        token = token.substring(token.length() - 17);
        assertTrue(token, token.matches(",\\d{13},\\d{2}"));
        assertEquals(b, Serve.billActionUpdate(request(filled(edit, "mc", "乙二"))));
        String after = SqlQuery.queryRows("select autokeyword from bill_code where id = ?", b)[0];
        assertTrue(after, after.endsWith(token));
        assertEquals("1", SqlQuery.queryRows("select count(*) from bill_code where mc = '乙二' and id = ?", b)[0]);
        assertNotEquals(a, b);
    }

    @Test
    public void detailRowsAreSummedIntoTheHead() throws Exception {
        ModuleSupport.defineTable("bill_ord", "比尔订单", new String[][] {{"mc", "名称", "1"}});
        Map<String, String> o = ModuleSupport.createModule(session, "bill_ord", false);
        ModuleSupport.defineTable("bill_ord_sub", "比尔订单明细", new String[][] {{"sp", "商品", "1"}, {"fid", "订单", "1"}, {"je", "金额", "2"}});
        Serve.autoCreatSubBill(request("subTableName", "bill_ord_sub", "tableName", "bill_ord", "foreignKey", "fid"));
        SqlUpdater.executeUpdate("update xt_tables_define set upload_main_col_name = 'hjje', upload_main_col_title = '合计金额',"
            + " upload_main_col_type = '2' where id = 'bill_ord_subje'");
        Serve.autoCreatSubAttachMain(request("tableName", "bill_ord", "subTableName", "bill_ord_sub"));
        String form = Serve.commonGetSheetForModify(request("modul_id", o.get("add")))[1];
        String sub = "_subarea_sub_bill_ord_bill_ord_sub_";
        // maxcount 3 names rows 0 to 2; row 1 is not posted, so only two detail rows are saved.
        String id = Serve.billActionInsert(request(filled(form, "mc", "大单", sub + "maxcount", "3", sub + "sp_0", "梨", sub + "je_0", "600",
            sub + "sp_2", "桃", sub + "je_2", "700.5")));
        // Ordered by sp descending the rows come back as 梨 then 桃, with their amounts.
        assertArrayEquals(new String[] {"梨", "600.00000000", "桃", "700.50000000"},
            SqlQuery.queryRows("select sp,je from bill_ord_sub where fid = ? order by sp desc", id));
        // The head total is 600 + 700.5 = 1300.5, written into hjje because je's define row names
        // hjje as its head column before the head is regenerated.
        assertEquals(1300.5, Double.parseDouble(SqlQuery.queryRows("select hjje from bill_ord where id = ?", id)[0]), 0);
    }

    @Test
    public void blankDetailRowsAreNoDuplicatesOfAUniqueColumn() throws Exception {
        ModuleSupport.defineTable("bill_uq", "比尔唯一", new String[][] {{"mc", "名称", "1"}});
        Map<String, String> u = ModuleSupport.createModule(session, "bill_uq", false);
        ModuleSupport.defineTable("bill_uq_sub", "比尔唯一明细", new String[][] {{"sp", "商品", "1"}, {"fid", "单据", "1"}, {"je", "金额", "2"}});
        SqlUpdater.executeUpdate("update xt_tables_define set is_unique = '1' where id = 'bill_uq_subsp'");
        Serve.autoCreatSubBill(request("subTableName", "bill_uq_sub", "tableName", "bill_uq", "foreignKey", "fid"));
        String form = Serve.commonGetSheetForModify(request("modul_id", u.get("add")))[1];
        String sub = "_subarea_sub_bill_uq_bill_uq_sub_";
        // The first bill's row 1 has an amount but no product.
        Serve.billActionInsert(request(filled(form, "mc", "甲", sub + "maxcount", "2", sub + "sp_0", "梨", sub + "je_1", "5")));
        // the second bill's row 1 is left blank
        String id = Serve.billActionInsert(request(filled(form, "mc", "乙", sub + "maxcount", "2", sub + "sp_0", "桃", sub + "sp_1", "", sub + "je_1", "")));
        // The blank row is neither saved nor taken as a second empty product clashing with the
        // unique rule, so only 桃 is stored.
        assertArrayEquals(new String[] {"桃"}, SqlQuery.queryRows("select sp from bill_uq_sub where fid = ?", id));
    }

    @Test
    public void updateWithoutANumberFieldKeepsSaving() throws Exception {
        String id = add("葡萄", "2");
        List<String> edit = formFields(Serve.getBillEditTemplate(request("modul_id", m.get("modify"), "id", id)));
        int sl = edit.indexOf("sl");
        // Removes the sl name and its value together, as a page omits a disabled input.
        edit.subList(sl, sl + 2).clear(); // a disabled input is not posted
        edit.set(edit.indexOf("mc") + 1, "青葡萄");
        assertEquals(id, Serve.billActionUpdate(request(edit.toArray(new String[0]))));
        assertEquals("青葡萄", row(id)[0]);
    }

    @Test
    public void headWithKeywordSavesItsDetailRows() throws Exception {
        ModuleSupport.defineTable("bill_kw", "比尔关键字", new String[][] {{"mc", "名称", "1"}}, "autokeyword");
        Map<String, String> k = ModuleSupport.createModule(session, "bill_kw", false);
        ModuleSupport.defineTable("bill_kw_sub", "比尔关键字明细", new String[][] {{"sp", "商品", "1"}, {"fid", "单据", "1"}});
        Serve.autoCreatSubBill(request("subTableName", "bill_kw_sub", "tableName", "bill_kw", "foreignKey", "fid"));
        String form = Serve.commonGetSheetForModify(request("modul_id", k.get("add")))[1];
        String sub = "_subarea_sub_bill_kw_bill_kw_sub_";
        // With autokeyword on the head, its one detail row must still be saved under the new head
        // id.
        String id = Serve.billActionInsert(request(filled(form, "mc", "甲", sub + "maxcount", "1", sub + "sp_0", "梨")));
        assertArrayEquals(new String[] {"梨"}, SqlQuery.queryRows("select sp from bill_kw_sub where fid = ?", id));
    }

    @Test
    public void batchAndVoucherHeaderFields() throws Exception {
        // With sfpcgl on, the batch number becomes a visible text input holding the sent value,
        // while the production date stays hidden.
        String batch = Serve.getChXgsxTemplate(request("sfpcgl", "1", "xt_cpfz_pc", "P-01"));
        assertTrue(batch, batch.contains("批次:<input type=text name=\"pc\" value=\"P-01\""));
        assertTrue(batch.contains("<input name=\"scrq\" value= \"\" type=hidden>"));
        // With no flags the batch number is only a hidden empty input.
        String none = Serve.getChXgsxTemplate(request());
        assertTrue(none.contains("<input name=\"pc\" value= \"\" type=hidden>"));
        assertTrue(Serve.getChXgsxTemplate(request("sfbzqgl", "1", "xt_cpfz_yxq", "30")).contains("<input type=hidden name=\"yxq\" value=\"30\" regName =\"\" ></br>"));
        String head = Serve.getCwKmXgsxTemplate(request("sfkhwl", "1", "kh", "甲公司", "kh_id", "K1"));
        assertTrue(head, head.contains("甲公司"));
    }
}
