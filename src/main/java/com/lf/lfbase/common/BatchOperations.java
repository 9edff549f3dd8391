/*
 * Runs a configured batch update on the rows a user ticked in a list page, collects the ticked ids
 * as a comma-wrapped string, moves selected customers to another owner, and renders the batch
 * page. batchExecute and batchRender both turn the request's module name into a BatchBill through
 * BatchBillCache, then into a ListModel through ConfigCache by the bill's listId. The selection
 * always comes from parameter "lc" (the row count) and parameters "mid_0" to "mid_{lc-1}".
 * batchExecute fills placeholders in the bill's batchSql, appends a where clause, and runs one
 * update per id. It gathers every failure into a single exception that is thrown after all ids
 * have been tried.
 */
package com.lf.lfbase.common;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

public final class BatchOperations {

    /**
     * 对列表中选中的记录逐条执行批量更新语句。
     * 
     * @param pRequest
     *            请求
     * @throws Exception
     *             处理失败时抛出异常
     * @throws SQLException
     *             数据库失败时抛出异常
     */
    public static void batchExecute(HttpServletRequest pRequest)
            throws Exception, SQLException {

        // The module name is the key into the batch bill cache. The bill supplies listId,
        // batchSql, listFilter and title for the rest of the method.
        String lPageId = ModuleCache.getModuleName(pRequest);
        BatchBill lRet = BatchBillCache.getBatchBill(lPageId);

        ListModel lConfig = ConfigCache.getOrCreate(lRet.listId);
        String lIdFieldName = lConfig.idColumnName;

        // Without an id column no single row can be targeted in the where clause, so the method
        // returns without doing anything. A blank first table name or a missing "lc" below are
        // handled the same way.
        if (WebUtil.isBlank(lIdFieldName)) {
            return;
        }

        // Only the first table of the list replaces the "[table_name]" placeholder.
        String lTableName = lConfig.tableNames[0];
        if (WebUtil.isBlank(lTableName)) {
            return;
        }

        if (WebUtil.isBlank(pRequest.getParameter("lc"))) {
            return;
        }

        // The count bounds the loop over the mid_i parameters. For example, lc=3 reads mid_0,
        // mid_1 and mid_2.
        int lCount = WebUtil.parseIntSafe(pRequest.getParameter("lc"));

        String lID = "";
        ArrayList lStrID = new ArrayList();
        for (int i = 0; i < lCount; i++) {
            String lMid = pRequest.getParameter("mid_" + i);
            // 含逗号的值会被后面的拆分截断，故跳过；单引号转义后再拼入语句
            if (!WebUtil.isBlank(lMid) && lMid.indexOf(',') < 0) {
                lStrID.add(lMid.replace("'", "''"));
            }
        }

        // 第三个值中含有'1'时按升序执行，否则按降序执行
        Collections.sort(lStrID);
        // The sort uses natural String order, so "10" sorts before "9". The test uses indexOf > 0,
        // so a "'1'" at the very start of batchSql does not count. With ids B, A, C the ascending
        // branch builds ",'A','B','C'" and the other branch builds ",'C','B','A'".
        if (lRet.batchSql.indexOf("'1'") > 0) {
            for (int i = 0; i < lStrID.size(); i++) {
                lID = lID + ",'" + ((String) lStrID.get(i)) + "'";
            }
        } else {
            for (int i = lStrID.size() - 1; i >= 0; i--) {
                lID = lID + ",'" + ((String) lStrID.get(i)) + "'";
            }
        }

        // If no id passed the filter, lID is still empty and nothing is executed.
        if (WebUtil.isBlank(lID)) {
            return;
        }

        // Drops the leading comma, so ",'A','B'" becomes "'A','B'".
        lID = lID.substring(1);

        String lSql = lRet.batchSql;
        String lFindWhat = "[table_name]";
        int lStart = lSql.indexOf(lFindWhat);
        // The "[table_name]" placeholder must appear at index 3 or later, otherwise the method
        // returns without running anything. Only its first occurrence is replaced.
        if (lStart < 3) {
            return;
        }
        lSql =
                lSql.substring(0, lStart) + lTableName
                        + lSql.substring(lStart + lFindWhat.length());

        // 获取用户信息
        UserLogin lUser = new UserLogin();
        // The user comes from the session attribute "userInfo", which is read as a String array.
        lUser.fillFromRow((String[]) pRequest.getSession().getAttribute(
                "userInfo"));

        // 替换更新语句中的关键字
        lFindWhat = "[userid]";
        // Each remaining placeholder is replaced only at its first occurrence and only when it
        // appears after index 0.
        lStart = lSql.indexOf(lFindWhat);
        if (lStart > 0) {
            lSql =
                    lSql.substring(0, lStart) + lUser.userId
                            + lSql.substring(lStart + lFindWhat.length());
        }

        // The date text is inserted exactly as WebUtil.today returns it, so batchSql must supply
        // any quotes around "[getdate]".
        String lDate = WebUtil.today();

        lFindWhat = "[getdate]";
        lStart = lSql.indexOf(lFindWhat);

        if (lStart > 0) {
            lSql =
                    lSql.substring(0, lStart) + lDate
                            + lSql.substring(lStart + lFindWhat.length());
        }

        lFindWhat = "[bmid]";
        lStart = lSql.indexOf(lFindWhat);
        // "[bmid]" is replaced with the user's userName, not with an id.
        if (lStart > 0) {
            lSql =
                    lSql.substring(0, lStart) + lUser.userName
                            + lSql.substring(lStart + lFindWhat.length());
        }

        // With listFilter "status='0'" the statement ends in "where status='0' and ". Each id then
        // appends "idColumn='A'".
        if (!WebUtil.isBlank(lRet.listFilter)) {
            lSql = lSql + " where " + lRet.listFilter + " and ";
        } else {
            lSql = lSql + " where ";
        }

        // Splitting on commas gives back the already quoted ids. For example, "'A','B'" yields
        // "'A'" and "'B'", which are appended directly after the "=".
        String[] lValues = WebUtil.splitTrimmed(lID, ",");
        int lFailCount = 0;
        String lMessage = "";
        // Each id is run as its own executeUpdate call. A failure is recorded and the loop moves
        // on, so updates that already succeeded are not undone by this code.
        for (int i = 0; lValues != null && i < lValues.length; i++) {
            if (!WebUtil.isBlank(lValues[i])) {
                try {
                    String l2Sql = lSql + lIdFieldName + "=" + lValues[i];
                    SqlUpdater.executeUpdate(l2Sql);
                } catch (Exception exp2) {
                    lMessage = lMessage + exp2.getMessage() + ";<br> \r\n";
                    lFailCount++;
                    exp2.printStackTrace();
                }
            }
        }

        // Once every id has been tried, any failure produces one exception. Its text starts with
        // the failure count and is followed by each collected message, separated by "<br>" line
        // breaks.
        if (!WebUtil.isBlank(lMessage)) {
            throw new Exception(
                    "共有"
                            + Integer.toString(lFailCount)
                            + " 条未执行成功！<br>\r\n \u4ee5\u4e0b\u4e3a\u672a\u6267\u884c\u6210\u529f\u7684\u63d0\u793a\u4fe1\u606f\uff1a<br>\r\n"
                            + lMessage);
        }

    }

    /**
     * 根据列表的选择控件获取到选择列表。
     * 
     * @param pRequest
     *            请求
     * @return ID字串（“,ID1,ID2,...IDn,”）
     * @throws Exception
     *             处理失败时抛出异常
     * @throws SQLException
     *             数据库失败时抛出异常
     */
    public static String collectSelectedIds(HttpServletRequest pRequest) throws Exception, SQLException {
        // Returns the ticked ids wrapped in commas. For example, lc=3 with mid_0="5", mid_1="" and
        // mid_2="7" gives ",5,7,", and no ticked rows gives ",". The values are used as they are,
        // without the comma and quote handling done in batchExecute.
        int lCount = WebUtil.parseIntSafe(pRequest.getParameter("lc"));

        String lRet = ",";
        for (int i = 0; i < lCount; i++) {
            if (!WebUtil.isBlank(pRequest.getParameter("mid_" + i))) {
                lRet = lRet + pRequest.getParameter("mid_" + i) + ",";
            }
        }

        return lRet;
    }

    /**
     * 客户移交。
     * 
     * @param pRequest
     *            Servlet请求
     * @throws Exception
     *             处理失败时抛出异常
     * @throws SQLException
     *             数据库失败时抛出异常
     */
    public static void transferCustomers(HttpServletRequest pRequest)
            throws Exception, SQLException {
        String lIds = pRequest.getParameter("ids");
        String lYwyId = pRequest.getParameter("ywy_id");
        String lYwbmId = pRequest.getParameter("ywbm_id");

        // A one-character ids value is just "," from an empty selection, so it is treated as
        // nothing chosen.
        if (WebUtil.isBlank(lIds) || lIds.length() == 1) {
            throw new Exception("你没有选择需要移交的客户!");
        }
        if (WebUtil.isBlank(lYwyId)) {
            throw new Exception("你没有选择接收人!");
        }

        // 请求参数中的单引号转义后再拼入语句
        String lSql =
                "update kh_da set ywy_id='" + lYwyId.replace("'", "''") + "',ywbm_id="
                        + (lYwbmId == null ? "null" : "'" + lYwbmId.replace("'", "''") + "'")
                        + " where   '" + lIds.replace("'", "''") + "' like '%,'+ id +',%'";

        // The where clause matches each kh_da row whose id, wrapped in commas, appears inside ids.
        // For example, ",5,7," matches row 7 through '%,7,%'. A missing ywbm_id parameter sets
        // that column to null.
        SqlUpdater.executeUpdate(lSql);
    }

    /**
     * 生成批量页面。
     * 
     * @param pRequest
     *            用户请求
     * @return 批量页面，[0]为查询表单，[1]为列表内容
     * @throws Exception
     *             处理失败时抛出异常
     */
    public static String[] batchRender(HttpServletRequest pRequest)
            throws Exception {
        String[] lRet = new String[2];

        String lPageId = ModuleCache.getModuleName(pRequest);

        BatchBill lRet2 = BatchBillCache.getBatchBill(lPageId);

        ListModel lModel = ConfigCache.getOrCreate(lRet2.listId);
        // The list takes its title and default filter from the batch bill, and its filter bar is
        // turned off before init runs.
        lModel.listTitle = lRet2.title;
        lModel.defaultFilter = lRet2.listFilter;

        lModel.showFilterBar = false;

        String lModulID = pRequest.getParameter("modul_id");

        MenuItem lModule = ModuleCache.getModule(lModulID);

        String lListName = "";

        // If modul_id matches no module, init receives an empty list name.
        if (lModule != null) {
            lListName = lModule.hrefUrl;
        }

        lModel.init("batch", "", lListName, lModulID, pRequest);

        // The list body is rendered first and the search form second. They fill slots [1] and [0]
        // of the result.
        lRet[1] = lModel.render(pRequest);
        lRet[0] = lModel.buildSearchForm(pRequest);

        return lRet;
    }

}
