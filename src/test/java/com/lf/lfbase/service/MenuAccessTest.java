/*
 * Checks the menu tree, the rights tree of a role, module access checks and module URLs and names
 * for the signed-in admin, for unknown users, roles and modules, after the trial clock has run,
 * and after a second sign-in of the same account. A goods table and its modules are made on the
 * first `@Before` and kept in a static map that every test shares. The map's entries (menu, list,
 * listId, listPrint, add, modify) are the ids from which the expected HTML and script strings are
 * built. The current session belongs to the test and can be swapped to act as another sign-in.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;

/** The menu tree and module access. */
public class MenuAccessTest extends JobSupport {
    /**
     * Static because JUnit builds a new instance for each test; an instance field would define and
     * create the module again before every test.
     */
    private static Map<String, String> m;

    @Before
    public void module() throws Exception {
        // Only the first test in the JVM finds the map empty, so the table and its forms are made
        // once.
        if (m == null) {
            // A table with the two columns mc and sl; the same columns reappear in `RolesTest`
            // under another table name.
            ModuleSupport.defineTable("sys_menu_goods", "系统菜单商品", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}});
            m = ModuleSupport.createModule(session, "sys_menu_goods", false);
        }
    }

    @Test
    public void menuTreeShowsTheModulesOfTheUsersRoles() throws Exception {
        String menu = m.get("menu");
        // The admin tree is a script of folder and node calls: one root folder, one folder per
        // menu, and one node for each menu's sub-folder.
        String tree = Serve.getXtMenuString("admin");
        assertTrue(tree, tree.startsWith(" foldersTree=gFld(\"公司\""));
        assertTrue(tree, tree.contains("fld" + menu + "=gFld(\"系统菜单商品\""));
        // The sub-folder id is the menu id followed by 100; for a menu "M5" the expected text is
        // "nodeM5100=insFld(nodeM5, fldM5100)".
        assertTrue(tree, tree.contains("node" + menu + "100=insFld(node" + menu + ", fld" + menu + "100)"));
        assertTrue(tree, tree.contains("list.jsp?modul_id=" + m.get("list")));
        // A user id with no roles gets null rather than an empty tree.
        assertNull(Serve.getXtMenuString("nobody")); // no roles, no tree
    }

    @Test
    public void roleMenuTreeLinksEveryMenuToTheRightsPage() throws Exception {
        // The rights tree for role "admin" links each menu, again suffixed with 100, to the rights
        // page of that role.
        String tree = Serve.getQxzTreeleft(request("id", "admin"));
        assertTrue(tree, tree.contains("fp_qxz_qx_1.jsp?menu_id=" + m.get("menu") + "100&qxz_id=admin&modul_id=Bill_List_XT_M146"));
        try {
            // An unknown role is reported by throwing `LFException` with this message, not by
            // returning an empty tree.
            Serve.getQxzTreeleft(request("id", "nosuchrole"));
            fail();
        } catch (LFException e) {
            assertEquals("找不到对应的岗位信息！", e.getMessage());
        }
    }

    @Test
    public void moduleAccessFollowsTheRolesRights() throws Exception {
        // Access accepts the module id from either `modul_id` or `_control_modul_id`.
        assertTrue(Serve.checkMkQx(request("modul_id", m.get("list"))));
        assertTrue(Serve.checkMkQx(request("_control_modul_id", m.get("listPrint"))));
        assertTrue(Serve.checkMkQx(request("listretid", "abc"))); // only a list return id: allowed
        // Built directly on the context rather than through `request(...)`, so it carries no
        // signed-in session.
        MockHttpServletRequest signedOut = new MockHttpServletRequest(CONTEXT);
        signedOut.setParameter("listretid", "abc");
        assertFalse(Serve.checkMkQx(signedOut)); // but not without signing in
        try {
            // An unknown module throws with the no-rights message instead of returning false.
            Serve.checkMkQx(request("modul_id", "sys_no_suchModul"));
            fail();
        } catch (Exception e) {
            assertEquals("你无权进行此项操作，请让系统管理员为您授权！", e.getMessage());
        }
    }

    @Test
    public void theTrialClockClosesDataEntryOnceAListIsShown() throws Exception {
        // showing a list runs the trial clock (ListModel.refreshOptionCache); with no key row '000777' the trial is over
        Serve.getListResult(request("modul_id", m.get("list"), "list_id", m.get("listId")));
        // Once a list has been shown, the add module is refused with the same message as an
        // unknown module.
        try {
            Serve.checkMkQx(request("_control_modul_id", m.get("add")));
            fail();
        } catch (Exception e) {
            assertEquals("你无权进行此项操作，请让系统管理员为您授权！", e.getMessage());
        }
        // A refused module yields an empty URL, while the list module keeps its URL.
        assertEquals("", Serve.getModulUrlStr(request(), m.get("modify")));
        assertTrue(Serve.checkMkQx(request("modul_id", m.get("list")))); // looking stays open
        assertEquals("/emadmin/jsp/common/list.jsp?modul_id=" + m.get("list"), Serve.getModulUrlStr(request(), m.get("list")));
    }

    @Test
    public void anOlderSessionOfTheSameAccountIsRefused() throws Exception {
        // The request is built before the session is replaced, so it still holds the first
        // sign-in's session.
        MockHttpServletRequest old = request("modul_id", m.get("list"));
        MockHttpSession oldSession = session;
        session = new MockHttpSession(CONTEXT);
        // Signing in again as admin in a new session makes the older session of that account
        // invalid.
        Serve.userVerify(request("zhanghao", "admin", "pwd", "admin"), new MockHttpServletResponse());
        assertFalse(Serve.checkMkQx(old));
        assertTrue(oldSession.isInvalid());
        // The new session still passes the same check.
        assertTrue(Serve.checkMkQx(request("modul_id", m.get("list"))));
    }

    @Test
    public void moduleUrlAndName() throws Exception {
        assertEquals("/emadmin/jsp/common/list.jsp?modul_id=" + m.get("list"), Serve.getModulUrlStr(request(), m.get("list")));
        // Unknown modules give an empty URL and an empty name, not an exception.
        assertEquals("", Serve.getModulUrlStr(request(), "sys_no_suchModul"));
        assertEquals("系统菜单商品登记", Serve.getModulName(request("modul_id", m.get("add"))));
        assertEquals("系统菜单商品查询", Serve.getModulName(request("_control_modul_id", m.get("list"))));
        assertEquals("", Serve.getModulName(request("modul_id", "sys_no_suchModul")));
    }
}
