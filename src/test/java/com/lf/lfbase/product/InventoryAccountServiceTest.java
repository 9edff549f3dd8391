/*
 * Checks InventoryAccountService on two screens, using rows seeded once before the class. The
 * first is the opening balance form for subjects. Leaf subjects are editable there and their saved
 * figures must add up in the parent and in the balance totals. The second is the unit price
 * adjustment of the latest month-end stock rows for a warehouse and item type. Forms are string
 * arrays: the first element holds a selector and the second holds the HTML or a message.
 */
package com.lf.lfbase.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * Subject opening balances and the unit price adjustment of month-end stock balances.
 * Subjects (cw_kjkm), warehouses, stock items, item type codes and month-end balances (kc_kcspz ywlx 405, written by
 * the month-end procedure) are fixed tables whose pages are not in this project: minimal rows are inserted here.
 */
public class InventoryAccountServiceTest extends JobSupport {

    /**
     * 8101 is the parent of the three 8101xx leaves, and 810103 sets bmhs. Both stock rows fall on
     * the same late month-end date, so they form the latest month-end for warehouse opsw8 and type
     * o801.
     */
    @BeforeClass
    public static void subjectsAndBalances() throws Exception {
        SqlUpdater.executeScript(new String[] {
            "insert into cw_kjkm (id,kmbh,kmmc,kmlx,kmyefx) values ('ops8101','8101','ops存货','1','1')",
            "insert into cw_kjkm (id,kmbh,kmmc,kmlx,kmyefx) values ('ops810101','810101','ops原料','1','1')",
            "insert into cw_kjkm (id,kmbh,kmmc,kmlx,kmyefx) values ('ops810102','810102','ops辅料','1','1')",
            "insert into cw_kjkm (id,kmbh,kmmc,kmlx,kmyefx,bmhs) values ('ops810103','810103','ops部门料','1','1','1')",
            "insert into xt_option_code (id,group_name,code_value,code_title,code_order) values ('opso801','产品类型','o801','ops油料','o801')",
            "insert into jc_cksz (id,ckbm,ckmc) values ('opsw8','W8','ops八号库')",
            "insert into jc_chda (id,chbm,chmc,chlx) values ('opsa1','A1','ops机油','o801')",
            "insert into jc_chda (id,chbm,chmc,chlx) values ('opsa2','A2','ops柴油','o801')",
            "insert into kc_kcspz (id,djrq,ywlx,ck_id,ckmc,ch_id,chbm,chmc,jcsl,jcdj,jcje) values ('opsk1','2099-12-31','405','opsw8','ops八号库','opsa1','A1','ops机油',4,2,8)",
            "insert into kc_kcspz (id,djrq,ywlx,ck_id,ckmc,ch_id,chbm,chmc,jcsl,jcdj,jcje) values ('opsk2','2099-12-31','405','opsw8','ops八号库','opsa2','A2','ops柴油',5,1,5)",
        });
    }

    @Test
    public void openingBalancesOfLeafSubjectsAddUpInTheirParent() throws Exception {
        // Taking the total before saving lets the last check measure only the change made here,
        // whatever other subjects hold.
        double zc = WebUtil.parseDoubleSafe(InventoryAccountService.queryBalanceTotals()[0]);
        String[] form = InventoryAccountService.buildSubjectBalanceForm(request("kmlx", "1"));
        assertTrue(form[0], form[0].contains("<option value='1'selected >资产</option>") && form[0].contains("损益</option></select>"));
        // editable leaf, aux-accounted leaf (edit link), read-only parent
        assertTrue(form[1], form[1].contains("name='kmbh_810101' value='810101'") && form[1].contains("ops原料&nbsp;</td><td nowrap widht=5%>借"));
        // The bmhs leaf gets an edit link instead of inputs, and parent 8101 gets no kmbh input.
        assertTrue(form[1], form[1].contains("_mainID=ops810103") && !form[1].contains("kmbh_810103") && !form[1].contains("kmbh_8101'"));

        // For 810101 the opening is 100, debit 20 and credit 5, so 100 + 20 − 5 = 115. For 810102
        // only the year opening of 30 is sent.
        InventoryAccountService.saveSubjectBalances(request("kmlx", "1", "kmbh_810101", "810101", "ncye_810101", "100",
                "ljjf_810101", "20", "ljdf_810101", "5", "qcye_810101", "115", "kmbh_810102", "810102", "ncye_810102", "30"));
        // The foreign-currency opening was not sent and reads back as zero.
        assertArrayEquals(new String[] {"100.00000000", "20.00000000", "5.00000000", "115.00000000", "0.00000000"},
                SqlQuery.queryRows("select ncye,ljjf,ljdf,qcye,wbncye from cw_kjkm where kmbh = '810101'"));
        // The parent now shows 100 + 30 = 130 from its two saved leaves.
        assertTrue(InventoryAccountService.buildSubjectBalanceForm(request("kmlx", "1"))[1].contains("name='ncye_8101' value='130"));
        assertEquals(130, WebUtil.parseDoubleSafe(InventoryAccountService.queryBalanceTotals()[0]) - zc, 1e-9);
    }

    @Test
    public void unitPricesOfTheLastMonthEndAreAdjusted() throws Exception {
        String[] form = InventoryAccountService.buildAdjustForm(request("ck", "opsw8", "chlx", "o801"));
        // The form shows opsk1's current unit price of 2 and the latest month-end date.
        assertTrue(form[1], form[1].contains("name='jcdj_opsk1' value='2") && form[1].contains("name='yjrq' value='2099-12-31'"));
        // Amounts are sent to match quantity × price: 4 × 3 = 12 and 5 × 1.2 = 6.
        InventoryAccountService.adjustUnitPrices(request("ck", "opsw8", "chlx", "o801", "yjrq", "2099-12-31",
                "jcdj_opsk1", "3", "jcje_opsk1", "12", "jcdj_opsk2", "1.2", "jcje_opsk2", "6"));
        assertArrayEquals(new String[] {"3.00000000", "12.00000000", "1.20000000", "6.00000000"},
                SqlQuery.queryRows("select jcdj,jcje from kc_kcspz where id in ('opsk1','opsk2') order by id"));
        // a type with no month-end stock
        assertEquals("没有可以调整的月结记录！", InventoryAccountService.buildAdjustForm(request("ck", "opsw8", "chlx", "o7"))[1]);
        try {
            // With no matching rows, the adjustment is refused.
            InventoryAccountService.adjustUnitPrices(request("ck", "opsw8", "chlx", "o7", "yjrq", "2099-12-31"));
            fail();
        } catch (Exception e) {
            assertEquals(" 没有可以调整的记录！ ", e.getMessage());
        }
    }
}
