/*
 * Saves users through the generic BillService, then rewrites their role assignments in xt_yh_qxz,
 * and builds the user edit form. The form includes a two-list role picker, shown only when the
 * sf_cydjqxms preference is "1". The operator's userName is used as the department id, both when
 * listing grantable roles and when limiting which roles are replaced. Role handling is skipped
 * when the operator edits their own record. On save, preference "0" replaces the user's roles with
 * every role.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * 用户（xt_yh）的新增、修改表单及保存，同时维护用户的岗位（xt_yh_qxz）。
 * 与 DeptAuthManager 中部门的对应方法一致：只能把操作人所在部门拥有的岗位授给用户，
 * 操作人修改自己时不出现、也不保存岗位。
 */
public final class UserBillService {

    /**
     * This class only has static members and is not meant to be instantiated.
     */
    private UserBillService() {
    }

    //当前登录用户
    private static UserLogin currentUser(HttpServletRequest request) {
        UserLogin user = new UserLogin();
        // The session's "userInfo" row is rebuilt into a UserLogin on each call.
        user.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        return user;
    }

    //是否采用单击权限模式：只有此模式下表单中才有岗位选择
    private static boolean roleSelectable() throws Exception {
        // Any value other than "1" or "0" makes both checks false, and then no roles are saved.
        return SystemPreference.getPreference("sf_cydjqxms").equalsIgnoreCase("1");
    }

    //不采用单据权限模式（sf_cydjqxms 为 0）时，同部门（DeptAuthManager.saveDeptPermissions）一样授给全部岗位
    private static boolean allRoles() throws Exception {
        return SystemPreference.getPreference("sf_cydjqxms").equalsIgnoreCase("0");
    }

    //新增用户及其岗位
    public static String insertBill(HttpServletRequest request) throws Exception {
        String yhId = BillService.saveBill(request);
        // saveBill signals failure by returning text containing "error". That text is passed back
        // untouched and no roles are written.
        if (yhId.indexOf("error") >= 0) {
            return yhId;
        }
        if (roleSelectable() || allRoles()) {
            saveRoles(yhId, request.getParameterValues("selectitem"), currentUser(request));
        }
        return yhId;
    }

    //修改用户及其岗位
    public static String updateBill(HttpServletRequest request) throws Exception {
        String result = BillService.updateBill(request);
        // A null result from updateBill counts as success.
        if (result != null && result.indexOf("error") >= 0) {
            return result;
        }
        String yhId = request.getParameter("lfbaseprimarykey");
        UserLogin user = currentUser(request);
        // Roles are not saved when the operator edits their own record, which matches buildForm
        // not showing the picker for that user.
        if ((roleSelectable() || allRoles()) && !yhId.equalsIgnoreCase(user.userId)) {
            saveRoles(yhId, request.getParameterValues("selectitem"), user);
        }
        // The user cache is refreshed on every successful update, even when roles were skipped.
        CacheRefresher.refreshForTable("xt_yh");
        return yhId;
    }

    //用户表单（由 id 指定用户）
    public static String getSheetForModify(HttpServletRequest request) throws Exception {
        BillTemplate billtmp = ObjectCache.get(ModuleCache.getModuleName(request), request);
        // The id column is set before rendering, so the form posts back the user being edited.
        billtmp.mainArea.setColumnValue("id", request.getParameter("id"));
        return buildForm(billtmp, WebUtil.nullToEmpty(request.getParameter("id")), request);
    }

    //用户修改页面：按钮、装入数据的表单及岗位选择
    public static String getEditTemplate(HttpServletRequest request) throws Exception {
        String nLine = "\r\n";
        String yhId = request.getParameter("id");
        BillTemplate billtmp = ObjectCache.get(ModuleCache.getModuleName(request), request);
        String[][] mainData = BillService.queryBillData(billtmp, yhId);
        // When no row matches the id, the template renders with its defaults.
        if (mainData.length > 0) {
            billtmp.fillFromRows(mainData);
        }
        String url = WebUtil.nullToEmpty(request.getParameter("url"));
        return "<table width=\"750\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + nLine
                + "  <tr>" + nLine
                + "    <td align=\"left\"> " + billtmp.renderButtons(request, billtmp.describeStatusField()) + "&nbsp;</td>" + nLine
                + "  </tr>" + nLine
                + "  <tr>" + nLine
                + "    <td align=\"left\">" + nLine
                + buildForm(billtmp, WebUtil.nullToEmpty(yhId), request) + nLine
                + "<table width=\"100%\"  border=\"0\">" + nLine
                + "  <tr>" + nLine
                + "    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\"" + escapeHtml(url) + "\"></td>" + nLine
                + "  </tr>" + nLine
                + "</table>" + nLine
                + "\t</td>" + nLine
                + "  </tr>" + nLine
                + "</table>" + nLine;
    }

    //表单，加上单击权限模式标识和岗位选择
    private static String buildForm(BillTemplate billtmp, String yhId, HttpServletRequest request) throws Exception {
        // The operator's own form is returned without the mode flag or the role picker.
        String result = billtmp.buildFormHtml(request);
        UserLogin user = currentUser(request);
        if (yhId.equalsIgnoreCase(user.userId)) {
            return result;
        }
        String sf_cydjqxms = SystemPreference.getPreference("sf_cydjqxms");
        // The preference value is written into the form as a hidden field.
        result = result + " <input name=\"sf_cydjqxms\" value=\"" + escapeHtml(sf_cydjqxms) + "\" type=hidden> " + "\r\n";
        if (roleSelectable()) {
            result = result + buildRoleSelectHtml(yhId, user.userName);
        }
        return result;
    }

    //岗位选择：左边是操作人部门拥有而用户没有的岗位，右边是用户已有的岗位
    private static String buildRoleSelectHtml(String yhId, String bmId) throws Exception {
        String nLine = "\r\n";
        // The available list holds enabled roles owned by the department that the user does not
        // yet have. The selected list holds enabled roles the user has within that department.
        // Roles from other departments appear in neither list.
        String[] rsNone = SqlQuery.queryRows("select xt_qxz.id,xt_qxz.name from xt_bm_qx,xt_qxz where xt_bm_qx.qxz_id = xt_qxz.id"
                + " and xt_qxz.enabled = '1' and xt_bm_qx.bm_id = ? and xt_bm_qx.qxz_id not in (select qxz_id from xt_yh_qxz where yh_id = ?)",
                bmId, yhId);
        String[] rsSelected = SqlQuery.queryRows("select xt_qxz.id,xt_qxz.name from xt_yh_qxz,xt_qxz where xt_yh_qxz.qxz_id = xt_qxz.id"
                + " and xt_qxz.enabled = '1' and xt_yh_qxz.yh_id = ? and xt_yh_qxz.qxz_id in (select qxz_id from xt_bm_qx where bm_id = ?)",
                yhId, bmId);
        return nLine + "<table  width=\"80%\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>"
                + nLine + "  <tr>"
                + nLine + "    <td align=\"center\" class=\"tabletitle\" colspan = 3>用户授权</td>"
                + nLine + "  </tr>"
                + nLine + " <tr>"
                + nLine + "    <td align=center  class='list_search_title_td'>备选择岗位</td>"
                + nLine + "    <td align=right  class='list_search_title_td'>&nbsp;</td>"
                + nLine + "    <td align=center  class='list_search_title_td'>已选择岗位</td>"
                + nLine + " </tr>"
                + nLine + "  <tr>"
                + nLine + "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + buildSelect("nonselectitem", rsNone) + "</td>"
                + nLine + "<td align=center  class='list_search_title_td'>"
                + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\"></td>"
                + nLine + "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + buildSelect("selectitem", rsSelected) + "</td>"
                + nLine + "  </tr>"
                + nLine + "<tr>"
                + nLine + "<td align=center  class='list_search_title_td'>"
                + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\"></td>"
                + nLine + "</tr>"
                + nLine + "</table>";
    }

    private static String buildSelect(String name, String[] idNames) {
        String html = "\r\n<select name=\"" + name + "\" size=\"6\"  multiple style=width:200px>";
        // The values are read as id/name pairs. An odd trailing value is ignored, and null renders
        // an empty select.
        for (int i = 0; idNames != null && i + 1 < idNames.length; i += 2) {
            html = html + "\r\n\t<option value=\"" + escapeHtml(idNames[i]) + "\" >" + escapeHtml(idNames[i + 1]) + "</option>";
        }
        return html + "\r\n</select>";
    }

    //用户的岗位改为选中的岗位，操作人部门没有的岗位保持不变；授给全部岗位时换掉用户的全部岗位
    private static void saveRoles(String yhId, String[] selected, UserLogin user) throws Exception {
        ArrayList sqls = new ArrayList();
        ArrayList params = new ArrayList();
        List owned = null;
        // In all-roles mode the posted selection is ignored and every xt_qxz id is granted after
        // all of the user's roles are deleted.
        if (allRoles()) {
            selected = SqlQuery.queryRows("select id from xt_qxz");
            sqls.add("delete xt_yh_qxz where yh_id = ?");
            params.add(new Object[] {yhId});
        } else {
            // Otherwise only the user's roles that belong to the operator's department are
            // deleted, so roles granted by other departments survive.
            sqls.add("delete xt_yh_qxz where yh_id = ? and qxz_id in (select qxz_id from xt_bm_qx where bm_id = ?)");
            params.add(new Object[] {yhId, user.userName});
            String[] ownedRows = SqlQuery.queryRows("select qxz_id from xt_bm_qx where bm_id = ?", user.userName);
            owned = ownedRows == null ? new ArrayList() : Arrays.asList(ownedRows);
        }
        for (int i = 0; selected != null && i < selected.length; i++) {
            // Selected ids that are not owned by the operator's department are dropped instead of
            // inserted.
            if (owned != null && !owned.contains(selected[i])) {
                continue;
            }
            sqls.add("insert xt_yh_qxz (id,yh_id,qxz_id) values (?,?,?)");
            params.add(new Object[] {WebUtil.generateSerialId(), yhId, selected[i]});
        }
        // The delete and the inserts are passed together as one batch of statements with their
        // matching parameters.
        SqlUpdater.executeUpdates((String[]) sqls.toArray(new String[0]), (Object[][]) params.toArray(new Object[0][]));
    }

    //转义HTML属性值中的特殊字符
    private static String escapeHtml(String value) {
        // Null becomes an empty string. "&" is replaced first so the entities added afterwards are
        // not escaped again.
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                    .replace("<", "&lt;").replace(">", "&gt;");
    }
}
