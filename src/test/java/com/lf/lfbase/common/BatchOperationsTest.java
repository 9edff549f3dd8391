/*
 * Checks the generated batch-audit module on list rows and the input checks of customer transfer.
 * Ticked ids are posted as mid_&lt;row&gt; parameters beside lc; the tests compare the audit
 * columns before and after each batch save.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/** Batch audit of list rows (the generated 批量审核 module), selected ids, customer transfer checks. */
public class BatchOperationsTest extends ListJobSupport {
    @Test
    public void batchAuditUpdatesTheTickedRowsOnly() throws Exception {
        Map<String, String> b = module("list_batch");
        String[] id = {insert(b, "甲", "1", "2026-12-01"), insert(b, "乙", "2", "2026-12-01"), insert(b, "丙", "3", "2026-12-01")};
        String[] page = Serve.getBatchListResult(request("modul_id", b.get("psp_")));
        assertEquals("3", total(page[1]));
        assertTrue(page[1].contains("name=\"mid_0\"") && page[1].contains("name=\"mid_2\"") && page[1].contains("全选"));
        // Only the ticked rows come back, joined with a comma before, between and after each id.
        assertEquals("," + id[0] + "," + id[2] + ",", Serve.getbatchIds(request("lc", "3", "mid_0", id[0], "mid_2", id[2])));

        Serve.batchSave(request("modul_id", b.get("psp_"), "lc", "3", "mid_0", id[0], "mid_2", id[2]));
        // Rows ordered by sl: rows 0 and 2 get shzt 1, shr admin and today's date, while the
        // unticked row 1 keeps shzt 0 and empty audit fields.
        assertEquals("甲|1|admin|" + WebUtil.today() + "|乙|0|||丙|1|admin|" + WebUtil.today(),
            String.join("|", SqlQuery.queryRows("select mc, shzt, shr, shrq from list_batch order by sl")));
        // the batch list shows only what is still to audit; cancelling puts a row back
        assertEquals("1", total(Serve.getBatchListResult(request("modul_id", b.get("psp_")))[1]));
        // The batch cancel module, given id[0] alone, sets that row back to shzt 0.
        Serve.batchSave(request("modul_id", b.get("pqxsp_"), "lc", "1", "mid_0", id[0]));
        assertEquals("0", SqlQuery.queryRows("select shzt from list_batch where id = ?", id[0])[0]);
        // nothing ticked: nothing changes
        Serve.batchSave(request("modul_id", b.get("psp_"), "lc", "3"));
        // Only row 2 is still audited: row 0 was cancelled and the empty batch changed nothing.
        assertEquals("1", SqlQuery.queryRows("select count(*) from list_batch where shzt = '1'")[0]);
    }

    @Test
    public void customerTransferNeedsCustomersAndReceiver() throws Exception {
        // An ids value of just "," counts as no customers; the receiver check is reached only once
        // ids holds one.
        assertMessage("你没有选择需要移交的客户!", "ids", ",", "ywy_id", "admin");
        assertMessage("你没有选择接收人!", "ids", ",k1,", "ywy_id", "");
    }

    private void assertMessage(String message, String... params) {
        try {
            Serve.saveKhYj(request(params));
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
