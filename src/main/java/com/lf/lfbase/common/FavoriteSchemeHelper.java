/*
 * Renders and saves one user's favourite filter-scheme settings for a list. Both public methods
 * load the same cached ListModel by the request's list_id and initialise it with the request.
 * buildFavoriteForm writes one table row per non-system scheme, and each input is named by the
 * scheme id plus a suffix: _row_index, _title, _display_place, _hidden or _delete.
 * saveFavoriteScheme reads those same names back. It first rewrites the user's per-list display
 * rows in one SQL batch, then applies title changes as parameterised updates.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;
import java.util.ArrayList;
import javax.servlet.http.HttpServletRequest;

public final class FavoriteSchemeHelper {

    public static String saveFavoriteScheme(HttpServletRequest request)
            throws Exception {
        String listId = request.getParameter("list_id");
        String listJsp = request.getParameter("listjsp");
        String modulId = request.getParameter("modul_id");
        // The model must be initialised with the request before its schemes are read, and
        // buildFavoriteForm follows the same two steps.
        ListModel listModel = ConfigCache.getOrCreate(listId);
        listModel.init("", "", listJsp, modulId, request);
        // The redirect is built before anything is written; for listModel.listId "L1" it ends in
        // "&schemeid=L1_d".
        String redirectUrl = listModel.buildFilterUrl() + "&schemeid=" + listModel.listId + "_d";
        String sqlStart = "";
        String lineBreak = " \r\n ";
        UserLogin user = UserLogin.currentUser(request);
        // The batch starts by deleting every display row this user has for the list, so each save
        // fully rewrites them and only schemes that reach the insert below get a row again.
        String sql = sqlStart + " delete xt_list_filter_scheme_user_face where list_id='"
                + escapeSql(listId) + "' and yh_id = '" + user.userId + "'" + lineBreak;
        ArrayList titleParams = new ArrayList();
        for (int i = 0; i < listModel.schemes.size(); i++) {
            FilterScheme scheme;
            // System-default schemes are skipped here and in the form, so they never get a display
            // row and cannot be renamed or deleted.
            if ((scheme = (FilterScheme) listModel.schemes.get(i)).isSysDefault.equalsIgnoreCase("1")) {
                continue;
            }
            // only the owner may delete a scheme of type 3
            if (!WebUtil.isBlank(request.getParameter(scheme.schemeId + "_delete"))
                    && user.userId.equalsIgnoreCase(scheme.userId)
                    && scheme.type.equalsIgnoreCase("3")) {
                // A deleted scheme reaches continue, so it gets no new display row and its posted
                // title is ignored.
                sql = sql + " delete xt_list_filter_scheme where id = '"
                        + scheme.schemeId + "'";
                continue;
            }
            // only the owner may rename a scheme of type 3
            String titleValue = request.getParameter(scheme.schemeId + "_title");
            // Titles are not concatenated into the batch; they are kept as [title, id] pairs and
            // bound as parameters after the batch runs.
            if (!WebUtil.isBlank(titleValue) && user.userId.equalsIgnoreCase(scheme.userId)
                    && scheme.type.equalsIgnoreCase("3")) {
                titleParams.add(new Object[] { titleValue.trim(), scheme.schemeId });
            }
            String hiddenFlag;
            // A checkbox is posted only when ticked, so any non-blank value means hidden "1" and
            // absence means "0".
            if (!WebUtil.isBlank(hiddenFlag = request.getParameter(scheme.schemeId + "_hidden"))) {
                hiddenFlag = "1";
            } else {
                hiddenFlag = "0";
            }
            String insertSql = " insert xt_list_filter_scheme_user_face (id,list_id,yh_id,xt_list_filter_scheme_id,display_place,is_hidden,row_index)values";
            // escapeSql returns null for a missing parameter, and string concatenation turns that
            // into the text null, so a missing _row_index stores 'null'.
            insertSql = insertSql + "('" + WebUtil.generateSerialId() + "','" + escapeSql(listId) + "','" + user.userId + "','" + scheme.schemeId + "','" + escapeSql(request.getParameter(scheme.schemeId + "_display_place")) + "','" + hiddenFlag + "','" + escapeSql(request.getParameter(scheme.schemeId + "_row_index")) + "')" + lineBreak;
            sql = sql + insertSql;
        }

        // The deletes and inserts run as a single call before the title updates, so an exception
        // here is thrown before any title changes.
        SqlUpdater.executeUpdate(sql);
        if (titleParams.size() > 0) {
            // There is one identical statement per pair; with two renamed schemes, both arrays
            // have two entries and row i binds statement i.
            String[] titleSqls = new String[titleParams.size()];
            java.util.Arrays.fill(titleSqls, "update xt_list_filter_scheme set title = ? where id = ?");
            SqlUpdater.executeUpdates(titleSqls, (Object[][]) titleParams.toArray(new Object[titleParams.size()][]));
        }
        return redirectUrl;
    }

    public static String buildFavoriteForm(HttpServletRequest request)
            throws Exception {
        String listId = request.getParameter("list_id");
        String listJsp = request.getParameter("listjsp");
        String modulId = request.getParameter("modul_id");
        ListModel listModel = ConfigCache.getOrCreate(listId);
        listModel.init("", "", listJsp, modulId, request);
        String lineBreak = "\r\n";
        // Hidden listjsp and list_id inputs let saveFavoriteScheme re-create and initialise the
        // same model when the form is posted.
        String html = "<table class=\"list_result_table\"  border=\"0\" >" + lineBreak;
        html = html + "<input  name=\"listjsp\"  type=\"hidden\"  value=\"" + escapeHtml(listJsp) + "\"  >";
        html = html + "<input  name=\"list_id\"  type=\"hidden\"  value=\"" + escapeHtml(listId) + "\"  >";
        html += listModel.buildHiddenInputs();
        html = html + "<tr class='list_result_title_tr'>" + lineBreak;
        html = html + "          <td  align='center' nowrap  colspan=4> \u6536\u85CF\u5939\u7EF4\u62A4  </td> " + lineBreak;
        html = html + "\t\t</tr>" + lineBreak;
        html = html + "<tr class='list_result_title_tr'>" + lineBreak;
        html = html + "          <td  align='center' nowrap  width='20%'> \u663E\u793A\u987A\u5E8F\u53F7  </td> " + lineBreak;
        html = html + "          <td  align='center' nowrap  width='20%'> \u540D\u79F0  </td> " + lineBreak;
        html = html + "          <td  align='center' nowrap  width='40%'> \u4F4D\u7F6E  </td> " + lineBreak;
        html = html + "          <td  align='center' nowrap  width='40%'> &nbsp;  </td> " + lineBreak;
        html = html + "\t\t</tr>" + lineBreak;
        for (int i = 0; i < listModel.schemes.size(); i++) {
            FilterScheme scheme;
            if ((scheme = (FilterScheme) listModel.schemes.get(i)).isSysDefault.equalsIgnoreCase("1")) {
                continue;
            }
            String input;
            html += "\t\t\t<tr >" + lineBreak;
            input = " <input onFocus=\"this.select()\" name=\"" + scheme.schemeId + "_row_index\"  type=\"text\" ";
            input = input + " value=\"" + String.valueOf(scheme.rowIndex) + "\" size=7 >";
            // rowHtml starts as a copy of html plus the new cells, and the end of the loop assigns
            // it back, so html grows by one row per scheme.
            String rowHtml = html + "\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >" + input + "&nbsp;" + "</td>" + lineBreak;
            input = " <input onFocus=\"this.select()\" name=\"" + scheme.schemeId + "_title\"  type=\"text\" ";
            input = input + " value=\"" + escapeHtml(scheme.title) + "\" size=20 >";
            rowHtml = rowHtml + "\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >" + input + "&nbsp;" + "</td>" + lineBreak;
            rowHtml = rowHtml + "\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >" + "&nbsp;";
            // A displayPlace of "0" ticks the radio with value 0, and any other value ticks value
            // 1; both radios share a name, so only one value is posted.
            if (scheme.displayPlace.equalsIgnoreCase("0")) {
                rowHtml = rowHtml + "<input name=\"" + scheme.schemeId + "_display_place\" type=\"radio\" ";
                rowHtml = rowHtml + " value=\"0\"    checked=\"checked\"   > \u70ED\u70B9";
                rowHtml = rowHtml + "<input name=\"" + scheme.schemeId + "_display_place\" type=\"radio\" ";
                rowHtml = rowHtml + " value=\"1\"    > \u6536\u85CF\u5939";
            } else {
                rowHtml = rowHtml + "<input name=\"" + scheme.schemeId + "_display_place\" type=\"radio\" ";
                rowHtml = rowHtml + " value=\"0\"     > \u70ED\u70B9";
                rowHtml = rowHtml + "<input name=\"" + scheme.schemeId + "_display_place\" type=\"radio\" ";
                rowHtml = rowHtml + " value=\"1\"    checked=\"checked\"  > \u6536\u85CF\u5939";
            }
            rowHtml = rowHtml + "</td>" + lineBreak;
            rowHtml = rowHtml + "\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >" + "&nbsp;";
            String hiddenChecked = " ";
            // The _hidden checkbox is pre-ticked from isShared being "1", and saveFavoriteScheme
            // stores whatever it posts as is_hidden.
            if (scheme.isShared.equalsIgnoreCase("1")) {
                hiddenChecked = " checked ";
            } else {
                hiddenChecked = " ";
            }
            rowHtml = rowHtml + "<input name=\"" + scheme.schemeId + "_hidden\" type=\"checkbox\" ";
            rowHtml = rowHtml + " value=\"1\"  " + hiddenChecked + "  > \u9690\u85CF";

            // only the owner may delete a scheme of type 3
            if (UserLogin.currentUser(request).userId.equalsIgnoreCase(scheme.userId) && scheme.type.equalsIgnoreCase("3")) {
                // saveFavoriteScheme checks the same owner and type "3" condition again, so a
                // _delete parameter posted for any other scheme is ignored there.
                rowHtml = rowHtml + "<input name=\"" + scheme.schemeId + "_delete\" type=\"checkbox\" ";
                rowHtml = rowHtml + " value=\"1\"    > \u5220\u9664";
            }
            rowHtml = rowHtml + "</td>" + lineBreak;
            html = rowHtml + "\t\t\t</tr>" + lineBreak;
        }

        html = html + "</table>";
        return html;
    }

    // doubles single quotes so a request value cannot close the SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // escapes characters that would break out of an HTML attribute value
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // "&" is replaced first so that entities made by the later replacements are not escaped
        // twice; for example a"b becomes a&quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
