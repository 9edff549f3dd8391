/*
 * Checks warning definitions end to end. It covers the add page prefilled from a business list and
 * the condition page that saves a filter scheme and makes the definition a timed warning. It also
 * covers timed runs that write to xt_warn_result and clearing results by age in months. The
 * @Before step is guarded by the static biz; it creates the meta_warnb business with records dated
 * 20, 10 and 3 days back, and a module for xt_warn_define itself. results() reads a definition's
 * texts in sorted order for comparison.
 */
package com.lf.lfbase.common;

import static com.lf.lfbase.create.TableDefineCopyTest.assertFails;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;

/** Warning definitions, their conditions, timed warnings and clearing old results. */
public class WarnDefineTest extends JobSupport {
    private static Map<String, String> biz;
    private static Map<String, String> warn;

    @Before
    public void modules() throws Exception {
        if (biz != null) {
            return;
        }
        ModuleSupport.defineTable("meta_warnb", "元预警业务", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}, {"rq", "日期", "3"}});
        biz = ModuleSupport.createModule(session, "meta_warnb", false);
        // the warning definitions are kept through their own bill, generated from the seeded declaration (first run)
        warn = ModuleSupport.createModule(session, "xt_warn_define", false);
        add("苹果", 20);
        add("香蕉", 10);
        add("梨", 3);
    }

    /**
     * LocalDate.toString gives the ISO yyyy-MM-dd form, the same text the warnings write into
     * their results.
     */
    private static String daysAgo(int days) {
        return java.time.LocalDate.now().minusDays(days).toString();
    }

    /**
     * Posts straight to the add bill by its id with quantity 5 and a date age days back, without
     * fetching a form first.
     */
    private void add(String mc, int age) throws Exception {
        Serve.billActionInsert(request("_control_bill_id_", biz.get("addBill"), "mc", mc, "sl", "5", "rq", daysAgo(age),
            "lrr", "admin", "lrbm", "100", "lrrq", daysAgo(0)));
    }

    /**
     * The texts of all results of one definition, sorted so the expected arrays can be listed in
     * that order.
     */
    private String[] results(String defineId) throws Exception {
        return SqlQuery.queryRows("select tx_template from xt_warn_result where yj_id = ? order by tx_template", defineId);
    }

    @Test
    public void definedWarningFiresOnTimeAndIsCleaned() throws Exception {
        // the add page of a definition comes filled with the business table, its list and the replaceable titles
        String page = Serve.xtWarnDefineSetGetEditTemplate(request("modul_id", warn.get("add"), "list_id",
            "meta_warnb_list", "table_name", "meta_warnb"));
        assertTrue(page, page.contains("name=\"table_name\"  type=\"text\" regName =\"业务表\" value=\"meta_warnb\""));
        // The list's column titles in brackets, separated by semicolons; tx_template can use them,
        // as [名称] and [日期] below.
        String labels = "[名称];[数量];[日期];[录入部门];[录入人];[录入日期]";
        assertTrue(page, page.contains("value=\"" + labels + "\""));
        String id = Serve.billActionInsert(request("_control_bill_id_", warn.get("addBill"), "warn_title", "元久未处理",
            "table_name", "meta_warnb", "list_id", "meta_warnb_list", "warn_level", "1", "xtkcythxx", labels,
            "tx_template", "[名称]已过[日期]", "sf_tx", "1", "lrr", "admin", "lrbm", "100", "lrrq", daysAgo(0)));

        // the condition page offers the list's filter items; saving "date more than 7 days ago" makes it a timed warning
        String form = Serve.warnDefineSetGetWarnCondition(request("id", id, "modul_id", warn.get("modify")));
        assertTrue(form, form.contains("name=\"filtertemplateid\" value=\"meta_warnb_list_d\""));
        assertTrue(form, form.contains("name=\"meta_warnb_listrq121\"") && form.contains("天以前</option>"));
        // rq121 set to 7 with the 天以前 choice selects records dated more than 7 days ago.
        // Multi-value items are posted as _0 entries with a MaxLen field and saved wrapped in
        // commas, such as ,mc,.
        assertEquals(id, Serve.warnDefineSetSaveWarnCondition(request("id", id, "modul_id", warn.get("modify"),
            "filtertemplateid", "meta_warnb_list_d", "meta_warnb_listrq121", "7", "meta_warnb_listrq122", "2",
            "sf_xzzx", "1", "xgrxnrzx_0", "mc", "xgrxnrzx_MaxLen", "6", "receive_qxz_0", "admin", "receive_qxz_MaxLen", "4")));
        String[] saved = SqlQuery.queryRows("select sf_xzzx, sf_sczx, xgrxnrzx, xtdszx, receive_qxz from xt_warn_define where id = ?", id);
        // xtdszx is set to 1 when the condition is saved, which makes the definition a timed
        // warning; sf_sczx stays 0.
        assertArrayEquals(new String[] {"1", "0", ",mc,", "1", ",admin,"}, saved);
        String scheme = SqlQuery.queryRows("select scheme_id from xt_warn_define where id = ?", id)[0];
        assertEquals(1, SqlQuery.queryRows("select id from xt_list_filter_scheme where id = ?", scheme).length);

        // a timed run warns once for each old record
        Serve.doSingleDsWarn(id);
        // Only the records aged 20 and 10 days pass the 7-day condition; 梨 at 3 days does not.
        assertArrayEquals(new String[] {"苹果已过" + daysAgo(20), "香蕉已过" + daysAgo(10)}, results(id));
        Serve.doSingleDsWarn(id);
        // A second run adds no duplicate for records already warned about.
        assertEquals(2, results(id).length);
        add("桃", 30);
        // The run over all timed definitions picks up the new 30-day record and adds exactly one
        // result.
        Serve.doAllDsWarn();
        assertEquals(3, results(id).length);

        // results of this month stay when cleaning those a month old, all go with 0 months
        assertFails("月份信息没有录入", () -> Serve.cleanNMonthAgoWarnResult(""));
        // Every result was written today, so none is a month old and all stay; 0 months removes
        // all of them.
        Serve.cleanNMonthAgoWarnResult("1");
        assertEquals(3, results(id).length);
        Serve.cleanNMonthAgoWarnResult("0");
        assertEquals(0, results(id).length);
    }

    @Test
    public void aTitleWithAnApostropheIsKeptInTheResults() throws Exception {
        String id = Serve.billActionInsert(request("_control_bill_id_", warn.get("addBill"), "warn_title", "Bob's久未处理",
            "table_name", "meta_warnb", "list_id", "meta_warnb_list", "warn_level", "1", "tx_template", "[名称]",
            "lrr", "admin", "lrbm", "100", "lrrq", daysAgo(0)));
        // This definition has no saved condition, yet the run writes results, and each carries the
        // title with its apostrophe.
        Serve.doSingleDsWarn(id);
        assertArrayEquals(new String[] {"Bob's久未处理"},
            SqlQuery.queryRows("select distinct warn_title from xt_warn_result where yj_id = ?", id));
    }

    @Test
    public void unknownDefinitionsAreRefusedOrSkipped() throws Exception {
        assertFails("没有查到预警设置信息", () -> Serve.warnDefineSetGetWarnCondition(request("id", "meta_none")));
        assertFails("没有查到预警设置信息", () -> Serve.warnDefineSetSaveWarnCondition(request("id", "meta_none")));
        // An unknown id makes the timed run do nothing rather than throw.
        Serve.doSingleDsWarn("meta_none");
        assertEquals(0, results("meta_none").length);
    }
}
