/*
 * Checks the Serve finance reports against one set of vouchers seeded once before the class. The
 * reports cover the subject balance, the auxiliary balances for customer, supplier, department,
 * project, personal and foreign currency, and the cash and bank journals. Each report is rendered
 * as HTML. The tests search it for formatted amounts and derive the expected figures by hand from
 * the seeded openings and voucher lines. Later tests add their own months (May, June) so their
 * figures stay apart from March.
 */
package com.lf.lfbase.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * The nine finance balance and journal reports (Serve.getKmye* / getKm_* / getBm_*).
 * Subjects (cw_kjkm), month summaries (cw_kmmxz) and vouchers (cw_jzpz, cw_jzpz_sub) are fixed tables whose
 * pages are not in this project: minimal rows are inserted here (year 2031, subjects 91xx).
 */
public class FinanceReportsTest extends JobSupport {

    /**
     * Each subject sets one flag column, which picks the reports it appears in. March openings are
     * 1000 for 9101 and 5000 for 9102. The February voucher gives the customer an opening of 300.
     * The March vouchers hold every line the reports below sum.
     */
    @BeforeClass
    public static void vouchers() throws Exception {
        SqlUpdater.executeScript(new String[] {
            "insert into cw_kjkm (id,kmbh,kmmc,rjz) values ('ops9101','9101','ops现金','1')",
            "insert into cw_kjkm (id,kmbh,kmmc,yxz) values ('ops9102','9102','ops银行','1')",
            "insert into cw_kjkm (id,kmbh,kmmc,khwl) values ('ops9122','9122','ops应收','1')",
            "insert into cw_kjkm (id,kmbh,kmmc,gyswl) values ('ops9202','9202','ops应付','1')",
            "insert into cw_kjkm (id,kmbh,kmmc,bmhs,xmhs) values ('ops9602','9602','ops费用','1','1')",
            "insert into cw_kjkm (id,kmbh,kmmc,grwl) values ('ops9221','9221','ops个人','1')",
            "insert into cw_kjkm (id,kmbh,kmmc,wb) values ('ops9103','9103','ops外币','USD')",
            "insert into cw_kmmxz (nd,yf,kmbh,jllx,qcye) values ('2031','03','9101','3',1000)",
            "insert into cw_kmmxz (nd,yf,kmbh,jllx,qcye) values ('2031','03','9102','3',5000)",
            "insert into cw_jzpz (id,djrq,djh,zdzy) values ('opsp1','2031-02-10','记-1','赊销')",
            "insert into cw_jzpz (id,djrq,djh,zdzy) values ('opsp2','2031-03-05','记-2','收款')",
            "insert into cw_jzpz (id,djrq,djh,zdzy) values ('opsp3','2031-03-20','记-3','付款')",
            "insert into cw_jzpz_sub (id,fid,kmbm,jfje,kh,kh_id) values ('opss1','opsp1','9122',300,'甲客户','k1')",
            "insert into cw_jzpz_sub (id,fid,kmbm,jfje,dfkm) values ('opss2','opsp2','9101',200,'9122')",
            "insert into cw_jzpz_sub (id,fid,kmbm,dfje,kh,kh_id) values ('opss3','opsp2','9122',100,'甲客户','k1')",
            "insert into cw_jzpz_sub (id,fid,kmbm,jfje,bm,bm_id,xm,xm_id) values ('opss4','opsp2','9602',50,'公司','100','工程','x1')",
            "insert into cw_jzpz_sub (id,fid,kmbm,dfje,jsfs,ph,dfkm) values ('opss5','opsp3','9102',80,'转账','P123','9202')",
            "insert into cw_jzpz_sub (id,fid,kmbm,jfje,gys,gys_id) values ('opss6','opsp3','9202',80,'乙供应商','g1')",
            "insert into cw_jzpz_sub (id,fid,kmbm,jfje,gr,gr_id) values ('opss7','opsp3','9221',10,'张三','r1')",
            "insert into cw_jzpz_sub (id,fid,kmbm,jfje,biz,wbjfje) values ('opss8','opsp3','9103',70,'USD',10)",
        });
    }

    @Test
    public void subjectBalanceSumsTheMonthsVouchers() throws Exception {
        String form = Serve.getKmyeQryTemplate(request("nd", "2031", "yf", "03"));
        // The year list marks the requested year as selected.
        assertTrue(form, form.contains("<option value='2031'selected"));
        String html = Serve.getKmyeResult(request("nd", "2031", "yf", "03"));
        // 9101: opening 1000, debit 200, closing 1200; 9102: 5000, credit 80, 4920
        assertTrue(html, html.contains("9101&nbsp;</td><td nowrap>ops现金&nbsp;</td><td nowrap align=right>1,000.00</td>"
                + "<td nowrap align=right>200.00</td><td nowrap align=right>0.00</td><td nowrap align=right>1,200.00</td>"));
        // 9102 has no debit and a credit of 80, so its closing balance is 5000 − 80 = 4920.
        assertTrue(html, html.contains("<td nowrap align=right>80.00</td><td nowrap align=right>4,920.00</td>"));
        // Without a month, the result is an empty string.
        assertEquals("", Serve.getKmyeResult(request("nd", "2031")));
    }

    @Test
    public void parentSubjectSumsItsChildren() throws Exception {
        SqlUpdater.executeScript(new String[] {
            "insert into cw_kjkm (id,kmbh,kmmc) values ('ops9301','9301','ops往来')",
            "insert into cw_kmmxz (nd,yf,kmbh,jllx,qcye) values ('2031','05','9301','3',0)",
            "insert into cw_jzpz (id,djrq,djh,zdzy) values ('opsp5','2031-05-10','记-5','转账')",
            "insert into cw_jzpz_sub (id,fid,kmbm,jfje) values ('opss51','opsp5','930101',500)",
            "insert into cw_jzpz_sub (id,fid,kmbm,dfje) values ('opss52','opsp5','930102',500)",
        });
        // 9301 has no voucher lines of its own. Its children 930101 (debit 500) and 930102 (credit
        // 500) roll up, giving opening 0, debit 500, credit 500 and closing 0.
        String html = Serve.getKmyeResult(request("nd", "2031", "yf", "05"));
        assertTrue(html, html.contains("ops往来&nbsp;</td><td nowrap align=right>0.00</td><td nowrap align=right>500.00</td>"
                + "<td nowrap align=right>500.00</td><td nowrap align=right>0.00</td>"));
    }

    @Test
    public void auxiliaryBalancesCarryTheOpeningFromEarlierMonths() throws Exception {
        String form = Serve.getKm_KhyeQryTemplate(request("nd", "2031", "yf", "03"));
        // Only subjects carrying the customer flag are offered, so 9122 is listed and 9101 is not.
        assertTrue(form, form.contains("<option value='9122' >9122 ops应收</option>"));
        assertFalse(form, form.contains("9101"));
        // customer: opening 300 (February), credit 100 -> closing debit 200
        String kh = Serve.getKm_KhyeResult(request("nd", "2031", "yf", "03", "kmbh", "9122"));
        // The opening of 300 comes from the February voucher. With no debit and a credit of 100 in
        // March, the closing is a debit of 300 − 100 = 200.
        assertTrue(kh, kh.contains("甲客户&nbsp;</td><td nowrap>借&nbsp;</td><td nowrap align=right>300.00</td>"
                + "<td nowrap align=right>0.00</td><td nowrap align=right>100.00</td><td nowrap>借&nbsp;</td>"
                + "<td nowrap align=right>200.00</td>"));
        assertTrue(Serve.getKm_GysyeResult(request("nd", "2031", "yf", "03")).contains("乙供应商"));
        // The department report lists the subject code, its name and then the department.
        assertTrue(Serve.getKm_bmyeResult(request("nd", "2031", "yf", "03")).contains("9602&nbsp;</td><td nowrap>ops费用&nbsp;</td><td nowrap>公司"));
        assertTrue(Serve.getKm_XmyeResult(request("nd", "2031", "yf", "03")).contains("工程"));
        assertTrue(Serve.getKm_GryeResult(request("nd", "2031", "yf", "03")).contains("张三"));
        String wb = Serve.getKm_WbyeResult(request("nd", "2031", "yf", "03"));
        // The foreign-currency line shows 10 USD beside the 70 in local currency.
        assertTrue(wb, wb.contains("USD&nbsp;</td>") && wb.contains("<td nowrap align=right>10.00</td><td nowrap align=right>70.00</td>"));
        // a month without vouchers gives only the headings
        assertFalse(Serve.getKm_KhyeResult(request("nd", "2031", "yf", "01")).contains("甲客户"));
    }

    @Test
    public void foreignCurrencyClosingTakesOffTheCredits() throws Exception {
        SqlUpdater.executeScript(new String[] {
            "insert into cw_kjkm (id,kmbh,kmmc,wb) values ('ops9104','9104','ops外币二','USD')",
            "insert into cw_jzpz (id,djrq,djh,zdzy) values ('opsp6','2031-06-10','记-6','结汇')",
            "insert into cw_jzpz_sub (id,fid,kmbm,jfje,biz,wbjfje) values ('opss61','opsp6','9104',210,'USD',30)",
            "insert into cw_jzpz_sub (id,fid,kmbm,dfje,biz,wbdfje) values ('opss62','opsp6','9104',70,'USD',10)",
        });
        // debit 30 USD / 210, credit 10 USD / 70 -> closing 20 USD / 140
        String wb = Serve.getKm_WbyeResult(request("nd", "2031", "yf", "06", "kmbh", "9104"));
        // Debit 30 USD / 210 less credit 10 USD / 70 leaves 20 USD / 140. The row ends with the
        // closing pair.
        assertTrue(wb, wb.contains("<td nowrap align=right>10.00</td><td nowrap align=right>70.00</td>"
                + "<td nowrap align=right>20.00</td><td nowrap align=right>140.00</td></tr>"));
    }

    @Test
    public void journalsRunTheBalanceLineByLine() throws Exception {
        String cash = Serve.getKm_RjzResult(request("nd", "2031", "yf", "03", "kmbh", "9101"));
        // The cash journal line takes its contra subject 9122 from dfkm. Its running balance is
        // the 1000 opening plus the 200 debit, giving 1,200.
        assertTrue(cash, cash.contains("记-2&nbsp;</td><td nowrap>收款&nbsp;</td><td nowrap>9122&nbsp;</td>"
                + "<td nowrap align=right>200.00</td><td nowrap align=right>0.00</td><td nowrap>借&nbsp;</td>"
                + "<td nowrap align=right>1,200.00</td>"));
        // no subject chosen: one journal per bank subject
        String bank = Serve.getKm_YhzResult(request("nd", "2031", "yf", "03"));
        // The bank journal shows the settlement method and number of voucher 记-3, and a balance of
        // 5000 − 80 = 4,920.
        assertTrue(bank, bank.contains("银行日记账：9102 ops银行") && bank.contains("转账&nbsp;</td><td nowrap>P123")
                && bank.contains("<td nowrap align=right>4,920.00</td>"));
        // result links: an unknown module falls back to the page asked; the balance link carries no subject
        assertEquals("?modul_id=nosuch&nd=2031&yf=03&kmbh=9102",
                Serve.getBm_YhzResultUrl(request("modul_id", "nosuch", "nd", "2031", "yf", "03", "kmbh", "9102")));
        // A missing modul_id gives an empty value, and the balance link leaves out kmbh.
        assertEquals("?modul_id=&nd=2031&yf=03", Serve.getKmyeResultUrl(request("nd", "2031", "yf", "03", "kmbh", "9102")));
    }
}
