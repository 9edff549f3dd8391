/*
 * Covers roles: creating one, its departments, its module rights per menu, the forms it can reach,
 * and the items of a table forbidden to it. Each test inserts a fresh role through the roles add
 * form and grants it the company with `afterInsertQxz`. The goods table and its modules are made
 * once and kept in a static map. Tests that switch the `sf_cydjqxms` preference to 1 restore it to
 * 0 in `finally`, because other tests expect 0.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.common.PermissionCheck;
import com.lf.lfbase.common.SystemPreference;
import com.lf.lfbase.sql.SqlQuery;

/** Roles, their departments, module rights and forbidden items. */
public class RolesTest extends JobSupport {
    /**
     * Shared across test instances so the goods module is created once per JVM.
     */
    private static Map<String, String> m;
    /**
     * Fresh for each test, so rights granted in one test never reach another.
     */
    private String role;

    @Before
    public void roleAndModule() throws Exception {
        if (m == null) {
            ModuleSupport.defineTable("sys_role_goods", "系统岗位商品", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}});
            m = ModuleSupport.createModule(session, "sys_role_goods", false);
        }
        // The role forms come from `SystemBills`, which makes them only when they are missing.
        Map<String, String> r = SystemBills.roles(session);
        // The insert returns the new role's id.
        role = Serve.billActionInsert(request("_control_bill_id_", r.get("addBill"), "name", "sys出纳", "enabled", "1"));
        // Gives the role dept 100 and the module xt_000100, as the first test checks.
        Serve.afterInsertQxz(role);
    }

    @Test
    public void newRoleGetsTheCompanyAndTheDefaultModule() throws Exception {
        assertArrayEquals(new String[] {"100"}, SqlQuery.queryRows("select bm_id from xt_bm_qx where qxz_id = ?", role));
        // The default grant holds a single row, with data right 4.
        assertArrayEquals(new String[] {"xt_000100", "4"}, SqlQuery.queryRows("select modul_id, data_qx from xt_qxz_qx where qxz_id = ?", role));
        assertEquals("sys出纳", Serve.getQxzNameById(role));
        try {
            Serve.getQxzNameById("sys_nosuchrole");
            fail();
        } catch (Exception e) {
            // An unknown role throws with a message naming the id that was looked up.
            assertEquals("找不到id为sys_nosuchrole的岗位记录！", e.getMessage());
        }
    }

    @Test
    public void roleDepartments() throws Exception {
        Map<String, String> b = SystemBills.depts(session);
        // With the preference at 1, a role's departments are ticked one by one on a checkbox page.
        SystemPreference.updatePreference("sf_cydjqxms", "1"); // depts are picked one by one
        try {
            Serve.bMBillActionInsert(request("_control_bill_id_", b.get("addBill"), "id", "100973", "name", "sys仓库部", "enabled", "1"));
            // The new dept is offered unticked before any update.
            assertTrue(Serve.getQxzBmResult(role, request()).contains("<input type='checkbox' name='bm_100973' >sys仓库部"));
            Serve.updateQxzBmResult(role, request("bm_100973", "on"));
            // Row ids join the role id and the dept id; for role "R1" they are "R1100" and
            // "R1100973".
            assertArrayEquals(new String[] {role + "100", role + "100973"},
                SqlQuery.queryRows("select id from xt_bm_qx where qxz_id = ? order by id", role));
            assertTrue(Serve.getQxzBmResult(role, request()).contains("<input type='checkbox' name='bm_100973' checked>sys仓库部"));
            // With nothing ticked, only dept 100 remains.
            Serve.updateQxzBmResult(role, request()); // the company is always kept
            assertArrayEquals(new String[] {"100"}, SqlQuery.queryRows("select bm_id from xt_bm_qx where qxz_id = ?", role));
        } finally {
            SystemPreference.updatePreference("sf_cydjqxms", "0");
        }
        // After the preference is back at 0, an update gives the role a row for every dept in
        // `xt_bm`, so the two counts are equal.
        Serve.updateQxzBmResult(role, request()); // otherwise a role reaches every dept
        assertEquals(SqlQuery.queryRows("select count(*) from xt_bm")[0], SqlQuery.queryRows("select count(*) from xt_bm_qx where qxz_id = ?", role)[0]);
    }

    @Test
    public void moduleRightsOfAMenu() throws Exception {
        String menu = m.get("menu");
        // One row per module of the menu; the list module sits at checkbox index 4.
        String rows = Serve.getXtQxzfpTemplate(role, menu, request());
        assertTrue(rows, rows.contains("<input type=\"checkbox\" name=\"mid_4\" value=\"" + m.get("list") + "\"   >系统岗位商品查询"));
        // `lc` matches the number of submitted rows, each with suffix _0, _1 and so on. `bm_0`
        // becomes `data_qx`, `zdbm_0` becomes `data_tdbmsqx`, and `zdbmbh_0` becomes
        // `data_tdbmqxlx`.
        Serve.xtQxzfpUpdate(request("qxz_id", role, "lc", "1", "mid_0", m.get("list"), "bm_0", "3", "zdbm_0", "100", "zdbmbh_0", "1",
            "menu_id", menu));
        // The single dept 100 is stored wrapped in commas as ",100,".
        assertArrayEquals(new String[] {m.get("list"), "3", ",100,", "1"},
            SqlQuery.queryRows("select modul_id, data_qx, data_tdbmsqx, data_tdbmqxlx from xt_qxz_qx where qxz_id = ? and modul_id <> 'xt_000100'", role));
        rows = Serve.getXtQxzfpTemplate(role, menu, request());
        assertTrue(rows, rows.contains("value=\"" + m.get("list") + "\"   checked>"));
        // The saved data right is shown again as the selected option.
        assertTrue(rows, rows.contains("<option value=\"3\"  selected>本部门及下级部门</option>"));

        // Submitting no rows for the menu removes that menu's rights but keeps xt_000100, which
        // belongs to no menu.
        Serve.xtQxzfpUpdate(request("qxz_id", role, "lc", "1", "menu_id", menu)); // nothing ticked: the menu's rights go
        assertArrayEquals(new String[] {"xt_000100"}, SqlQuery.queryRows("select modul_id from xt_qxz_qx where qxz_id = ?", role));
        // With an empty argument, `getXtQxzfpLine` returns the count of modules whose `xtbz` is
        // '0'.
        assertEquals(SqlQuery.queryRows("select count(*) from xt_modul where xtbz = '0'")[0], Serve.getXtQxzfpLine(""));
    }

    @Test
    public void rightsPageOffersTheFormsOfTheList() throws Exception {
        String rows = Serve.getXtQxzfpTemplate(role, m.get("menu"), request());
        // Each form made for the list must be offered as a checkbox value on the rights page.
        for (String kind : new String[] {"add", "modify", "delete", "detail", "printBill"}) {
            assertTrue(kind + rows, rows.contains("value=\"" + m.get(kind) + "\""));
        }
    }

    @Test
    public void tickedListAndDetailGrantNoExport() throws Exception {
        // Two rows, the list and the detail, with `lc` set to 2.
        Serve.xtQxzfpUpdate(request("qxz_id", role, "lc", "2", "mid_0", m.get("list"), "bm_0", "4", "zdbmbh_0", "1",
            "mid_1", m.get("detail"), "bm_1", "4", "zdbmbh_1", "1", "menu_id", m.get("menu")));
        // Exactly three rows: ticking the list and the detail adds no other module.
        assertArrayEquals(new String[] {m.get("detail"), m.get("list"), "xt_000100"},
            SqlQuery.queryRows("select modul_id from xt_qxz_qx where qxz_id = ? order by modul_id", role));
    }

    @Test
    public void grantedModuleOpensForTheRolesUsers() throws Exception {
        Map<String, String> y = SystemBills.users(session);
        // The preference must be 1 while the user is inserted so that `selectitem` assigns the new
        // role.
        SystemPreference.updatePreference("sf_cydjqxms", "1");
        try {
            // The account embeds the role id, so each run gets a new account.
            Serve.YhBillActionInsert(request("_control_bill_id_", y.get("addBill"), "name", "sys赵六", "zhanghao", "sys_role_u" + role,
                "bm_id", "100", "password", "pw", "enabled", "1", "selectitem", role));
        } finally {
            SystemPreference.updatePreference("sf_cydjqxms", "0");
        }
        MockHttpSession admin = session;
        session = new MockHttpSession(CONTEXT);
        // An empty string means the sign-in succeeded.
        assertEquals("", Serve.userVerify(request("zhanghao", "sys_role_u" + role, "pwd", "pw"), new MockHttpServletResponse()));
        try {
            Serve.checkMkQx(request("modul_id", m.get("list")));
            fail();
        } catch (Exception e) {
            assertEquals("你无权进行此项操作，请让系统管理员为您授权！", e.getMessage());
        }
        String userId = (String) session.getAttribute("userId");
        // A user whose roles reach no menu module gets null.
        assertEquals(null, Serve.getXtMenuString(userId)); // no module of any menu yet

        // The grant is made under the admin session; the user's session is then restored without
        // signing in again.
        MockHttpSession user = session;
        session = admin;
        Serve.xtQxzfpUpdate(request("qxz_id", role, "lc", "1", "mid_0", m.get("list"), "bm_0", "4", "zdbmbh_0", "1", "menu_id", m.get("menu")));
        session = user;
        // The new right takes effect for the already signed-in user.
        assertTrue(Serve.checkMkQx(request("modul_id", m.get("list"))));
        assertTrue(Serve.getXtMenuString(userId).contains("list.jsp?modul_id=" + m.get("list")));
    }

    @Test
    public void forbiddenItemsOfATable() throws Exception {
        // A forbidden-items id is the table name, "$$$", and the role id.
        String id = "sys_role_goods$$$" + role;
        String form = Serve.getQxzForbidItemDefine(request("id", id));
        assertTrue(form, form.contains("<td width=\"20%\" align=\"right\">sys出纳</td>") && form.contains(">系统岗位商品</td>"));
        // Before saving, both columns are listed as not forbidden.
        assertTrue(form, form.contains("<select name=\"nonselectitem\" size=\"6\"  multiple style=width:200px>\r\n\t<option value=\"mc\" >名称</option>"));
        // Items are stored comma-joined in the order they were submitted: "sl" then "mc" gives
        // "sl,mc".
        Serve.saveQxzForbidItemDefine(request("id", id, "selectitem", "sl", "selectitem", "mc"));
        assertArrayEquals(new String[] {"sl,mc"}, SqlQuery.queryRows("select forbid_items from xt_qxz_qx_items where id = ?", id));
        form = Serve.getQxzForbidItemDefine(request("id", id));
        assertTrue(form, form.contains("<select name=\"selectitem\" size=\"6\"  multiple style=width:200px>\r\n\t<option value=\"mc\" >名称</option>"));
        // Once both are forbidden, the not-forbidden list has no options left.
        assertFalse(form, form.contains("<select name=\"nonselectitem\" size=\"6\"  multiple style=width:200px>\r\n\t<option"));
        // Without the role part, the page is replaced by this message.
        assertEquals("没有找到岗位的名称！", Serve.getQxzForbidItemDefine(request("id", "sys_role_goods")));
    }

    @Test
    public void deselectingEveryForbiddenItemFreesThemAtOnce() throws Exception {
        String id = "sys_role_goods$$$" + role;
        Serve.saveQxzForbidItemDefine(request("id", id, "selectitem", "sl"));
        // Makes the check run against the new role only.
        session.setAttribute("userQxz", new String[] {role});
        assertFalse(PermissionCheck.checkBillAreaAccess(request(), "sys_role_goods", "sl"));
        // A request with no `selectitem` clears the stored list, so "sl" is allowed again.
        Serve.saveQxzForbidItemDefine(request("id", id)); // every item deselected
        assertTrue(PermissionCheck.checkBillAreaAccess(request(), "sys_role_goods", "sl"));
    }

    @Test
    public void forbiddenItemsOfATableDeclaredThroughTheForm() throws Exception {
        // Generates the forms for the table-declaration table and its column sub-table, linked by
        // `table_name`.
        Serve.autoCreatBill(request("tableName", "xt_tables", "create_update_template", "1"));
        Serve.autoCreatBill(request("tableName", "xt_tables_define", "create_update_template", "1"));
        Serve.autoCreatSubBill(request("subTableName", "xt_tables_define", "tableName", "xt_tables", "foreignKey", "table_name"));
        String sub = "_subarea_sub_xt_tables_xt_tables_define_";
        String select = Serve.getBillEditTemplate(request("modul_id", "xt_tables_addModul"));
        // Keeps the template from the sub-area's `is_hidden` select onward.
        select = select.substring(select.indexOf(sub + "is_hidden_' + maxcount_i"));
        // Takes the value of the option marked selected in that select, or "" if none is marked;
        // `<option value="N" selected>` yields "N".
        String hidden = select.substring(0, select.indexOf("</select>")).replaceFirst("(?s).*value=\"(\\w*)\" selected>.*|.*", "$1");
        // Declares a table with two columns through the form, as a user would, using the
        // preselected hidden value for each row.
        Serve.billActionInsert(request("_control_bill_id_", "xt_tables_addBill", "table_name", "sys_role_form", "display_name", "系统岗位表单",
            "name_col", "mc", "jlbz", "1", sub + "maxcount", "2", sub + "is_hidden_0", hidden, sub + "is_hidden_1", hidden, // as a new row preselects
            sub + "display_name_0", "名称", sub + "colume_name_0", "mc", sub + "colume_type_0", "1", sub + "row_index_0", "1", sub + "enabled_0", "1",
            sub + "display_name_1", "数量", sub + "colume_name_1", "sl", sub + "colume_type_1", "2", sub + "row_index_1", "2", sub + "enabled_1", "1"));
        // Columns declared this way are offered as forbidden items, just like those of a defined
        // table.
        String form = Serve.getQxzForbidItemDefine(request("id", "sys_role_form$$$" + role));
        assertTrue(form, form.contains("<option value=\"mc\" >名称</option>") && form.contains("<option value=\"sl\" >数量</option>"));
    }
}
