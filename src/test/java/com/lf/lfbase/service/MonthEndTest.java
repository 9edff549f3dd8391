package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.sql.SqlQuery;

/**
 * Month end, its cancelling, month transfer and system reset run the stored procedures ck_YMCL, ck_QXYMCL,
 * scan_cb, ck_db_cb, XTYJ, XTQXYJ and sys_date_clear (stand-ins in stubs/: the callers read nothing back).
 */
public class MonthEndTest extends JobSupport {

    @Test
    public void monthEndProceduresAcceptTheirCalls() throws Exception {
        Serve.execSpForCkMonthEndTreat(request("id", "2031-04"));
        Serve.execSpForCkQxMonthEndTreat(request("id", "2031-04"));
        Serve.MonthTransfer(request());
        Serve.ConcelMonthTransfer(request());
        Serve.systemInit(request());
        // a quote in the id stays inside the procedure's argument
        Serve.execSpForCkMonthEndTreat(request("id", "x'); delete from xt_yh; --"));
        Serve.execSpForCkQxMonthEndTreat(request());
        assertEquals("admin", SqlQuery.queryRows("select id from xt_yh where id = 'admin'")[0]);
    }
}
