/*
 * Covers the stock settings pages: choosing which stock items a warehouse holds (jc_ckchdz pairs),
 * entering opening stock (kc_kcspz), setting stock limits per pair, and choosing an item's
 * warehouses. Page builders return a String array whose element 0 is the warehouse select and
 * element 1 the item table; the matching update methods read per-item parameters whose names end
 * in the item id or code. The tests share the seeded warehouses and items, and the last test
 * deletes the pair it created so no row of it remains for other tests.
 */
package com.lf.lfbase.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * Stock settings (warehouse ↔ stock item pairs, opening stock, stock limits, an item's warehouses).
 * Warehouses (jc_cksz), stock items (jc_chda) and item type codes are fixed tables whose pages are not in this
 * project: minimal rows are inserted here (type 'o7', ids ops*).
 */
public class StockSettingsTest extends JobSupport {

    @BeforeClass
    public static void warehousesAndItems() throws Exception {
        SqlUpdater.executeScript(new String[] {
            "insert into xt_option_code (id,group_name,code_value,code_title,code_order) values ('opso7','产品类型','o7','ops五金','o7')",
            "insert into xt_option_code (id,group_name,code_value,code_title,code_order) values ('opso701','产品类型','o701','ops螺丝','o701')",
            "insert into jc_cksz (id,ckbm,ckmc) values ('opsw1','W1','ops一号库')",
            "insert into jc_cksz (id,ckbm,ckmc) values ('opsw2','W2','ops二号库')",
            "insert into jc_chda (id,chbm,chmc,chlx,ggxh,jldw) values ('opsc1','C1','ops螺钉','o701','M4','个')",
            "insert into jc_chda (id,chbm,chmc,chlx,ggxh,jldw) values ('opsc2','C2','ops螺母','o701','M5','个')",
        });
    }

    /**
     * Passes the bind values through to SqlQuery and returns the flattened column values of all
     * rows.
     */
    private static String[] rows(String sql, Object... params) throws Exception {
        return SqlQuery.queryRows(sql, params);
    }

    @Test
    public void warehouseItemsOpeningStockAndLimits() throws Exception {
        // pick both items for warehouse 1
        String[] page = Serve.getCkChResult(request("ck", "opsw1", "chfl_dl", "o7"));
        assertTrue(page[0], page[0].contains("<option value='opsw1'selected >ops一号库</option>"));
        // Items are offered by category: o7 selects the items whose type o701 lies beneath it,
        // each as a checkbox whose value is 1.
        assertTrue(page[1], page[1].contains("ops螺丝") && page[1].contains("name='ch_id_opsc2' value='1' >"));
        // A ticked item sends ch_id_<id>; old_ch_id_<id> carries the previously saved id, empty
        // here because neither pair exists yet.
        Serve.updateCkChResult(request("ck_id", "opsw1", "ch_id_opsc1", "1", "old_ch_id_opsc1", "",
                "chbm_opsc1", "C1", "chmc_opsc1", "ops螺钉", "ggxh_opsc1", "M4",
                "ch_id_opsc2", "1", "old_ch_id_opsc2", "", "chbm_opsc2", "C2", "chmc_opsc2", "ops螺母", "ggxh_opsc2", "M5"));
        assertArrayEquals(new String[] {"C1", "C2"}, rows("select chbm from jc_ckchdz where ck = 'opsw1' order by chbm"));
        // After saving, the saved pair's checkbox is rendered as checked.
        assertTrue(Serve.getCkChResult(request("ck", "opsw1", "chfl_dl", "o7"))[1].contains("name='ch_id_opsc2' value='1' checked>"));
        // untick C2: its pair goes
        Serve.updateCkChResult(request("ck_id", "opsw1", "ch_id_opsc1", "1", "old_ch_id_opsc1", "opsc1",
                "old_ch_id_opsc2", "opsc2"));
        assertArrayEquals(new String[] {"C1"}, rows("select chbm from jc_ckchdz where ck = 'opsw1'"));

        // opening stock: 10 at 25.00 -> unit price 2.5, posted
        String[] init = Serve.getKcspzInit(request("ck", "opsw1"));
        // An item without opening stock shows a quantity of 0.
        assertTrue(init[1], init[1].contains("name='sl_opsc1' value='0'"));
        Serve.updateKcspzInit(request("ck_id", "opsw1", "chbm_opsc1", "C1", "chmc_opsc1", "ops螺钉", "ggxh_opsc1", "M4",
                "dw_opsc1", "个", "sl_opsc1", "10", "je_opsc1", "25"));
        // The unit price is derived as amount / quantity: 25 / 10 = 2.5; jzzt 1 and jzr record the
        // posting.
        assertArrayEquals(new String[] {"ops一号库", "10.00000000", "2.50000000", "25.00000000", "1", "admin"},
                rows("select ckmc,jcsl,jcdj,jcje,jzzt,jzr from kc_kcspz where ck_id = 'opsw1' and ch_id = 'opsc1'"));
        assertTrue(Serve.getKcspzInit(request("ck", "opsw1"))[1].contains("name='je_opsc1' value='25"));

        // limits; a cleared field stores null (no error)
        Serve.updateAQKC(request("ck_id", "opsw1", "chbm_C1", "C1", "zgkc_C1", "100", "zdkc_C1", "5", "aqkc_C1", ""));
        assertArrayEquals(new String[] {"100.00000000", "5.00000000", ""},
                rows("select zgkc,zdkc,aqkc from jc_ckchdz where ck = 'opsw1' and chbm = 'C1'"));
        String[] limits = Serve.getAQKC(request("ck", "opsw1", "keywords", "螺钉"));
        assertTrue(limits[1], limits[1].contains("name='zgkc_C1' value='100'"));
        // A keyword that matches no item name gives a table without limit inputs.
        assertFalse(Serve.getAQKC(request("ck", "opsw1", "keywords", "nothing"))[1].contains("zgkc_"));
    }

    @Test
    public void categoryWithoutItemsGivesAnEmptyTable() throws Exception {
        // A category with no items still gives a table, but without item checkboxes.
        String[] page = Serve.getCkChResult(request("ck", "opsw1", "chfl_dl", "zz"));
        assertFalse(page[1], page[1].contains("ch_id_"));
        // Without a category the item table is an empty string.
        assertEquals("", Serve.getCkChResult(request("ck", "opsw1"))[1]);
    }

    @Test
    public void anItemsWarehouses() throws Exception {
        MockHttpServletRequest req = request("ck_opsw1", "on", "ck_opsw2", "on");
        // Each ck_<warehouse id> parameter set to on pairs the item with that warehouse.
        StockWarehouse.saveChannelWarehouses("opsc2", req);
        assertArrayEquals(new String[] {"opsw1", "opsw2"}, rows("select ck from jc_ckchdz where ch_id = 'opsc2' order by ck"));
        // Saving again replaces the item's set of warehouses: the unticked warehouse's pair is
        // removed.
        StockWarehouse.saveChannelWarehouses("opsc2", request("ck_opsw2", "on"));
        assertArrayEquals(new String[] {"opsw2"}, rows("select ck from jc_ckchdz where ch_id = 'opsc2'"));
        String html = StockWarehouse.buildWarehouseCheckboxHtml("opsc2", request());
        assertTrue(html, html.contains("name='ck_opsw1' >ops一号库") && html.contains("name='ck_opsw2' checked>ops二号库"));
        // a new item (no id yet): every warehouse ticked
        assertTrue(StockWarehouse.buildWarehouseCheckboxHtml("", request()).contains("name='ck_opsw1' checked>"));
    }

    @Test
    public void anItemsStockLimitsStayWhenItsWarehousesAreSavedAgain() throws Exception {
        StockWarehouse.saveChannelWarehouses("opsc1", request("ck_opsw2", "on"));
        Serve.updateAQKC(request("ck_id", "opsw2", "chbm_C1", "C1", "zgkc_C1", "50", "zdkc_C1", "2", "aqkc_C1", "10"));
        // Re-saving the same warehouse must keep the pair's row, so the limits set just before
        // survive.
        StockWarehouse.saveChannelWarehouses("opsc1", request("ck_opsw2", "on"));
        assertArrayEquals(new String[] {"50.00000000", "2.00000000", "10.00000000"},
                rows("select zgkc,zdkc,aqkc from jc_ckchdz where ck = 'opsw2' and ch_id = 'opsc1'"));
        // Removes the pair made by this test so no row of it remains in the shared table.
        SqlUpdater.executeUpdate("delete from jc_ckchdz where ck = 'opsw2' and ch_id = 'opsc1'");
    }
}
