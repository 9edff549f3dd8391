/*
 * Checks that DjhProcedure.callComplexDjh reads a counter row of xt_bill_no, raises its serial
 * number on each call and keeps the new value, and returns an empty string for an id that has no
 * row.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** getComplexDJH (bill numbers from xt_bill_no) through DjhProcedure on the SQL Server stand-in. */
public class DjhProcedureTest {

    @Test
    public void countsOnPerCounter() throws Exception {
        com.lf.lfbase.sql.SqlUpdater.executeUpdate("insert xt_bill_no (id,bh_name,qz,rqgs,lshws,lsh) values ('t_djh','t','T','',3,7)");
        // The counter has prefix 'T', an empty date pattern, a width of 3 and a current value of
        // 7, so the next number is 8, zero-padded to 008.
        assertEquals("T008", DjhProcedure.callComplexDjh("t_djh", "", "", ""));
        assertEquals("T009", DjhProcedure.callComplexDjh("t_djh", "", "", ""));
        assertEquals("", DjhProcedure.callComplexDjh("no_such_counter", "", "", ""));
    }
}
