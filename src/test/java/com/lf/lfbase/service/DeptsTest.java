/*
 * Exercises department saving with the role-picking preference switched on. Before each test the
 * department bill ids are read into b and the preference is set to 1; after each test it is set
 * back to 0. The insert and update helpers post department forms through Serve with one role in
 * selectitem, and roles reads back the granted role ids in sorted order so they can be compared as
 * arrays. The tests cover roles and enabled state passing up and down the department tree, the
 * department 100, a save of 100 by a user of another department, an update with no key, and the
 * generated forms, tree script and role tables.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.common.SystemPreference;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Departments and the roles they may grant. */
public class DeptsTest extends JobSupport {
    /**
     * Bill and module ids keyed addBill, updateBill, add, modify and list; forms fills it before
     * every test, and each helper depends on that.
     */
    private Map<String, String> b;

    @Before
    public void forms() throws Exception {
        b = SystemBills.depts(session);
        SystemPreference.updatePreference("sf_cydjqxms", "1"); // roles are picked on the dept form
    }

    @After
    public void restore() throws Exception {
        // Setting the preference back to 0 means later tests see role picking off unless they
        // switch it on themselves.
        SystemPreference.updatePreference("sf_cydjqxms", "0");
    }

    private String insert(String id, String name, String role) throws Exception {
        // The form supplies the new id itself and always sends enabled 1; the returned string is
        // the saved id, which the tests compare against the id they sent.
        return Serve.bMBillActionInsert(request("_control_bill_id_", b.get("addBill"), "id", id, "name", name, "enabled", "1", "selectitem", role));
    }

    private String update(String id, String name, String enabled, String role) throws Exception {
        // lfbaseprimarykey picks the row to change, and short_name is sent empty. selectitem gives
        // the new role set: in the first test, sending only subadmin removes admin that was there
        // before.
        return Serve.BMBillActionupdate(request("_control_bill_id_", b.get("updateBill"), "lfbaseprimarykey", id,
            "name", name, "short_name", "", "enabled", enabled, "selectitem", role));
    }

    private static String[] roles(String bm) throws Exception {
        // Ordering by qxz_id makes the result stable for assertArrayEquals; a department with no
        // grants yields an empty array rather than failing.
        return SqlQuery.queryRows("select qxz_id from xt_bm_qx where bm_id = ? order by qxz_id", bm);
    }

    @Test
    public void insertAndUpdateCarryRolesAndStateThroughTheTree() throws Exception {
        assertEquals("100971", insert("100971", "sys销售部", "subadmin"));
        assertEquals("100971001", insert("100971001", "sys销售一组", "admin"));
        assertArrayEquals(new String[] {"admin", "subadmin"}, roles("100971")); // a child's role is granted to its parent too
        assertArrayEquals(new String[] {"admin"}, roles("100971001"));

        // Renames and disables the parent and keeps only subadmin. The two checks below show the
        // disabled state reaching child 100971001, and admin being dropped at both levels.
        assertEquals("100971", update("100971", "sys市场部", "0", "subadmin"));
        // The query returns one row, flattened into name, parent enabled and child enabled, which
        // is why three values are expected.
        assertArrayEquals(new String[] {"sys市场部", "0", "0"},
            SqlQuery.queryRows("select a.name, a.enabled, b.enabled from xt_bm a, xt_bm b where a.id = '100971' and b.id = '100971001'"));
        assertArrayEquals(new String[] {"subadmin"}, roles("100971"));
        assertEquals(0, roles("100971001").length); // the child loses what its parent no longer has

        // The child is saved enabled with subadmin, a role its parent still holds, so the roles
        // pass and only the enabled state is checked.
        update("100971001", "sys销售一组", "1", "subadmin");
        assertEquals("1", SqlQuery.queryRows("select enabled from xt_bm where id = '100971'")[0]); // enabling a child enables its parent
    }

    @Test
    public void ownDeptKeepsItsStateAndRoles() throws Exception {
        // The update below tries to disable department 100 and replace its roles. The assertions
        // show the returned id is still 100, but neither change is stored.
        String[] before = roles("100");
        assertEquals("100", update("100", "公司", "0", "subadmin"));
        assertEquals("1", SqlQuery.queryRows("select enabled from xt_bm where id = '100'")[0]);
        assertArrayEquals(before, roles("100"));
    }

    @Test
    public void anotherDeptsUserSavesTheCompany() throws Exception {
        insert("100974", "sys仓储部", "admin");
        // Adds a user in the new department 100974; the returned user id is bound as the single
        // parameter of the role-grant insert below.
        String yh = Serve.YhBillActionInsert(request("_control_bill_id_", SystemBills.users(session).get("addBill"), "name", "sys钱七",
            "zhanghao", "sys_dept_u1", "bm_id", "100974", "password", "pw", "enabled", "1"));
        SqlUpdater.executeUpdates(new String[] {"insert into xt_yh_qxz (id, yh_id, qxz_id) values ('sys_dept_u1_admin', ?, 'admin')"}, new Object[][] {{yh}}); // the company does not grant it
        // A fresh session, logged in as that user, makes the following update run as someone
        // outside department 100. userVerify returns an empty string when login succeeds.
        session = new MockHttpSession(CONTEXT);
        assertEquals("", Serve.userVerify(request("zhanghao", "sys_dept_u1", "pwd", "pw"), new MockHttpServletResponse()));
        assertEquals("100", update("100", "公司", "1", "admin")); // the root has no parents to list
        // After the save, the root's roles are exactly the submitted admin, with nothing else
        // kept.
        assertArrayEquals(new String[] {"admin"}, roles("100"));
    }

    @Test
    public void updateWithoutAKeyIsRefused() throws Exception {
        try {
            // No lfbaseprimarykey is sent, so the call must throw. The message must begin with the
            // empty-key text, and reaching fail() means the call was accepted.
            Serve.BMBillActionupdate(request("_control_bill_id_", b.get("updateBill"), "name", "x"));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("主键为空"));
        }
    }

    @Test
    public void formsTreeAndRoleLists() throws Exception {
        insert("100972", "sys财务部", "admin");
        // The modify sheet must contain the role-grant section and echo the preference as a field
        // whose value has a trailing space.
        String sheet = Serve.bMgetSheetForModify(request("modul_id", b.get("add"), "id", "100972"));
        assertTrue(sheet, sheet.contains("部门授权") && sheet.contains("name=\"sf_cydjqxms\" value=\"1 \""));
        String page = Serve.bMgetBillEditTemplate(request("modul_id", b.get("modify"), "id", "100972", "url", "back.jsp"));
        assertTrue(page, page.contains("value=\"sys财务部\""));
        // The page echoes url with a leading space added.
        assertTrue(page, page.contains("<input type=\"hidden\" name=\"url\" value=\" back.jsp\">"));
        // Without url, the next address is the detail page with rf=1, the id, and the department
        // list module.
        assertEquals("detail.jsp?rf=1&id=100972&modul_id=" + b.get("list"),
            Serve.getBmEditNextUrl(request("modul_id", b.get("modify"), "id", "100972")));
        // A url with surrounding spaces comes back trimmed.
        assertEquals("back.jsp", Serve.getBmEditNextUrl(request("modul_id", b.get("modify"), "id", "100972", "url", " back.jsp ")));
        // The tree script declares each department as a gFld folder linked to its detail page and
        // inserts it under its parent's node, here node100.
        String tree = Serve.getBmTreeleft(request());
        assertTrue(tree, tree.contains("fld100972=gFld(\"sys财务部\", \"detail.jsp?id=100972&modul_id=xt_bm_detailModul"));
        assertTrue(tree, tree.contains("node100972=insFld(node100, fld100972);"));
        assertTrue(Serve.getBmQxResult(request("id", "100972")).contains(">系统管理员</td>"));
        assertTrue(Serve.yhQxResult(request("id", "admin")).contains(">系统管理员</td>"));
        // An empty department id and an unknown id both give an empty string instead of a table.
        assertEquals("", Serve.getBmQxResult(request("id", "")));
        assertEquals("", Serve.yhQxResult(request("id", "nobody")));
    }
}
