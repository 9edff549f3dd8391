package com.lf.lfbase.common;

import java.util.Map;
import java.util.Arrays;
import org.junit.Test;
import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;

public class BillScratchTest extends JobSupport {
    String add(Map<String,String> m, String... v) throws Exception {
        String[] form = Serve.commonGetSheetForModify(request("modul_id", m.get("add")));
        return Serve.billActionInsert(request(BillFormJobsTest.filled(form[1], v)));
    }
    @Test
    public void explore() throws Exception {
        ModuleSupport.defineTable("bill_so", "比尔订单", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}}, "czbz", "shbz");
        Map<String, String> src = ModuleSupport.createModule(session, "bill_so", false);
        ModuleSupport.defineTable("bill_out", "比尔出库", new String[][] {{"bt", "标题", "1"}, {"cksl", "出库数量", "2"}}, "czbz", "shbz");
        Map<String, String> dst = ModuleSupport.createModule(session, "bill_out", false);
        Serve.creatBillCopy("bill_so", "mc,sl,'bill_so',id", "", "", "bill_so.sl>0", "bill_out", "bt,cksl,czbm,cz_id", "", "", "参照订单");
        Serve.creatBillRed("bill_so", "-1*sl,mc", "", "", "sl,mc", "");
        Serve.reloadAll();
        String a = add(src, "mc", "订单一", "sl", "5");
        String b = add(src, "mc", "订单二", "sl", "0");
        System.out.println("ROWS " + String.join("|", SqlQuery.queryRows("select * from bill_so")));
        System.out.println("NORMAL " + Serve.getListResult(request("modul_id", "bill_so_listModul"))[1]);
        System.out.println("BACKUP " + String.join("|", SqlQuery.queryRows("select sqlbak from xt_sql_bak")));
        String[] r = Serve.getCopyListResult(request("modul_id", "bill_so_bill_out_m"));
        System.out.println("COPYLIST1 " + r[1]);
        System.out.println("BACKUP2 " + String.join("|", SqlQuery.queryRows("select sqlbak from xt_sql_bak")));
        String[] f = Serve.getCopySheetForModify(request("modul_id", "bill_so_bill_out_m", "id", a));
        System.out.println("COPYF1 " + f[1]);
        String c = Serve.billCopyActionInsert(request(BillFormJobsTest.formFields(f[1]).toArray(new String[0])));
        System.out.println("OUT " + c + " " + String.join("|", SqlQuery.queryRows("select * from bill_out")));
        String[] red = Serve.getCopySheetForModify(request("modul_id", "BCM_bill_so", "id", a));
        System.out.println("RED1 " + red[1]);
        String d = Serve.billCopyActionInsert(request(BillFormJobsTest.filled(red[1], "czbm", "bill_so", "cz_id", a, "czhxzd", "0")));
        System.out.println("REDROW " + d + " " + String.join("|", SqlQuery.queryRows("select * from bill_so")));
        String rel = Serve.getBillRelateTemplate(request("table", "bill_so", "id", a));
        System.out.println("REL " + rel);
        System.out.println("DET " + Arrays.toString(Serve.getBillDetailTemplate(request("modul_id", src.get("detail"), "id", a))));
    }
}
