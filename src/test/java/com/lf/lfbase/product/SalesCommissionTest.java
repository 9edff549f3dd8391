/*
 * Rebuilds a month's sales commission rows (fx_xstc) from that month's payments (fx_xsyjd) at the
 * rates of each payment's plan (fx_yjfa), and checks that the settlement procedure calls need both
 * year and month.
 */
package com.lf.lfbase.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * Sales commission (fx_xstc rebuilt from the payments fx_xsyjd at the rates of plan fx_yjfa) and the
 * settlement procedures. Plans and payments are fixed tables whose pages are not in this project: minimal rows are
 * inserted here (year 2031, departments 71/72).
 */
public class SalesCommissionTest extends JobSupport {

    @BeforeClass
    public static void payments() throws Exception {
        SqlUpdater.executeScript(new String[] {
            "insert into fx_yjfa (id,fabh,dqjltc,bmjltc,ywytc) values ('opsfa','OPSFA',0.01,0.02,0.05)",
            "insert into fx_xsyjd (id,ssbm,hkrq,hkje,yjfa,kh,kh_id,dqjl_id,bmjl_id,ywy_id) values ('opsy1','7101','2031-04-08',1000,'OPSFA','甲','k1','d1','b1','y1')",
            "insert into fx_xsyjd (id,ssbm,hkrq,hkje,yjfa,kh,kh_id,ywy_id) values ('opsy2','7201','2031-04-20',200,'OPSFA','乙','k2','y2')",
            "insert into fx_xsyjd (id,ssbm,hkrq,hkje,yjfa,kh,kh_id,ywy_id) values ('opsy3','7101','2031-05-02',999,'OPSFA','丙','k3','y1')",
        });
    }

    @Test
    public void commissionPerRoleOfTheMonthsPayments() throws Exception {
        // With rates 0.01, 0.02 and 0.05, the payment of 1000 gives rows of 10, 20 and 50 for its
        // three role ids; the payment of 200 names only a salesperson, so it gives a single row of
        // 10; the next month's payment of 999 is left out.
        SalesCommissionCalc.rebuildSalesCommission(request("nd", "2031", "yf", "04"));
        // Row ids are the payment id plus a role suffix (bm, dq, yw), and xm holds that role's
        // person id.
        assertArrayEquals(new String[] {
            "opsy1bm", "b1", "20.00000000", "100", "admin", "opsy1dq", "d1", "10.00000000", "100", "admin",
            "opsy1yw", "y1", "50.00000000", "100", "admin", "opsy2yw", "y2", "10.00000000", "100", "admin"},
                SqlQuery.queryRows("select id,xm,tcje,lrbm,lrr from fx_xstc where nd = '2031' and yf = '04' order by id"));
        // one department again: its rows are rebuilt, the other's stay
        SqlUpdater.executeUpdate("update fx_yjfa set ywytc = 0.1 where id = 'opsfa'");
        // Department 72 covers only the 7201 payment, so its salesperson row becomes 200 × 0.1 =
        // 20 while the 7101 row keeps 50 at the old rate.
        SalesCommissionCalc.rebuildSalesCommission(request("nd", "2031", "yf", "04", "bm", "72"));
        assertArrayEquals(new String[] {"opsy1yw", "50.00000000", "opsy2yw", "20.00000000"},
                SqlQuery.queryRows("select id,tcje from fx_xstc where nd = '2031' and yf = '04' and id like '%yw' order by id"));
        try {
            SalesCommissionCalc.rebuildSalesCommission(request("nd", "2031"));
            fail();
        } catch (LFException e) {
            assertEquals("必须指定年度和月份。", e.getMessage());
        }
    }

    @Test
    public void settlementProceduresNeedThePeriod() throws Exception {
        SettlementProcedures.runCommissionSettle(request("nd", "2031", "yf", "04"));
        // The call is expected to finish without an exception even with a quote character inside
        // the month value.
        SettlementProcedures.runCommissionCalc(request("nd", "2031", "yf", "0'4"));
        try {
            SettlementProcedures.runCommissionCalc(request("yf", "04"));
            fail();
        } catch (LFException e) {
            assertEquals("必须指定年度和月份。", e.getMessage());
        }
        // For these parameters the query is expected to give an empty string.
        assertEquals("", SalesCommissionCalc.queryAcbjBstzy(request("num_p", "3", "dj", "2")));
    }
}
