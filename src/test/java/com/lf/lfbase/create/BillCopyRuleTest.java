/*
 * Checks the service calls that store bill copy rules and red rules by reading back the rows they
 * write into the xt_ tables. A set-up step defines and generates two modules, meta_order and
 * meta_out, once for the whole class. Each test then calls Serve and compares the stored columns
 * with fixed arrays, so the expected ids show how each rule names its rows after the table names.
 * The modules are shared, so rules written by one test are still in the database for the next.
 */
package com.lf.lfbase.create;

import static com.lf.lfbase.create.TableDefineCopyTest.assertFails;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;

/** Rules that copy one bill into another, and red (reversing) bills. */
public class BillCopyRuleTest extends JobSupport {
    /**
     * Set only after both modules are generated. JUnit runs the set-up before every test, but the
     * set-up returns at once when this is true; if the set-up throws, it stays false and the next
     * test tries again.
     */
    private static boolean made;

    @Before
    public void twoModules() throws Exception {
        if (made) {
            return;
        }
        ModuleSupport.defineTable("meta_order", "元订单", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}});
        ModuleSupport.createModule(session, "meta_order", false);
        ModuleSupport.defineTable("meta_out", "元出库", new String[][] {{"bt", "标题", "1"}, {"cksl", "出库数量", "2"}});
        ModuleSupport.createModule(session, "meta_out", false);
        made = true;
    }

    @Test
    public void copyRuleAddsACopyModuleToTheTargetList() throws Exception {
        // Arguments are the source table, source columns, two empty values, the list filter, the
        // target table, target columns, two empty values and the link name; the two column lists
        // pair up by position, mc with bt and sl with cksl.
        Serve.creatBillCopy("meta_order", "mc,sl", "", "", "meta_order.sl>0", "meta_out", "bt,cksl", "", "", "参照订单");
        // The rule id joins the source and target table names into meta_order_meta_out. The bill
        // name joins the target title, 参照, the source title and 生成.
        assertArrayEquals(new String[] {"元出库参照元订单生成", "meta_order_list", "mc,sl", "bt,cksl", "meta_out_addBill",
            "meta_order.sl>0", "参照订单"},
            SqlQuery.queryRows("select bill_name, source_list_id, source_cols, target_cols, target_bill_id,"
                + " source_list_filter, source_list_link_name from xt_bill_copy where id = 'meta_order_meta_out'"));
        // The module type's id is made by the service, so it is looked up by name; the copy module
        // must then point at that type and at the rule id.
        String type = SqlQuery.queryRows("select id from xt_modul_type where name = '参照元订单生成'")[0];
        assertArrayEquals(new String[] {"元出库参照元订单生成", "/emadmin/jsp/common/bill_copy_select.jsp", "meta_order_meta_out",
            type, "meta_out_listModul", "meta_out"},
            SqlQuery.queryRows("select modul_name, link_addr, display_bill_id, modul_type, next_modul_id, table_name"
                + " from xt_modul where id = 'meta_order_meta_out_m'"));
        // The module, its link to the target's list bill meta_out_List and the admin right are
        // keyed by the rule id plus _m, _m_d and _m_q.
        assertArrayEquals(new String[] {"meta_out_List", "meta_order_meta_out_m"},
            SqlQuery.queryRows("select bill_id, modul_id from xt_bill_modul_define where id = 'meta_order_meta_out_m_d'"));
        assertArrayEquals(new String[] {"admin", "meta_order_meta_out_m", "4"},
            SqlQuery.queryRows("select qxz_id, modul_id, data_qx from xt_qxz_qx where id = 'meta_order_meta_out_m_q'"));

        // made again: the stored script replaces its rows, nothing is doubled
        Serve.creatBillCopy("meta_order", "mc", "", "", "", "meta_out", "bt", "", "", "");
        // Only the second call's shorter column lists remain. The counts below show one row each
        // for the module, the module type and the stored script.
        assertArrayEquals(new String[] {"mc", "bt"},
            SqlQuery.queryRows("select source_cols, target_cols from xt_bill_copy where id = 'meta_order_meta_out'"));
        assertEquals("1", SqlQuery.queryRows("select count(*) from xt_modul where id = 'meta_order_meta_out_m'")[0]);
        assertEquals("1", SqlQuery.queryRows("select count(*) from xt_modul_type where name = '参照元订单生成'")[0]);
        assertEquals(1, SqlQuery.queryRows("select id from xt_business_special_db_script where name = 'meta_out参照meta_order生成'").length);
    }

    @Test
    public void copyRuleChecksItsInput() throws Exception {
        // Two source columns against one target column are refused with 不一致, and an undefined
        // source table with 表不存在; assertFails matches each by a fragment of the message.
        assertFails("不一致", () -> Serve.creatBillCopy("meta_order", "mc,sl", "", "", "", "meta_out", "bt", "", "", ""));
        assertFails("表不存在", () -> Serve.creatBillCopy("meta_none", "mc", "", "", "", "meta_out", "bt", "", "", ""));
    }

    @Test
    public void redRuleAddsARedModuleToTheDetailBill() throws Exception {
        // The rule reads and writes the same table, so the source list and the target add bill are
        // both meta_order's; the first source column carries the -1* sign.
        Serve.creatBillRed("meta_order", "-1*sl,mc", "", "", "sl,mc", "");
        // Red rule ids are fixed prefixes on the table name: XT_BC_CH_ for the rule, BCM_ for the
        // module, and XT_BMD_ and XT_QXZQX_ for its bill link and right.
        assertArrayEquals(new String[] {"meta_order_list", "-1*sl,mc", "sl,mc", "meta_order_addBill"},
            SqlQuery.queryRows("select source_list_id, source_cols, target_cols, target_bill_id from xt_bill_copy"
                + " where id = 'XT_BC_CH_meta_order'"));
        // Unlike the copy module, the red module has the literal type 27 and is linked to the
        // detail bill, not to the list.
        assertArrayEquals(new String[] {"/emadmin/jsp/common/bill_red_add.jsp", "XT_BC_CH_meta_order", "27", "meta_order_listModul"},
            SqlQuery.queryRows("select link_addr, display_bill_id, modul_type, next_modul_id from xt_modul where id = 'BCM_meta_order'"));
        assertArrayEquals(new String[] {"meta_order_detailBill", "BCM_meta_order"},
            SqlQuery.queryRows("select bill_id, modul_id from xt_bill_modul_define where id = 'XT_BMD_BCM_meta_order'"));
        assertEquals("admin", SqlQuery.queryRows("select qxz_id from xt_qxz_qx where id = 'XT_QXZQX_BCM_meta_order'")[0]);
        // a literal value (the source table into a text column) is kept as written
        Serve.creatBillRed("meta_order", "-1*sl,'meta_order'", "", "", "sl,mc", "");
        assertEquals("-1*sl,'meta_order'", SqlQuery.queryRows("select source_cols from xt_bill_copy where id = 'XT_BC_CH_meta_order'")[0]);
        // Making the rule again still leaves a single BCM_meta_order module.
        assertEquals(1, SqlQuery.queryRows("select id from xt_modul where id = 'BCM_meta_order'").length);
    }

    @Test
    public void redRuleNeedsTheSignColumnFirst() throws Exception {
        // The first source column must start with -1*; after that, an unknown sub table and an
        // unknown main table are each refused with the name in the message.
        assertFails("-1*", () -> Serve.creatBillRed("meta_out", "cksl,bt", "", "", "cksl,bt", ""));
        assertFails("子表名称:<meta_none>不正确", () -> Serve.creatBillRed("meta_out", "-1*cksl", "meta_none", "", "cksl", ""));
        assertFails("meta_none表不存在", () -> Serve.creatBillRed("meta_none", "-1*sl", "", "", "sl", ""));
        // None of the refused calls wrote a rule row for meta_out.
        assertEquals(0, SqlQuery.queryRows("select id from xt_bill_copy where id = 'XT_BC_CH_meta_out'").length);
    }
}
