package com.lf.lfbase.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * Product cost (hours and fees per completion record of the open accounting period).
 * scan_cpcb's declaration (the decimals of wgsl and scgs) is the one schema.sql seeds;
 * the accounting period (jc_kjdqq), a warehouse and completion records (scan_cpwgdj) are fixed tables whose pages
 * are not in this project: minimal rows are inserted here (period 2031-05).
 */
public class ProductCostActionTest extends JobSupport {

    @BeforeClass
    public static void completions() throws Exception {
        SqlUpdater.executeScript(new String[] {
            "insert into jc_kjdqq (id,qsrq) values ('ops','2031-05-01')",
            "insert into jc_cksz (id,ckbm,ckmc) values ('opsw5','W5','ops成品库')",
            "insert into scan_cpwgdj (id,djrq,cpph,ck,chmc,ggxh,dw,wgsl,sjwgrq,sccp_ph) values ('opsg1','2031-05-03','SC1','opsw5','ops齿轮','Z20','个',10,'2031-05-03','PH1')",
            "insert into scan_cpwgdj (id,djrq,cpph,ck,chmc,ggxh,dw,wgsl,sjwgrq,sccp_ph) values ('opsg2','2031-05-09','SC2','opsw5','ops轴承','B6','套',4,'2031-05-09','PH2')",
            "insert into scan_cpwgdj (id,djrq,cpph,ck,chmc,wgsl) values ('opsg3','2031-06-01','SC3','opsw5','ops下月',1)",
        });
    }

    @Test
    public void hoursAndFeesAreCostedAtTheRates() throws Exception {
        String[] form = ProductCostAction.buildCostForm(request("rggsfpbl", "12.5", "zzgsfpbl", "10"));
        assertTrue(form[1], form[1].contains("name='scgs_opsg1' value='0.00'") && form[1].contains("ops轴承")
                && !form[1].contains("ops下月") && form[1].contains("name='yf' value='05'"));
        ProductCostAction.saveCostRecords(request("nd", "2031", "yf", "05", "rggsfpbl", "12.5", "zzgsfpbl", "10",
                "scgs_opsg1", "8", "wjgf_opsg1", "30", "scgs_opsg2", "", "wjgf_opsg2", ""));
        assertArrayEquals(new String[] {"opsg1", "8.00000000", "30.00000000", "80.00000000", "100.00000000",
                "opsg2", "0.00000000", "0.00000000", "0.00000000", "0.00000000"},
                SqlQuery.queryRows("select wgd_id,scgs,wjgf,zzfy,zzrg from scan_cpcb where nd = '2031' and yf = '05' order by id"));
        // saved hours show again, with the fees they give
        form = ProductCostAction.buildCostForm(request("rggsfpbl", "12.5", "zzgsfpbl", "10"));
        assertTrue(form[1], form[1].contains("name='scgs_opsg1' value='8.00'") && form[1].contains("<div id='zjrg_opsg1'>100.00</div>"));
        // saving again rebuilds the period instead of adding to it
        ProductCostAction.saveCostRecords(request("nd", "2031", "yf", "05", "rggsfpbl", "1", "zzgsfpbl", "1", "scgs_opsg1", "1200"));
        // four-digit hours are shown (and costed) without a thousands separator
        form = ProductCostAction.buildCostForm(request("rggsfpbl", "1", "zzgsfpbl", "2"));
        assertTrue(form[1], form[1].contains("name='scgs_opsg1' value='1200.00'") && form[1].contains("<div id='zzfy_opsg1'>2400.00</div>"));
        assertEquals("2", SqlQuery.queryRows("select count(*) from scan_cpcb where nd = '2031' and yf = '05'")[0]);
    }

    @Test
    public void ratesAndPeriodAreChecked() throws Exception {
        assertEquals("", ProductCostAction.buildCostForm(request("rggsfpbl", "12.5", "zzgsfpbl", "0"))[1]);
        try {
            ProductCostAction.saveCostRecords(request("nd", "2031", "yf", "01", "rggsfpbl", "1", "zzgsfpbl", "1"));
            fail();
        } catch (Exception e) {
            assertEquals(" 没有可以登记的生产记录！ ", e.getMessage());
        }
        try {
            ProductCostAction.initCostRecords(request("nd", "2031"));
            fail();
        } catch (LFException e) {
            assertEquals("必须指定年度和月份。", e.getMessage());
        }
        ProductCostAction.initCostRecords(request("nd", "2031", "yf", "05"));
    }
}
