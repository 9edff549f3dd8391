package com.lf.lfbase.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SqlQuery against the SQL Server stand-in (stubs/), reached through JNDI with the schema and its seed rows. */
public class SqlQueryTest {

    @Test
    public void readsSeededAdminAsSignInDoes() throws Exception {
        String[] row = SqlQuery.queryRows("select * from xt_yh where zhanghao='admin'");
        assertEquals("admin", row[1]);
        assertEquals("100", row[3]);
        assertArrayEquals(new String[] { "" }, SqlQuery.queryRows("select ip from view_xt_yh_have_qx,xt_bm"
                + " where view_xt_yh_have_qx.bm_id = xt_bm.id and view_xt_yh_have_qx.enabled = '1'"
                + " and xt_bm.enabled = '1' and zhanghao='admin' and password='admin'"));
    }
}
