/*
 * Inserts 25 notebook rows for user qp and checks that queryPage returns the total count, then the
 * second ten-row page flattened into one array.
 */
package com.lf.lfbase.sql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SqlRunner.queryPage: the row count, then the numbered page. */
public class SqlRunnerTest {

    @Test
    public void queryPageReturnsCountThenNumberedPage() throws Exception {
        String[] script = new String[25];
        for (int i = 0; i < script.length; i++) {
            // Ids qp100 to qp124 sort as text, so the descending order starts at qp124.
            script[i] = "insert notebook (id,user_id,content,title) values ('qp" + (100 + i) + "','qp','c','t')";
        }
        SqlUpdater.executeScript(script);
        String[][] page = SqlRunner.queryPage("select top 100 percent * from notebook where user_id='qp' order by id desc", 2, 10);
        assertEquals(2, page.length);
        assertEquals("25", page[0][0]);
        assertEquals(10 * 8, page[1].length); // identity_id + the 7 columns of notebook
        // Page two starts at the eleventh row in that order, qp114, and the row is numbered 11.
        assertEquals("11", page[1][0]);
        assertEquals("qp114", page[1][1]);
    }
}
