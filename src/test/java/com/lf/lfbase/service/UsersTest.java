/*
 * Covers users: inserting them with or without roles, signing in as them, the edit form, updates
 * of their roles, password reset, the dept tree, and duplicate accounts. Before each test the user
 * and role forms are made if missing, the `sf_cydjqxms` preference is set to 1 so that roles are
 * picked on the user form, and a fresh role granted to the company is inserted. After each test
 * the preference goes back to 0. `insertUser` builds the add form request, and `signInAs` signs in
 * with the password "pw" in a new session.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** Users, their roles, and signing in as them. */
public class UsersTest extends JobSupport {
    /**
     * Module ids of the user forms; addBill, updateBill, add and modify are read from it.
     */
    private Map<String, String> y;
    /**
     * Fresh for each test, so role assignments never carry across tests.
     */
    private String role;

    @Before
    public void forms() throws Exception {
        y = SystemBills.users(session);
        Map<String, String> r = SystemBills.roles(session);
        SystemPreference.updatePreference("sf_cydjqxms", "1"); // roles are picked on the user form
        role = Serve.billActionInsert(request("_control_bill_id_", r.get("addBill"), "name", "sys用户岗位", "enabled", "1"));
        Serve.afterInsertQxz(role); // the company (dept 100) may grant it
    }

    @After
    public void restore() throws Exception {
        SystemPreference.updatePreference("sf_cydjqxms", "0");
    }

    /**
     * Every user gets dept 100 and password "pw"; each role becomes another `selectitem` pair.
     */
    private String insertUser(String account, String name, String... roles) throws Exception {
        String[] params = {"_control_bill_id_", y.get("addBill"), "name", name, "zhanghao", account, "bm_id", "100",
            "password", "pw", "enabled", "1"};
        for (String r : roles) {
            // With one role the array grows from 12 to 14 entries, and with two roles to 16.
            params = java.util.Arrays.copyOf(params, params.length + 2);
            params[params.length - 2] = "selectitem";
            params[params.length - 1] = r;
        }
        return Serve.YhBillActionInsert(request(params));
    }

    private String signInAs(String account) throws Exception {
        // A new session, so attributes from the previous sign-in do not carry over.
        session = new MockHttpSession(CONTEXT);
        return Serve.userVerify(request("zhanghao", account, "pwd", "pw"), new MockHttpServletResponse());
    }

    @Test
    public void newUsersSignInOnlyWithARole() throws Exception {
        String id1 = insertUser("sys_u1", "sys王一", role);
        String id2 = insertUser("sys_u2", "sys王二");
        // The apostrophe must survive both the insert and the sign-in lookup.
        String id9 = insertUser("sys_u'9", "sys王九", role); // an apostrophe in the account
        assertArrayEquals(new String[] {"sys王一", "sys_u1", "100", "pw"},
            SqlQuery.queryRows("select name, zhanghao, bm_id, password from xt_yh where id = ?", id1));
        assertArrayEquals(new String[] {role}, SqlQuery.queryRows("select qxz_id from xt_yh_qxz where yh_id = ?", id1));
        assertEquals(0, SqlQuery.queryRows("select qxz_id from xt_yh_qxz where yh_id = ?", id2).length);

        assertEquals("", signInAs("sys_u1"));
        assertEquals(id1, session.getAttribute("userId"));
        // A user without any role is refused, and no `login` attribute is set.
        assertEquals("对不起，您没有权限，请系统管理员为您授权。", signInAs("sys_u2"));
        assertEquals(null, session.getAttribute("login"));
        assertEquals("", signInAs("sys_u'9"));
        assertEquals(id9, session.getAttribute("userId"));
    }

    @Test
    public void withoutRolePickingAUserGetsEveryRoleOnce() throws Exception {
        // Overrides the `@Before` setting for this test only; `@After` resets it to 0.
        SystemPreference.updatePreference("sf_cydjqxms", "0"); // the seeded mode: like a dept, a user gets every role
        String id = insertUser("sys_u6", "sys王六");
        // With picking off, the update gives the user every role, each exactly once.
        Serve.YhBillActionUpdate(request("_control_bill_id_", y.get("updateBill"), "lfbaseprimarykey", id,
            "name", "sys王六", "zhanghao", "sys_u6", "bm_id", "100", "password", "pw", "enabled", "1"));
        assertArrayEquals(SqlQuery.queryRows("select id from xt_qxz order by id"),
            SqlQuery.queryRows("select qxz_id from xt_yh_qxz where yh_id = ? order by qxz_id", id));
        assertEquals("", signInAs("sys_u6"));
    }

    @Test
    public void editFormShowsTheUserAndTheRolesTheDeptMayGrant() throws Exception {
        String id = insertUser("sys_u3", "sys王三", role);
        String page = Serve.getYhBillEditTemplate(request("modul_id", y.get("modify"), "id", id, "url", "list.jsp"));
        assertTrue(page, page.contains("value=\"sys王三\""));
        // The user's role is listed in the `selectitem` box with its name.
        assertTrue(page, page.contains("<select name=\"selectitem\" size=\"6\"  multiple style=width:200px>\r\n\t<option value=\"" + role + "\" >sys用户岗位</option>"));
        assertTrue(page, page.contains("<input type=\"hidden\" name=\"url\" value=\"list.jsp\">"));
        String sheet = Serve.YhBillActionGetSheetForModify(request("modul_id", y.get("add"), "id", id));
        // The form carries the preference as a hidden field, so a submit knows the mode.
        assertTrue(sheet, sheet.contains("<input name=\"sf_cydjqxms\" value=\"1\" type=hidden>"));
        String own = Serve.YhBillActionGetSheetForModify(request("modul_id", y.get("add"), "id", "admin"));
        // Editing one's own account offers no role choice.
        assertFalse(own, own.contains("selectitem")); // no role choice on one's own account
    }

    @Test
    public void updateReplacesOnlyTheRolesTheDeptGrants() throws Exception {
        String id = insertUser("sys_u4", "sys王四", role);
        // The admin role is given through a direct row, which the company's choices on the form do
        // not cover.
        SqlUpdater.executeUpdates(new String[] {"insert into xt_yh_qxz (id, yh_id, qxz_id) values ('sys_u4_admin', ?, 'admin')"}, new Object[][] {{id}}); // granted elsewhere
        // The update returns the user's id; its roles come only from `selectitem`, and here there
        // are none.
        assertEquals(id, Serve.YhBillActionUpdate(request("_control_bill_id_", y.get("updateBill"), "lfbaseprimarykey", id,
            "name", "sys王四四", "zhanghao", "sys_u4", "bm_id", "100", "password", "pw", "enabled", "1")));
        assertEquals("sys王四四", SqlQuery.queryRows("select name from xt_yh where id = ?", id)[0]);
        // the company grants the new role, not 'admin': the first goes, the second stays
        assertArrayEquals(new String[] {"admin"}, SqlQuery.queryRows("select qxz_id from xt_yh_qxz where yh_id = ?", id));
    }

    @Test
    public void passwordResetAndDeptTree() throws Exception {
        String id = insertUser("sys_u5", "sys王五", role);
        // Resets the password to the default held in `xt_preference`.
        Serve.Userhfmm(request("id", id));
        assertEquals("123456", SqlQuery.queryRows("select password from xt_yh where id = ?", id)[0]); // xt_preference 用户默认密码
        String tree = Serve.getYhBmTreeleft(request());
        // The dept tree links each dept to the user list filtered by that dept.
        assertTrue(tree, tree.contains("fld100=gFld(\"公司\", \"list.jsp?bm_id=100&modul_id=xt_yh_listModul&_mainCN=xt_bm&_mainID=100&_mainMC=公司\",\"work\");"));
    }

    @Test
    public void anAccountIsTakenOnce() throws Exception {
        insertUser("sys_u7", "sys王八", role);
        // A second insert with the same account fails on the declaration's unique mark; `error`
        // returns the message it raised.
        assertEquals("账号 不允许重复！ ", error(() -> insertUser("sys_u7", "sys王七", role))); // the seeded declaration's unique mark
    }
}
