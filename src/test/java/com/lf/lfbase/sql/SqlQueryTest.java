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

    @Test
    public void catalogViewsAnswerInAnyCase() throws Exception {
        assertEquals("1", SqlQuery.queryRows("select count(*) from view_table_type where table_type = 'table' and name = 'xt_yh'")[0]);
        assertEquals("1", SqlQuery.queryRows("select count(*) from view_table_type where table_type = 'VIEW' and name = 'view_ywzd'")[0]);
        assertEquals("password", SqlQuery.queryRows("select a.name colume_name From syscolumns A Inner Join sysobjects D"
                + " On A.ID=D.ID where d.name = 'xt_yh' and a.name = 'password'")[0]);
    }
}
