/*
 * Builds a keyword search across every business table the session user may list, and renders the
 * hits as HTML table rows. renderSearchResults calls querySearchPage, which takes the
 * derived-table SQL from buildSearchSubquery, wraps it in an outer select ordered by sj
 * descending, and fetches one page of five records through SqlRunner. buildSearchSubquery unions
 * one select per permitted table; each select yields ywb, id and sj and is filtered by the user's
 * data-permission condition and by every keyword. Each hit is then loaded as a detail bill to
 * produce a title link, a truncated field summary and a source line, and the pager's navigation
 * follows the records.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlRunner;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.Pager;
import com.lf.lfbase.util.WebUtil;

/**
 * 全部业务搜索。
 */
public final class AllBusinessSearch {

    /**
     * 取出当前用户有列表权限的业务表，构造业务单据搜索视图子查询。
     *
     * @param request 当前请求
     * @return 视图子查询SQL（含关键字搜索条件）；无权限返回空串
     */
    private static String buildSearchSubquery(HttpServletRequest request) throws Exception   {
        // 0 无关键字则无需搜索
        if (WebUtil.isBlank(request.getParameter("keyword"))) {
            return "";
        }
        UserLogin u = new UserLogin();
        // The session must hold userInfo and userQxz as String[]; the casts throw
        // ClassCastException for any other type.
        u.fillFromRow( (String[]) request.getSession().getAttribute("userInfo"));
        String[] userQx = (String[]) request.getSession().getAttribute(
                "userQxz");
        // 1 先删掉旧视图
       // 是按照用户ID号 保存的搜索视图名
       String tabName = "view_tmp_allBusiness_" + u.userId;
       // The view name is keyed by user id, so a leftover view_tmp_allBusiness_ view for this user
       // is dropped when view_table_type reports exactly one match.
       String sql = "select name from view_table_type where name = '" +  tabName + "'";
       String[] rets = SqlQuery.queryRows(sql);
       if (rets!= null && rets.length==1) {
             sql = " drop view  "+ tabName;
             SqlUpdater.executeUpdate(sql);
        }

       // 2 取当前用户有列表权限的业务表
       sql = "select table_name from view_all_business_search_table ";
       // Each returned row is one table name; only tables whose <table>_listModul permission
       // passes are collected into a comma list.
       rets = SqlQuery.queryRows(sql);
       String  tabCode = "";
       for(int i=0;i<rets.length;i++)
       {
            if (PermissionCheck.checkPermission(userQx, rets[i] + "_listModul" )
                )
             {
                 tabCode +=  rets[i] + ",";

            }
       }

        // 2.1 如果一个业务表都没有，就不生成相关视图语句
        if (WebUtil.isBlank(tabCode)) {
            return "";
        }
        // Strips the trailing comma before splitting back into names, e.g. "a,b," becomes "a,b".
        tabCode = tabCode.substring(0, tabCode.length() - 1);
        String[] tabCodeArray = WebUtil.splitTrimmed(tabCode, ",");
        // 3 为每个业务表创建union的选择视图
        String sql_tab = "";
        String sfh = "\r\n";
        // Keywords are split on whitespace and upper-cased in place; each one later becomes its
        // own ANDed LIKE group.
        String[] searchKeyWord = WebUtil.splitWhitespace(request.getParameter("keyword"));

        for (int i = 0; i < searchKeyWord.length; i++) {
            searchKeyWord[i] =    searchKeyWord[i].toUpperCase();
        }

        // 4 取所有业务表的单据ID
        String[] tableKeys = tabCodeArray;
        ListModel listModel;
        TableDefinition tabInfo;
        int keywordCount = 0;
        String sfh_tab = "";
        String firstTable = "";
        String condition = "";
        // Only the first maxSearchKeywords words are used; with a limit of 3, a five-word query
        // searches just the first three.
        if (searchKeyWord.length > BillSettings.maxSearchKeywords) {
            keywordCount = BillSettings.maxSearchKeywords; } else {
            keywordCount = searchKeyWord.length;
        }

        for (int i = 0; i < tableKeys.length; i++) {
            String tabKey = tableKeys[i].trim();

            tabInfo = TableMetaUtil.getTableInfo(tabKey);
            listModel = ConfigCache.getCached(tabKey +
                    "_list");
            // Tables whose list model defines no keyword items are skipped and add no union
            // branch.
            if (listModel.keywordItems == null || listModel.keywordItems.length < 1) {
                continue;
            }

            // Every branch yields the same three columns ywb, id and sj so the union lines up;
            // without a date column, sj is the empty string.
            if (!WebUtil.isBlank(tabInfo.dateColumn)) {
                sql_tab += " select '" + tableKeys[i] + "' ywb, " +
                        listModel.idColumnName + " id," + tabInfo.dateColumn + " sj from " + tabKey;
            } else {
                sql_tab += " select '" + tableKeys[i] + "' ywb, " +
                        listModel.idColumnName + " id,'' sj from " + tableKeys[i];
            }
            // 单据的数据权限过滤
            String[] qxStr2 = listModel.qxBmCols;
            String[] qxStr3 = listModel.qxRyCols;
            String[] qxStr4 = listModel.qxBmCodeFlags;
            String[] qxStr5 = listModel.qxRyCodeFlags;
            condition = " 1=1 ";
            // The data-permission filter is built against the list model's first table; when it is
            // blank, only 1=1 remains.
            String userQXDZ = PermissionCheck.buildDataFilterForRequest(qxStr2,
                    qxStr3, qxStr4, qxStr5, request, listModel.tableNames[0]);

            if (!WebUtil.isBlank(userQXDZ)) {
                condition += "  and  " + userQXDZ;
            }
            firstTable = listModel.tableNames[0];
            // Each keyword adds a group such as ( t.a like '%KW%' or t.b like '%KW%' or 1<>1 ),
            // where the trailing 1<>1 absorbs the final or. Only keyword items whose expression
            // contains the first table's name are included, so a group with none reduces to ( 1<>1
            // ) and the branch returns no rows.
            for (int j = 0; j < keywordCount; j++) {
                condition += " and  ( ";
                for (int m = 0; m < listModel.keywordItems.length; m++) {
                    if (listModel.keywordItems[m].keyword.indexOf(firstTable) >= 0) {
                        // Single quotes in the keyword are doubled so they stay inside the LIKE
                        // literal.
                        condition += listModel.keywordItems[m].keyword + " like '%" + searchKeyWord[j].trim().replace("'", "''") + "%' or  ";
                    }
                }
                condition += " 1<>1 ";
                condition += " ) ";
            }
            sql_tab += " where " + condition + sfh;

            // Each fragment starts with " select", so indexOf returns 1 once one fragment has been
            // appended; union is therefore placed between branches and never before the first.
            if (sfh_tab.indexOf("select") > 0) {
                sfh_tab += " union " + sfh;
            }
            sfh_tab += sql_tab;
            sql_tab = "";
        }
        // 5 没有可搜索的业务表，不生成相关视图语句
        if (WebUtil.isBlank(sfh_tab)) {
            return "";
        }
        // Returned as a parenthesised derived table aliased with the per-user name, ready to
        // follow a from.
        String retSfh = "(" + sfh_tab + ") as " + tabName;
        return retSfh;
     }

    /**
     * 执行全部业务搜索子查询（分页返回）。
     *
     * @param request 当前请求
     * @return 分页对象；无关键字或无权限时返回 null
     */
    private static Pager querySearchPage(HttpServletRequest request) throws Exception {
        String sql = buildSearchSubquery(request);
        if (WebUtil.isBlank(sql)) { return null; }
        // The outer select orders the union's rows by sj, newest first, before the page is cut.
        sql = " select  top 100 percent ywb,id,sj from  " +sql + " order by sj desc ";
        Pager pager = new Pager();
        pager.pageSize = 5;
        pager.pageMultiplier = 1;
        // start_page defaults to 1 and sum_count to -1; a non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        pager.currentPage = (request.getParameter("start_page") == null) ?
                1 : Integer.valueOf(request.getParameter("start_page")).intValue();
        pager.totalCount = (request.getParameter("sum_count") == null) ?  -1 : Integer.valueOf(request.getParameter(
                        "sum_count")).intValue();
        String[][] rets = SqlRunner.queryPage(sql, pager.currentPage, pager.pageSize);
        // The first cell of the first result row becomes the total, replacing the sum_count value;
        // the second row holds the page's records as one flat array.
        pager.totalCount = WebUtil.parseIntSafe(rets[0][0]);
        pager.extraArgs = rets[1];
        return pager;

    }


    /**
     * 渲染搜索结果HTML（含分页导航）。
     *
     * @param request 当前请求
     * @return 搜索结果HTML；无结果返回提示文字
     */
    public static String renderSearchResults(HttpServletRequest request) throws Exception  {
        // 0 无关键字则不查询
        if ( WebUtil.isBlank(request.getParameter("keyword"))  ) {
            return "";
        }
        Pager pager = querySearchPage(  request );
        // 0 无结果时返回提示
        if (pager == null ||  pager.extraArgs == null || pager.extraArgs.length==0) {
             return  "<br/><br/><div class=\"notfound\">&nbsp;&nbsp;&nbsp;&nbsp;抱歉，没有查询到相关信息!</div>";
        }
        // 1 组织结果页面
        String sfh = "\r\n";
        BillTemplate billAble;
        // 2 创建主表的部分内容
        String retTabHtml = "";
        int columnCount = 4;
        String[] retRecord = (String[])pager.extraArgs;
        // Records are flat, four slots each; slot 0 is skipped and slots 1 to 3 are read as table
        // key, id and label, matching the query's ywb, id, sj order.
        for (int i = 0; i < retRecord.length / columnCount; i++) {
            // 2.1 取基本信息
            String tabKey = retRecord[ (i * columnCount)+1].trim();
             String id = retRecord[ (i * columnCount)+2].trim();
             String tabLabel = retRecord[ (i * columnCount)+3].trim();
            if (WebUtil.isBlank(tabKey) || WebUtil.isBlank(id)) {
                 continue;
            }

            String cacheKey = tabKey + "_detailBill";
            // The cached detail template for the table is filled with this bill's data only when
            // the query returned at least one cell.
            billAble = ObjectCache.get(cacheKey, request);
            String[][] fieldsData = BillService.queryBillData(billAble, id);
            if (fieldsData.length > 0 && fieldsData[0].length > 0) {
                billAble.fillFromRows(fieldsData);
            }
            TableDefinition tabinfo = TableMetaUtil.getTableInfo(tabKey);
           // 取详细单据中真正的标题名
            String urlTitle = "&nbsp;&nbsp;无标题&nbsp;";
            // The title uses the column whose tableColName matches the table's nameColumn
            // case-insensitively; otherwise it uses the first column with a non-zero rowIndex;
            // with neither, the 无标题 placeholder stays.
            if ( !  WebUtil.isBlank(tabinfo.nameColumn))
            {
                 for (int j = 0; j < billAble.mainArea.columns.length; j++) {
                String colEn = billAble.mainArea.columns[j].tableColName;
                if (colEn.equalsIgnoreCase(tabinfo.nameColumn)) {
                    urlTitle = billAble.mainArea.columns[j].itemTitle + "：" +
                            escapeHtml(billAble.mainArea.columns[j].value); break;
                }
                 }
            }
            else{
                       for (int j = 0; j < billAble.mainArea.columns.length; j++) {
                      if (billAble.mainArea.columns[j].rowIndex != 0) {
                          urlTitle = billAble.mainArea.columns[j].itemTitle + "——" +
                                  escapeHtml(billAble.mainArea.columns[j].value);
                          break;
                       }
                    }
          }


            // Links to the detail page with modul_id set to <table>_detailModul and the bill id.
            String url = "<a href='/emadmin/jsp/common/detail.jsp?modul_id=" + tabKey + "_detailModul&id=" + id +
                         "' class=\"all_search_title_link\">" + urlTitle +
                         "</a>&nbsp;&nbsp;";
           retTabHtml += "<tr>" + sfh;
            retTabHtml += "<td  class=\"all_search_title_td\">" + sfh;
           retTabHtml += url;
            retTabHtml += "</td>" + sfh;
            retTabHtml += "</tr>" + sfh;

           String content = "";
            // The summary lists every column whose isHidden is not "1" as title：value, separated
            // by semicolons.
            for (int j = 0; j < billAble.mainArea.columns.length; j ++) {
                if (! billAble.mainArea.columns[j].isHidden.equalsIgnoreCase("1")) {
                    content += "" +    billAble.mainArea.columns[j].itemTitle + "：" +
                            billAble.mainArea.columns[j].displayValue() +
                            ";   ";
                }
            }
            // Longer summaries keep their first 150 characters plus an ellipsis; a 200-character
            // summary loses its last 50.
            if (content.length() > 150) {
               content = content.substring(0, 150) + "......";
            }
            retTabHtml += "<tr>" + sfh;
            retTabHtml += "<td  class=\"all_search_content_td\">" + sfh;
            retTabHtml += content;
            retTabHtml += "</td>" + sfh;
            retTabHtml += "</tr>" + sfh;
            String end = "";
            end = "来源： " + tabinfo.displayName + "   " + escapeHtml(tabLabel);
            retTabHtml += "<tr>" + sfh;
            retTabHtml += "<td  class=\"all_search_end_td\">" + sfh;
            retTabHtml += end;
            retTabHtml += "</td>" + sfh;
            retTabHtml += "</tr>" + sfh;
        }

           // 3 创建分页部分
        retTabHtml += sfh;
        // Pager navigation is appended as one final row after all records.
        retTabHtml += "<tr> <td>" +
                pager.renderPager(request) + "</td> </tr> ";


        // 9 返回最终结果
        return retTabHtml;

    }

    /**
     * HTML 转义。
     */
    private static String escapeHtml(Object o) {
        // Null becomes an empty string; any other object is escaped through its String.valueOf
        // text.
        if (o == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String s = String.valueOf(o);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only the five characters < > & " ' are replaced; every other character passes
            // through unchanged.
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


}
