/*
 * Checks that deleting a role through Serve.BillActionXtDelete removes the role row, its rights
 * rows and its department rights rows, and leaves another role's rows alone; traces counts these
 * three kinds of rows for one role id.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.sql.SqlQuery;

/** System records: Serve.BillActionXtDelete removes a role with its rights, departments and users. */
public class BillXtDeleteTest extends JobSupport {

    String[] traces(String role) throws Exception {
        return new String[] {SqlQuery.queryRows("select count(*) from xt_qxz where id = ?", role)[0],
            SqlQuery.queryRows("select count(*) from xt_qxz_qx where qxz_id = ?", role)[0],
            SqlQuery.queryRows("select count(*) from xt_bm_qx where qxz_id = ?", role)[0]};
    }

    @Test
    public void roleIsDeletedWithEverythingThatNamesIt() throws Exception {
        Map<String, String> r = SystemBills.roles(session);
        String keep = Serve.billActionInsert(request("_control_bill_id_", r.get("addBill"), "name", "bill会计", "enabled", "1"));
        String gone = Serve.billActionInsert(request("_control_bill_id_", r.get("addBill"), "name", "bill出纳", "enabled", "1"));
        // afterInsertQxz gives each new role one rights row and one department rights row, which
        // the following assertion shows as counts of 1.
        Serve.afterInsertQxz(keep);
        Serve.afterInsertQxz(gone);
        assertArrayEquals(new String[] {"1", "1", "1"}, traces(gone));
        Serve.BillActionXtDelete(request("modul_id", r.get("delete"), "id", gone));
        assertArrayEquals(new String[] {"0", "0", "0"}, traces(gone));
        assertArrayEquals(new String[] {"1", "1", "1"}, traces(keep));
        // an id no role has deletes nothing
        Serve.BillActionXtDelete(request("modul_id", r.get("delete"), "id", "bill_no_role"));
        assertArrayEquals(new String[] {"1", "1", "1"}, traces(keep));
    }
}
