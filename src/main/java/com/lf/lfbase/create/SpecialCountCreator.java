/*
 * Builds and saves a named variant of an existing statistic from an HTTP form. buildFormHtml and
 * buildSettingsTable render the form from the cached statistic chosen by the "id" parameter. Each
 * field name they emit is the parameter that createSpecialCount later reads. createSpecialCount
 * loads the same base statistic by "count_id" and appends "_" plus the new English name to its
 * ids. It then writes module, permission and menu rows plus the statistic's own SQL as one
 * line-separated script, runs it, and refreshes all caches so the new statistic can be looked up.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.ConfigCache;
import com.lf.lfbase.common.CacheRefresher;
import com.lf.lfbase.common.CountCache;
import com.lf.lfbase.common.CountConfig;
import com.lf.lfbase.common.ListModel;
import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 生成 特殊统计 的 具体项目  的相关sql.
 */
public final class SpecialCountCreator {

    /**
     * 生成  特殊统计.
     * @param req 请求.
     * @throws Exception 异常.
     */
    public static void createSpecialCount(HttpServletRequest req) throws Exception {
        // The CountConfig returned by CountCache.get has its fields overwritten in place
        // throughout this method. buildSql at the end serialises the result.
        String countName, countTitle, countId;
        String menuId = req.getParameter("menu_id");
        MenuTreeBuilder.checkMenuCode(menuId);
        countName = req.getParameter("count_name");
        countTitle = stripLineBreaks(req.getParameter("count_title"));
        String menuName = stripLineBreaks(req.getParameter("menu_name"));
        countId = req.getParameter("count_id");
        CountConfig countConfig = CountCache.get(countId);
        countConfig.countName = countName;
        // The id must be suffixed before the dimension, metric and join loops below, because they
        // copy this new countId into every child. For example, base id "c1" with name "x" becomes
        // "c1_x".
        countConfig.countId = countConfig.countId + "_" + countName;
        countConfig.countTitle = countTitle;

        countConfig.defaultTargetIds = req.getParameterValues("selecttarget"); //请求参数.
        // A null array means nothing was selected, so the loop is skipped and the field stays
        // null. Each chosen metric id gets the same suffix as the metrics renamed below, so "m1"
        // becomes "m1_x" and still matches them.
        for (int i = 0; countConfig.defaultTargetIds == null ? false : i < countConfig.defaultTargetIds.length; i++) {
            countConfig.defaultTargetIds[i] = countConfig.defaultTargetIds[i].trim() + "_" + countName;
        }

        // The head group comes from a single select, so it is either one suffixed id or "".
        if (!WebUtil.isBlank(req.getParameter("selectheadgroup"))) { //1个
            countConfig.defaultHeadGroup = req.getParameter("selectheadgroup").trim()
                    + "_" + countName;
        } else {
            countConfig.defaultHeadGroup = "";
        }

        // Left groups follow the same null-safe suffixing as the targets above.
        countConfig.defaultLeftGroups = req.getParameterValues("selectleftgroup"); //请求参数.
        for (int i = 0; countConfig.defaultLeftGroups == null ? false : i < countConfig.defaultLeftGroups.length; i++) {
            countConfig.defaultLeftGroups[i] = countConfig.defaultLeftGroups[i].trim()
                    + "_" + countName;
        }

        //重置 dimensions,metrics,joins
        for (int i = 0; i < countConfig.dimensions.length; i++) {
            // Every child id gets the "_" + countName suffix and is re-pointed at the suffixed
            // countId. The copied items therefore do not share keys with the base statistic.
            countConfig.dimensions[i].id = countConfig.dimensions[i].id + "_" + countName;
            countConfig.dimensions[i].countId = countConfig.countId;
        }
        for (int i = 0; i < countConfig.metrics.length; i++) {
            countConfig.metrics[i].id = countConfig.metrics[i].id + "_" + countName;
            countConfig.metrics[i].countId = countConfig.countId;
        }
        for (int i = 0; i < countConfig.joins.length; i++) {
            countConfig.joins[i].id = countConfig.joins[i].id + "_" + countName;
            countConfig.joins[i].countId = countConfig.countId;
        }


        countConfig.ifDefine = "0";


        // The limit target, sort order and top count are only replaced when the form supplies
        // them. Otherwise the cached values are kept.
        if (!WebUtil.isBlank(req.getParameter("selectlimitTarget"))) {
            countConfig.chartGroup = req.getParameter("selectlimitTarget");
        }
        if (!WebUtil.isBlank(req.getParameter("selectlimitSeq"))) {
            countConfig.sortOrder = req.getParameter("selectlimitSeq");
        }
        // topCount is parsed only when isIntegerString accepts limitNum, so a non-numeric entry
        // leaves the old value in place.
        if (WebUtil.isIntegerString(req.getParameter("limitNum"))) {
            countConfig.topCount = Integer.parseInt(req.getParameter("limitNum"));
        }
        if (!WebUtil.isBlank(req.getParameter("selectCompareTarget"))) {
            countConfig.sortTarget = req.getParameter("selectCompareTarget");
        }

        // A browser sends a checkbox only when it is checked, so a blank parameter means unchecked
        // ("0") and any value means checked ("1").
        if (WebUtil.isBlank(req.getParameter("compareSfIncreaseNum"))) {
            countConfig.sortSecondary = "0";
        } else {
            countConfig.sortSecondary = "1";
        }
        if (WebUtil.isBlank(req.getParameter("compareSfIncreasePersent"))) {
            countConfig.sortTertiary = "0";
        } else {
            countConfig.sortTertiary = "1";
        }
        // If a compare target is chosen but neither the increment nor the growth-rate box is
        // ticked, the growth-rate flag is forced to "1". A compare target therefore always has at
        // least one measure.
        if (!WebUtil.isBlank(countConfig.sortTarget)
                && countConfig.sortSecondary.equalsIgnoreCase("0")
                && countConfig.sortTertiary.equalsIgnoreCase("0")) {
            countConfig.sortTertiary = "1";
        }

        //分段定义 的 gmopt
        for (int i = 0; i < countConfig.dimensions.length; i++) {
            if (countConfig.dimensions[i].optionType.equalsIgnoreCase("gmopt")) {
                String dimId = countConfig.dimensions[i].id;
                // The form field for a segmented dimension is named by the dimension id without
                // the suffix added above. The suffix length is cut off to recover it: "age_x"
                // minus "_x" gives "age".
                String grade = req.getParameter(dimId.substring(0, dimId.length() - ("_" + countName).length()));
                if (!WebUtil.isBlank(grade)) {
                    countConfig.dimensions[i].scaleDefine = grade;
                }
            }
        }


        // limitTarget packs the fields as target_countName&sortOrder&topCount. For example,
        // chartGroup "sales", name "x", sortOrder "s" and topCount 10 give "sales_x&s&10". It is
        // "" when no limit target is set.
        String headTableName = "";
        String compareTableName = "";
        if (!WebUtil.isBlank(countConfig.chartGroup)) {
            headTableName = headTableName + countConfig.chartGroup + "_" + countName;
            headTableName = headTableName + "&" + countConfig.sortOrder;
            headTableName = headTableName + "&" + Integer.toString(countConfig.topCount);
            countConfig.limitTarget = headTableName;
        } else {
            countConfig.limitTarget = "";
        }
        // compareTarget uses the same '&' format with the two flags, e.g. "amt_x&0&1".
        if (!WebUtil.isBlank(countConfig.sortTarget)) {
            compareTableName = compareTableName + countConfig.sortTarget + "_" + countName;
            compareTableName = compareTableName + "&" + countConfig.sortSecondary;
            compareTableName = compareTableName + "&" + countConfig.sortTertiary;
            countConfig.compareTarget = compareTableName;
        } else {
            countConfig.compareTarget = "";
        }


        // Statements are joined with "\r\n" and split on it again before execution, so each
        // statement must stay on one line. This is why the title and menu name pass through
        // stripLineBreaks.
        String lineEnter = "\r\n";
        String allSql = "";
        // 写 xt_modul .
        String id1 = countConfig.countId + "_countModul";
        // Every insert is preceded by a delete on the same key, so creating the same statistic
        // again replaces its rows. The module id is the suffixed count id plus "_countModul", e.g.
        // "c1_x_countModul".
        String sql1 = "   delete  from xt_modul where id =  '" + escapeSql(id1) + "'" + lineEnter;
        allSql += sql1;
        //  display_bill_id 存统计 id.
        String sql2 = "insert into xt_modul ( id,modul_name,script_function,link_addr," +
                "pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id) " +
                "values( '" + escapeSql(id1) + "','" + escapeSql(countTitle) + "','','/emadmin/jsp/common/count.jsp'," +
                "'0','','" + escapeSql(countConfig.countId) + "','0','5','')" + lineEnter;
        // The module row links to the statistic through display_bill_id, which holds the suffixed
        // count id.
        allSql += sql2;
        //xt_qxz_qx，
        String id2 = countConfig.countId + "_countQxzQx";
        // The permission row grants the "admin" group access to the new module.
        String sql3 = "delete from xt_qxz_qx where id = '" + escapeSql(id2) + "' and qxz_id='admin' " + lineEnter;
        allSql += sql3;
        String sql4 = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)" +
                "values('" + escapeSql(id2) + "','admin','" + escapeSql(id1) + "','4')" + lineEnter;
        allSql += sql4;
        // xt_menu_tree
        String sql5 = "delete from xt_menu_tree where id = '" + escapeSql(menuId) + "'" + lineEnter;
        allSql += sql5;
        String sql6 = "insert into xt_menu_tree (id,name,modul_id) values('" + escapeSql(menuId) + "','" +
                escapeSql(menuName) + "','" + escapeSql(id1) + "')" + lineEnter;
        allSql += sql6;
        //  构建 具体项目 的sql .
        allSql += countConfig.buildSql();
        // Splitting with trimming turns the script into one entry per statement for executeScript.
        String[] arr = WebUtil.splitTrimmed(allSql, lineEnter);
        // The caches are refreshed only after the script has run, so they reload the newly written
        // rows.
        SqlUpdater.executeScript(arr);
        // 刷新缓存.
        CacheRefresher.refreshAllCaches();
        // 调试 .
        if (Api.debug.equalsIgnoreCase("1")) {
            System.out.println("---特殊统计创建----- 开始-----" + lineEnter);
        }
        // The statements are printed only when Api.debug is "1". The loop itself always runs.
        for (int i = 0; i < arr.length; i++) {
            if (Api.debug.equalsIgnoreCase("1")) {
                System.out.println(arr[i] + lineEnter);
            }
        }
        if (Api.debug.equalsIgnoreCase("1")) {
            System.out.println("---特殊统计创建----- 结束-----" + lineEnter);
        }

    }

    /**
     * 生成  form .
     * @param req 请求.
     * @return 创建 特殊统计 的 form HTML.
     * @throws Exception 异常.
     */
    public static String buildFormHtml(HttpServletRequest req) throws Exception {
//被生成的HTML字符串
        String x = "";
        String lineEnter = "\r\n"; //回车换行
//表单
        x = x + "<form name=\"form1\" method=\"post\" action=\"create_special_count.jsp\" "
                + " onSubmit=\"return doCheck(form1)\">" + lineEnter;
        // If the request has no "id", the settings table is "" and the form holds only the save
        // button and hidden fields.
        x = x + buildSettingsTable(req) + lineEnter;
//增加“保存”按钮
        x = x + "<table width=\"100%\"  border=\"0\">" + lineEnter;
        x = x + "  <tr>" + lineEnter;
        // The incoming "url" and "modul_id" parameters are carried through as hidden fields and
        // HTML-escaped, because they are copied straight from the request.
        x = x + "    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\""
                + escapeHtml(req.getParameter("url")) + "\">"
                + "<input type=\"button\" name=\"B1\" value=\"保存\"  onClick=\"formCountSearchsubmit()\" ></td>" + lineEnter;
        x = x + "  </tr>" + lineEnter;
        x = x + "</table>" + lineEnter;
        x = x + "<input name=\"_control_modul_id\" value=\"" + escapeHtml(req.getParameter("modul_id")) + "\" type=hidden>\r\n";
        x = x + "</form>" + lineEnter;
        return x;
    }

    /**
     * 生成创建 的table.
     * @param req 请求.
     * @return 创建 的table字符串
     * @throws Exception 异常.
     */
    private static String buildSettingsTable(HttpServletRequest req) throws Exception {
        String countId = req.getParameter("id");
        if (WebUtil.isBlank(countId)) {
            return "";
        }
        CountConfig countConfig = CountCache.get(countId);
        ListModel listModel = ConfigCache.getOrCreate(countConfig.listId);
        String left = "";
        String lineEnter = "\r\n";

        String backColor1 = "#FFCCCC";


        //左边...............................
        String mainTableName = listModel.tableNames[0];
        TableDefinition mainTab = TableMetaUtil.getTableInfo(mainTableName);

        left += "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";
        left += "'';";
        left += "\">" + lineEnter;
        left += "              <tr>" + lineEnter;
        left += "\t\t\t\t<td colspan=3    class='list_search_title_td'>" + lineEnter;
        left += "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;特殊统计设置&lt;"
                + escapeHtml(mainTab.displayName) + "&gt;" + lineEnter;
        left += "                  </div>" + lineEnter;
        left += "\t\t\t\t</td>" + lineEnter;
        left += "              </tr>" + lineEnter;

        //左边  统计名和菜单名
        left += "        <tr>" + lineEnter;
        left += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + lineEnter;
        left += "        <tr bgcolor=\"" + backColor1 + "\">" + lineEnter;
        //	 统计名
        left += "          <td  class='list_search_title_td'  align=\"center\" >英文名称：" + lineEnter;
        // The four required inputs are marked with reg "_r_" and the input_required class for
        // client-side validation. Their names match the parameters createSpecialCount reads.
        left += "<input name=\"count_name\"  type=\"text\"  value=\"\"  " +
                " regName =\"英文名称\"  reg = \"_r_\"  class=\"input_required\"> </td>" + lineEnter;
        left += "          <td  colspan=2 class='list_search_title_td'  align=\"center\" >统计标题： " + lineEnter;
        left += "<input name=\"count_title\"  type=\"text\"  value=\"\"  " +
                " regName =\"统计标题\"  reg = \"_r_\"  class=\"input_required\"> </td>" + lineEnter;
        left += "        </tr>" + lineEnter;
        //	菜单名
        left += "        <tr bgcolor=\"" + backColor1 + "\">" + lineEnter;
        left += "          <td  class='list_search_title_td'  align=\"center\" >菜单编号：" + lineEnter;
        left += "<input name=\"menu_id\"  type=\"text\"  value=\"\"  " +
                " regName =\"菜单编号\"  reg = \"_r_\"  class=\"input_required\"> " +
                "<input name=\"count_id\"  type=\"hidden\"  value=\"" + escapeHtml(countId) + "\" ></td>" + lineEnter;
        left += "          <td colspan=2 class='list_search_title_td'  align=\"center\" >菜单名称：" + lineEnter;
        left += "<input name=\"menu_name\"  type=\"text\"  value=\"\"  " +
                " regName =\"菜单名称\"  reg = \"_r_\"  class=\"input_required\"> </td>" + lineEnter;
        left += "        </tr>" + lineEnter;

//		 选择 表头 分类
        left += "              <tr>" + lineEnter;
        left += "\t\t\t\t<td colspan=5    class='list_search_title_td'>" + lineEnter;
        left += "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;选择表头分类：" + lineEnter;
        left += "                      <select name=\"selectheadgroup\"  >" + lineEnter;
        // The head-group options come from the statistic's dimensions. createSpecialCount reads
        // the chosen value back as selectheadgroup.
        left += countConfig.buildDimensionOptions();
        left += "                      </select>" + lineEnter;
        left += "                  </div>" + lineEnter;
        left += "\t\t\t\t</td>" + lineEnter;
        left += "              </tr>" + lineEnter;

//选择统计项目
        left += "<tr>" + lineEnter;
        left += "    <td align=center  class='list_search_title_td'>备选择统计项目</td>" + lineEnter;
        left += "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + lineEnter;
        left += "    <td align=center  class='list_search_title_td'>已选择统计项目</td>" + lineEnter;
        left += " </tr>" + lineEnter;
//备选
        left += "  <tr>" + lineEnter;
//备选列表
        left += "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + lineEnter;
        left += "<select name=\"nonselecttarget\" size=\"6\"  multiple style=width:200px>" + lineEnter;
        // buildMetricOptions returns two option strings. Index 0 fills the "available" list and
        // index 1 fills the "selected" list. Only the selecttarget list is read on submit.
        String[] selTarget = countConfig.buildMetricOptions();
        left += selTarget[0];
        left += "</select>" + lineEnter;
        left += "</td>" + lineEnter;
//中间穿梭按钮
        left += "<td align=center  class='list_search_title_td'>" + lineEnter;
        // The arrow buttons move options between the two lists through copySelectedListItem. The
        // paired button below moves them back.
        left += "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselecttarget,form1.selecttarget)\">" + lineEnter;
        left += "</td>" + lineEnter;
//已选列表
        left += "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + lineEnter;
        left += "<select name=\"selecttarget\" size=\"6\"  multiple style=width:200px  >" + lineEnter;
        left += selTarget[1];
        left += "</select>" + lineEnter;
        left += "</td>" + lineEnter;
        left += "  </tr>" + lineEnter;
        left += "<tr>" + lineEnter;
        left += "<td align=center  class='list_search_title_td'>" + lineEnter;
        left += "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selecttarget,form1.nonselecttarget)\">" + lineEnter;
        left += "</td>" + lineEnter;
        left += "</tr>" + lineEnter;


        left += "" + lineEnter;
        left += "" + lineEnter;

//选择左侧分类
        left += "<tr>" + lineEnter;
        left += "    <td align=center  class='list_search_title_td'>备选择左侧分类</td>" + lineEnter;
        left += "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + lineEnter;
        left += "    <td align=center  class='list_search_title_td'>已选择左侧分类</td>" + lineEnter;
        left += " </tr>" + lineEnter;
//备选
        left += "  <tr>" + lineEnter;
//备选列表
        left += "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + lineEnter;
        left += "<select name=\"nonselectleftgroup\" size=\"6\"  multiple style=width:200px>" + lineEnter;
        // Left groups use the same two-list layout as the targets. Index 0 is available and index
        // 1 is selected.
        String[] selLeft = countConfig.buildLeftGroupOptions();
        left += selLeft[0];
        left += "</select>" + lineEnter;
        left += "</td>" + lineEnter;
//中间穿梭按钮
        left += "<td align=center  class='list_search_title_td'>" + lineEnter;
        left += "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectleftgroup,form1.selectleftgroup)\">" + lineEnter;
        left += "</td>" + lineEnter;
//已选列表
        left += "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + lineEnter;
        left += "<select name=\"selectleftgroup\" size=\"6\"  multiple style=width:200px  >" + lineEnter;
        left += selLeft[1];
        left += "</select>" + lineEnter;
        left += "</td>" + lineEnter;
        left += "  </tr>" + lineEnter;
        left += "<tr>" + lineEnter;
        left += "<td align=center  class='list_search_title_td'>" + lineEnter;
        left += "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectleftgroup,form1.nonselectleftgroup)\">" + lineEnter;
        left += "</td>" + lineEnter;
        left += "</tr>" + lineEnter;

        // 处理  定义分割点 的 选项
        for (int i = 0; i < countConfig.dimensions.length; i++) {
            // Each dimension whose optionType is "gmopt" gets a text input named by its id and
            // pre-filled with its scaleDefine. createSpecialCount matches this input back to the
            // dimension after stripping the suffix.
            if (countConfig.dimensions[i].optionType.equalsIgnoreCase("gmopt")) {
                left += "<tr>" + lineEnter;
                left += "    <td align=right  class='list_search_title_td'>"
                        + countConfig.dimensions[i].groupTitle + "分段定义：</td>" + lineEnter;
                left += "    <td align=left  class='list_search_title_td' colspan=2 >" +
                        "<input name='" + countConfig.dimensions[i].id + "'  type='text'   "
                        + "value='" + countConfig.dimensions[i].scaleDefine + "'>" + "</td>" + lineEnter;
                left += " </tr>" + lineEnter;
            }

        }

        // 选择 极值统计项目、排序和个数
        left += "<tr>" + lineEnter;
        left += "    <td align=right  class='list_search_title_td'>极值统计项目：</td>" + lineEnter;
        left += "    <td align=left  class='list_search_title_td' colspan=2 >";
//    字段
        left += "    <select name=\"selectlimitTarget\">" + lineEnter;
        left += countConfig.buildChartGroupOptions();
        left += "  </select>" + lineEnter;
//序
        left += "    <select name=\"selectlimitSeq\">" + lineEnter;
        left += countConfig.buildSortOptions();
        left += "  </select>" + lineEnter;
//个数
        left += "<input name='limitNum'  type='text'   value='" + Integer.toString(countConfig.topCount) + "'>(不包含头部分类生效)";
        left += "</td>" + lineEnter;
        left += " </tr>" + lineEnter;
        // 选择 对比统计 以及增量……
        left += "<tr>" + lineEnter;
        left += "    <td align=right  class='list_search_title_td'>对比统计项目：</td>" + lineEnter;
        left += "    <td align=left  class='list_search_title_td' colspan=2 >";
//    目标
        left += "    <select name=\"selectCompareTarget\">" + lineEnter;
        left += countConfig.buildSortTargetOptions();
        left += "  </select>" + lineEnter;
        // Each checkbox is pre-checked when the cached flag is "1". It is sent back only when left
        // checked.
        if (countConfig.sortSecondary.equalsIgnoreCase("1")) {
            left += "<input name=\"compareSfIncreaseNum\" type=\"checkbox\" id=\"cb1\" value=\"compareSfIncreaseNum\" checked> 增量";
        } else {
            left += "<input name=\"compareSfIncreaseNum\" type=\"checkbox\" id=\"cb1\" value=\"compareSfIncreaseNum\" > 增量";
        }
        if (countConfig.sortTertiary.equalsIgnoreCase("1")) {
            left += "<input name=\"compareSfIncreasePersent\" type=\"checkbox\" id=\"cb2\" value=\"compareSfIncreasePersent\" checked> 增长率";
        } else {
            left += "<input name=\"compareSfIncreasePersent\" type=\"checkbox\" id=\"cb2\" value=\"compareSfIncreasePersent\" > 增长率";
        }
        left += "(包含头部分类生效)</td>" + lineEnter;
        left += " </tr>" + lineEnter;
        left += "          </table></td>" + lineEnter;
        left += "        </tr>" + lineEnter;
        left += "      </table>" + lineEnter;
        return left;
    }

    // 将换行替换为空格.
    private static String stripLineBreaks(String value) {
        // Replaces carriage returns and line feeds with spaces so values embedded in the SQL
        // script cannot split a statement. A null value is returned as null.
        return value == null ? null : value.replace("\r", " ").replace("\n", " ");
    }

    // 转义 sql 字符串常量中的单引号.
    private static String escapeSql(String value) {
        // Single quotes are doubled for SQL string literals, so O'Neil becomes O''Neil. A null
        // value is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    // 转义 HTML 属性值.
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first. Otherwise the entities produced by the later
        // replacements would be escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }


}
