/*
 * Loads a stored table definition through TableMetaUtil. It then either copies the definition
 * under a new name, exports it as SQL insert text, or renders an HTML form for choosing which
 * fields to copy. renderCopyPage builds that form through renderCopyFields and renderOptions, and
 * the form's inputs new_table_name, new_display_name, table_name and selectadvancesearch are the
 * parameters copyTable reads when the form is posted. copyTable and exportTableSql both work on
 * the result of copy() and rewrite each emitted field's defineId as table name plus column name
 * before calling toInsertSql. copyTable runs its script through SqlUpdater, while exportBatch
 * stores the concatenated exports as a named script.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 复制表定义、导出表定义sql以及生成复制表页面。
 * <p/>
 * 此类设计为静态方法
 */
public final class TableCopy {
    /**
     * Checks its parameters in a fixed order (source table, new English name, new display name,
     * selected fields), so the first failure decides which message the caller sees; no SQL runs
     * until all checks pass.
     */
    public static void copyTable(final HttpServletRequest request) throws Exception {
        // 检查参数，判断被复制的表是否存在
        String strTableId= null;
        if (WebUtil.isBlank(strTableId= request.getParameter("table_name"))) {
            throw new Exception("被复制的表不存在");
        }
        // Trimmed only after the blank check, and the trimmed value is used both for the lookup
        // and for the name comparison below.
        strTableId= strTableId.trim();
        TableDefinition acdTable= TableMetaUtil.getTableInfo(strTableId);
        if (acdTable == null) {
            throw new Exception("被复制的表不存在");
        }

        // 表的英文名称
        String tableName= null;
        if (WebUtil.isBlank(tableName= request.getParameter("new_table_name"))) {
            throw new Exception("新的英文名称不允许为空");
        }
        tableName= tableName.trim();

        // The comparison ignores case, so copying "ABC" to "abc" is rejected as well.
        if (strTableId.equalsIgnoreCase(tableName)) {
            throw new Exception("复制的表不允许同被复制的表重名");
        }

        String displayName= null;

        // Unlike the English name, the display name is stored without trimming.
        if (WebUtil.isBlank(displayName= request.getParameter("new_display_name"))) {
            throw new Exception("新的中文名称不允许为空");
        }

        // 生成脚本
        TableDefinition atd= acdTable.copy();
        atd.tableName= tableName;
        atd.displayName= displayName;

        String generatedScript= "";

        // 检查是否有业务表项目
        String strSelectadvancesearch[]= null;

        // The selected values are defineIds, the option values written by renderOptions.
        if ((strSelectadvancesearch= request.getParameterValues("selectadvancesearch")) == null || strSelectadvancesearch.length < 1) {
            throw new Exception("业务表项目不允许为空");
        }

        // The list is used only for contains(), which compares by equals, so a defineId must match
        // exactly, including case.
        ArrayList ad= new ArrayList();

        for (int i= 0; i < strSelectadvancesearch.length; i++) {
            ad.add(strSelectadvancesearch[i]);
        }

        // 查询新表是否已存在
        String arrSQL[];

        // 表脚本
        arrSQL= SqlQuery.queryRows("select table_name from xt_tables where table_name = '" + tableName.replace("'", "''") + "' ");

        // No row in xt_tables means the target is new, so the table-level insert is emitted;
        // otherwise only field rows are added to the existing table.
        if (arrSQL == null || arrSQL.length <= 0 || WebUtil.isBlank(arrSQL[0])) { // 生成表脚本
            generatedScript+= atd.buildInsertScript();
        } else {
            // 表已存在，字段序号接在现有最大序号之后
            arrSQL= SqlQuery.queryRows("select max(row_index) from xt_tables_define where table_name = '" + tableName.replace("'", "''") + "'");

            // Offsets every field's rowIndex by the target's current maximum, e.g. a max of 5
            // turns a field rowIndex "2" into "7", so appended fields sort after existing ones.
            int m= WebUtil.parseIntSafe(arrSQL[0]);

            // All fields are shifted here, including ones the loop below will not emit.
            for (int i= 0; i < atd.fields.size(); i++) {
                TableDefine tmp= (TableDefine) atd.fields.get(i);
                tmp.rowIndex= Integer.toString(m + WebUtil.parseIntSafe(tmp.rowIndex));
            }
        }

        // 只复制已选择的业务表项目
        for (int i= 0; i < atd.fields.size(); i++) {
            TableDefine tmp= (TableDefine) atd.fields.get(i);

            // Matches against the original defineId, which the next line overwrites, so the check
            // must come first.
            if (ad.contains(tmp.defineId)) {
                // New id is the new table name plus the column name, e.g. "T2" + "NAME" gives
                // "T2NAME".
                tmp.defineId= tableName + tmp.columnName;
                tmp.tableName= tableName;
                generatedScript+= tmp.toInsertSql();
            }
        }

        // 执行脚本，创建表
        SqlUpdater.executeScript(WebUtil.splitTrimmed(generatedScript, "\r\n"));

        // Reached only if executeScript returns without throwing.
        TableMetaUtil.clearCache();
    }

    /**
     * 批量导出SQL
     * 
     * @param scriptName
     *            查询待导出表名的sql
     */
    public static void exportBatch(final String scriptName) throws Exception {

        // Each returned row is treated as a table name; an unknown name makes exportTableSql
        // throw, which aborts the batch before anything is saved.
        String[] type= SqlQuery.queryRows(scriptName);

        String content= "";

        String enter= "\r\n";

        for (int i= 0; i < type.length; i++) {

            content+= exportTableSql(type[i]) + enter;

        }

        String title= "表批量导出依据批量sql";

        // 生成表导出sql，存入脚本中便于用户管理，如果存在，则刷新脚本内容
        SpecialDbScripts.deleteScriptByName(title);

        // Deleting by title first means each run replaces the previous batch script instead of
        // adding another with the same title.
        SpecialDbScripts.saveScript(title, title, "", content.toString());

    }

    /**
     * Reads the table from the "id" parameter, trims it, and delegates to the private overload.
     */
    public static String exportTableSql(final HttpServletRequest request) throws Exception {
        String strTableId= null;
        if (WebUtil.isBlank(strTableId= request.getParameter("id"))) {
            throw new Exception("被导出的表不存在");
        }

        strTableId= strTableId.trim();

        return exportTableSql(strTableId);
    }

    /**
     * Output is a "--" line holding the display name, then the table insert script, then one
     * insert per non-reserved field.
     */
    private static String exportTableSql(final String tableName) throws Exception {
        // 检查参数，判断被导出的表是否存在
        TableDefinition acdTable= TableMetaUtil.getTableInfo(tableName);
        if (acdTable == null) {
            throw new Exception("被导出的表不存在");
        }

        TableDefinition atd= acdTable.copy();

        String s= "";

        // 表的中文名称作为注释行
        s+= "--" + atd.displayName + "\r\n";

        // 生成表脚本
        s+= atd.buildInsertScript();

        // 生成业务表项目脚本
        for (int i= 0; i < atd.fields.size(); i++) {
            TableDefine tmp= (TableDefine) atd.fields.get(i);

            // 保留字段不必处理
            if (!tmp.isPrimary.equalsIgnoreCase("1") && !tmp.ruleFlag.equalsIgnoreCase("1")) {
                tmp.defineId= atd.tableName + tmp.columnName;
                s+= tmp.toInsertSql();
            }
        }
        return s;
    }

    // 取业务表项目的option
    private static String renderOptions(final TableDefinition ad) {
        String strLn= "\r\n";
        String result= "";

        // Emits one option per field that is neither primary nor rule-flagged; the option value is
        // the defineId that copyTable later matches.
        for (int i= 0; i < ad.fields.size(); i++) {
            TableDefine tmp= (TableDefine) ad.fields.get(i);

            // 保留字段不必处理
            if (!tmp.isPrimary.equalsIgnoreCase("1") && !tmp.ruleFlag.equalsIgnoreCase("1")) {
                result+= "\t<option value=\"" + tmp.defineId + "\" >" + tmp.displayName + "</option>";
                result+= strLn;
            }
        }

        return result;
    }

    // 取本身的表结构
    private static String renderCopyFields(final HttpServletRequest request) throws Exception {
        String strTableId= null;
        // 检查参数，判断被复制的表是否存在
        if (WebUtil.isBlank(strTableId= request.getParameter("id"))) {
            throw new Exception("被复制的表不存在");
        }

        TableDefinition acdTable= TableMetaUtil.getTableInfo(strTableId);
        if (acdTable == null) {
            throw new Exception("被复制的表不存在");
        }

        String s= "";

        final String strLn= "\r\n";
        final String strRed= "#FFCCCC";

        // 主菜单Table===================================
        s+= "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";
        s+= "'';";
        s+= "\">" + strLn;

        // 创建表名＝标题
        s+= "              <tr>" + strLn;
        s+= "\t\t\t\t<td colspan=3    class='list_search_title_td'>" + strLn;
        s+= "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;特殊列表设置&lt;" + escapeHtml(acdTable.displayName) + "&gt;" + strLn;
        s+= "                  </div>" + strLn;
        s+= "\t\t\t\t</td>" + strLn;
        s+= "              </tr>" + strLn;

        // 主菜单栏===================================
        s+= "        <tr>" + strLn;
        // '' 基本信息
        s+= "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + strLn;
        s+= "        <tr bgcolor=\"" + strRed + "\">" + strLn;
        s += "          <td  class='list_search_title_td'  align=\"center\" >新的英文名称：" + strLn;
        s += "<input name=\"new_table_name\"  type=\"text\"   " + " value=\"\"  "
                + "regName =\"新的英文名称\"  reg = \"_r_\"  class=\"input_required\"> </td>"
                + strLn;
        s += "          <td  colspan=2 class='list_search_title_td'  align=\"center\" >新的中文名称： "
                + strLn;
        // The hidden table_name input carries the source table id back, where copyTable reads it
        // as the table to copy.
        s += "<input name=\"new_display_name\"  type=\"text\"  value=\"\"  "
                + "regName =\"新的中文名称\"  reg = \"_r_\"  class=\"input_required\"> <input name=\"table_name\"  type=\"hidden\"  value=\""
                + strTableId
                + "\" > "
                + "</td>" + strLn;
        s+= "        </tr>" + strLn;

        // '' 备选择与已选择的业务表项目
        s+= "<tr>" + strLn;
        s+= "    <td align=center  class='list_search_title_td'>备选择业务表项目</td>" + strLn;
        s+= "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + strLn;
        s+= "    <td align=center  class='list_search_title_td'>已选择业务表项目</td>" + strLn;
        s+= " </tr>" + strLn;
        // '' 左侧列表
        s+= "  <tr>" + strLn;
        s+= "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + strLn;
        // The left list starts empty, so every eligible field begins in the selected list on the
        // right, and the buttons move options between the two lists.
        s+= "<select name=\"nonselectadvancesearch\" size=\"6\"  multiple style=width:200px>" + strLn;
        s+= "</select>" + strLn;
        s+= "</td>" + strLn;
        // '' 中间转移按钮
        s+= "<td align=center  class='list_search_title_td'>" + strLn;
        s += "<input type=\"button\" value=\"  -->  \" name=\"add\" "
                + "onClick=\"copySelectedListItem(form1.nonselectadvancesearch,form1.selectadvancesearch)\">"
                + strLn;
        s+= "</td>" + strLn;
        // '' 右侧列表
        s+= "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + strLn;
        s+= "<select name=\"selectadvancesearch\" size=\"6\"  multiple style=width:200px  >" + strLn;
        // Fills the right-hand list, whose name selectadvancesearch is the parameter copyTable
        // requires.
        s+= renderOptions(acdTable);
        s+= "</select>" + strLn;
        s+= "</td>" + strLn;
        s+= "  </tr>" + strLn;
        // 中间转移按钮
        s+= "<tr>" + strLn;
        s+= "<td align=center  class='list_search_title_td'>" + strLn;
        s += "<input type=\"button\" value=\"  <--  \" name=\"del\" "
                + "onClick=\"copySelectedListItem(form1.selectadvancesearch,form1.nonselectadvancesearch)\">"
                + strLn;
        s+= "</td>" + strLn;
        s+= "</tr>" + strLn;
        s+= "" + strLn;
        s+= "" + strLn;
        s+= "          </table></td>" + strLn;
        s+= "        </tr>" + strLn;
        // 主菜单栏===================================
        s+= "      </table>" + strLn;

        return s;
    }

    /**
     * 复制表页面
     * 
     * @param aHttpServletRequest
     *            {@link HttpServletRequest}
     * @return {@link String}
     * @throws Exception
     *             被复制的表不存在
     */
    public static String renderCopyPage(final HttpServletRequest aHttpServletRequest)
            throws Exception {
        // renderCopyFields is called before any output is returned, so a missing table raises an
        // exception and no partial form is produced.
        String t= "";
        // 换行符
        final String strLn= "\r\n";

        // 主菜单Table开始
        t += "<form name=\"form1\" method=\"post\" action=\"create_table_define_copy.jsp\"  onSubmit=\"return doCheck(form1)\">"
                + strLn;

        t+= renderCopyFields(aHttpServletRequest) + strLn;

        t+= "<table width=\"100%\"  border=\"0\">" + strLn;

        t+= "  <tr>" + strLn;

        // '' 操作按钮行
        t += "    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\""
                + escapeHtml(aHttpServletRequest.getParameter("url")) + "\">"
                + "<input type=\"button\" name=\"B1\" value=\"保存\"  onClick=\"formCreatTableSubmit()\" ></td>"
                + strLn;
        t+= "  </tr>" + strLn;

        t+= "</table>" + strLn;

        // 传递模块id
        t += "<input name=\"_control_modul_id\" value=\""
                + escapeHtml(aHttpServletRequest.getParameter("modul_id")) + "\" type=hidden>\r\n";

        // 主菜单Table结束
        t+= "</form>" + strLn;

        return t;
    }

    // 转义html属性值中的特殊字符
    private static String escapeHtml(final String value) {
        // Returning null lets callers concatenate directly, which yields "null" in the output.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so that the entities produced by the later replacements
        // are not escaped again; "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;");
    }

}
