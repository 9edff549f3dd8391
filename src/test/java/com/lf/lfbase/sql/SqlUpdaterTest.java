/*
 * Checks that executeScript commits a whole script together and that a failing statement rolls
 * back the statements before it.
 */
package com.lf.lfbase.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** SqlUpdater.executeScript: one transaction for the whole script. */
public class SqlUpdaterTest {

    @Test
    public void executeScriptRunsEveryStatementOrNone() throws Exception {
        // The update sees both inserts in the same script, so each row reads enabled 0.
        SqlUpdater.executeScript(new String[] { "insert xt_bm (id,name) values ('100801','A')",
                "insert xt_bm (id,name) values ('100802','B')", "update xt_bm set enabled = '0' where id like '1008%'" });
        assertArrayEquals(new String[] { "100801", "0", "100802", "0" },
                SqlQuery.queryRows("select id, enabled from xt_bm where id like '1008%' order by id"));
        try {
            // The missing table makes the second statement fail.
            SqlUpdater.executeScript(new String[] { "delete xt_bm where id like '1008%'", "insert no_such_table (id) values ('1')" });
            fail();
        } catch (Exception e) {
            // The delete ran first, yet both rows remain, which shows it was rolled back.
            assertEquals("2", SqlQuery.queryRows("select count(*) from xt_bm where id like '1008%'")[0]);
        }
    }
}
