/*
 * Sets up a role granted the list and add modules of list_own at level 0 and creates a second user
 * with that role while role picking is switched on. Admin then adds one record and saves two list
 * favourites, one of them shared. After logging in as the second user in a fresh session and
 * adding that user's own record, the test checks the favourites shown and the list total.
 * Switching the session back to admin shows both records and both favourites.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.common.ListJobSupport;
import com.lf.lfbase.common.SystemPreference;

/**
 * For a second user: a role granted the list at the personal level (0) sees only its users' own records,
 * and of another user's favourites only the shared ones.
 */
public class ListDataPermissionTest extends ListJobSupport {
    @Test
    public void secondUserSeesOwnRecordsAndSharedFavourites() throws Exception {
        // Module and bill ids of list_own keyed list, add, addBill and menu; y and r hold the user
        // and role bills.
        Map<String, String> p = module("list_own");
        Map<String, String> y = SystemBills.users(session);
        Map<String, String> r = SystemBills.roles(session);
        String role = Serve.billActionInsert(request("_control_bill_id_", r.get("addBill"), "name", "list岗位", "enabled", "1"));
        // Called with the new role's id straight after its insert and before any modules are
        // granted to it.
        Serve.afterInsertQxz(role);
        // lc 2 announces two indexed grants, _0 for the list and _1 for add, each with bm 0 and
        // zdbmbh 1, under the module's menu.
        Serve.xtQxzfpUpdate(request("qxz_id", role, "lc", "2", "mid_0", p.get("list"), "bm_0", "0", "zdbmbh_0", "1",
            "mid_1", p.get("add"), "bm_1", "0", "zdbmbh_1", "1", "menu_id", p.get("menu")));
        SystemPreference.updatePreference("sf_cydjqxms", "1");
        String u1;
        // The finally block puts the preference back to 0 even if the user insert throws; while it
        // is 1, selectitem gives the new user the role.
        try {
            u1 = Serve.YhBillActionInsert(request("_control_bill_id_", y.get("addBill"), "name", "list甲", "zhanghao", "list_u1",
                "bm_id", "100", "password", "pw", "enabled", "1", "selectitem", role));
        } finally {
            SystemPreference.updatePreference("sf_cydjqxms", "0");
        }
        insert(p, "管理员的", "1", "2026-12-01");
        // admin's favourites: one shared with everybody, one private
        String[] base = {"modul_id", p.get("list"), "is_reopen", "1", "filtertemplateid", "list_own_list_d"};
        // Adding collection_title saves the current filter as a favourite, and is_share 1 makes it
        // visible to other users.
        Serve.getListResult(request(concat(base, "collection_title", "list共享的", "is_share", "1")));
        Serve.getListResult(request(concat(base, "collection_title", "list私有的")));
        String[] fav = {"list_id", "list_own_list", "listjsp", "/emadmin/jsp/common/list.jsp", "modul_id", p.get("list")};
        // The admin session is kept so the test can switch back after the second user's checks.
        MockHttpSession admin = session;
        session = new MockHttpSession(CONTEXT);
        assertEquals("", Serve.userVerify(request("zhanghao", "list_u1", "pwd", "pw"), new MockHttpServletResponse()));
        // The record names the second user's id as lrr, department 100, and today's date as lrrq.
        Serve.billActionInsert(request("_control_bill_id_", p.get("addBill"), "modul_id", p.get("add"), "mc", "甲的",
            "sl", "2", "rq", "2026-12-01", "lrbm", "100", "lrr", u1, "lrrq", com.lf.lfbase.util.WebUtil.today()));
        String shown = Serve.getXtListFilterCollectionEditTemplate(request(fav));
        assertTrue(shown, shown.contains("list共享的") && !shown.contains("list私有的"));
        String own = Serve.getListResult(request(base))[1];
        // The second user sees only their own record, not the one admin inserted.
        assertEquals("1", total(own));
        assertTrue(own.contains("甲的&nbsp;") && !own.contains("管理员的"));
        session = admin;
        // Back as admin, the same request counts both records.
        assertEquals("2", total(Serve.getListResult(request(base))[1]));
        shown = Serve.getXtListFilterCollectionEditTemplate(request(fav));
        assertTrue(shown, shown.contains("list共享的") && shown.contains("list私有的"));
    }

    private static String[] concat(String[] a, String... b) {
        // Copies a into a longer array, then appends b after it, so the base pairs stay first.
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
