/*
 * Edits a department record together with its links to permission groups in xt_bm_qx, and renders
 * the matching HTML form. Department ids are hierarchical: each three characters add a level, so
 * ancestors are found by trimming the id and descendants by a LIKE prefix. saveDeptAuth and
 * saveDeptPermissions read the posted "selectitem" list that buildAuthSelectHtml renders, queue
 * SQL in a list and run it through SqlUpdater.executeScript. Whenever the record key equals the
 * session user's userName, saveDeptAuth and both form builders skip all permission handling. The
 * two row methods render read-only two-per-row tables of permission group names.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

public final class DeptAuthManager {

    /**
     * 将部门主键中所有的父部门主键放到数组中
     */
    private static String[] splitParentIds(String id) {
        // Builds ancestor ids nearest first by dropping three characters per step. Example:
        // "001002003004" (length 12) runs 12/3-2 = 2 times, giving "001002003" then "001002", so
        // the three-character top segment is never included. The id must be non-null.
        String temp = id;
        // Math.max keeps the size non-negative for ids shorter than nine characters, where the
        // loop runs zero times and an empty array is returned.
        String[] ids = new String[Math.max(0, id.length() / 3 - 2)];
        for (int i = 0; i < id.length() / 3 - 2; i++) {
            String newid = temp.substring(0, temp.length() - 3);
            ids[i] = newid;
            temp = newid;
        }
        return ids;
    }

    /**
     * Written by buildDeptAuthUpdateSql with the raw posted enabled value; saveDeptAuth reads its
     * own local variable of the same name instead of this static one.
     */
    private static String enabledFlag = "";

    //转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Doubles single quotes so the value can sit inside a '...' SQL literal, e.g. O'Neil
        // becomes O''Neil; null passes through unchanged.
        return value.replace("'", "''");
    }

    //转义HTML属性值中的特殊字符
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities produced by the later replacements are
        // not escaped a second time.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                    .replace("<", "&lt;").replace(">", "&gt;");
    }

    //处理请求中参数
    public static String saveDeptAuth(HttpServletRequest request) throws Exception {

        //获取BillTemplate
        String moduleId = request.getParameter("_control_bill_id_");
        // The template is looked up by the posted bill id and supplies the main area's table,
        // columns and key column.
        BillTemplate billtmp = ObjectCache.get(moduleId,request);

        //设置主区的值
        ArrayList sqlBuf = new ArrayList(); //SQL缓冲区
        // Must run before the user check below: it throws when lfbaseprimarykey is blank, which
        // guarantees that mainValue is non-null at the equalsIgnoreCase call.
        String sd = buildDeptAuthUpdateSql(request,billtmp);//取表单中的数据

        String mainValue = request.getParameter("lfbaseprimarykey");  //主区主键的值

        sqlBuf.add(sd);

        //获取当前用户信息
        UserLogin user = new UserLogin();
        String[] userLogin = (String[])request.getSession().getAttribute("userInfo");
        // The session attribute "userInfo" is a String[] row that fills the UserLogin; its
        // userName is compared with the department key.
        user.fillFromRow(userLogin);
        //判断要修改的部门是否为当前用户
        boolean judgeFlag = false;
        if (mainValue.equalsIgnoreCase(user.userName)){
            judgeFlag = true;
        }

        // Self-edit path: only the main update runs, and the cache for the template's own table is
        // refreshed; enabled cascading and permission links are left untouched.
        if (judgeFlag) {
            String[] sqls = new String[sqlBuf.size()];
            sqlBuf.toArray(sqls);
            SqlUpdater.executeScript(sqls);
            CacheRefresher.refreshForTable(billtmp.mainArea.tableName);
            return mainValue;  //返回修改后的id值
        }

        String enabledFlag = null;
        // The last column mapped to the "enabled" database column wins; the value stays null when
        // no such column exists.
        for (int i = 0; i < billtmp.mainArea.columns.length; i++) {
            if ("enabled".equalsIgnoreCase(billtmp.mainArea.columns[i].tableColName))
                enabledFlag = request.getParameter(billtmp.mainArea.columns[i].itemName);
        }

        //将部门是否启用的enabledFlag值，应用到其子部门
        String sql = "update xt_bm set enabled='"+escapeSql(enabledFlag)+"' where id like '"+escapeSql(mainValue)+"%'";
        // The prefix LIKE covers the department itself and all descendants, e.g. "001002" matches
        // "001002005". The statement is built even for a null flag but is queued only when the
        // flag is non-null.
        if (enabledFlag != null) sqlBuf.add(sql);

        //选择"1"启用时，也要同时将其父部门都启用
        if ("1".equalsIgnoreCase(enabledFlag)){
            // Matches rows whose id is a prefix of mainValue, i.e. the department and its
            // ancestors. For mainValue "001002003", row "001" compares against substring(...,1,3)
            // = "001" and matches.
            sql = "update xt_bm set enabled='1' where id = substring('"+escapeSql(mainValue)+"',1,len(id))";
            sqlBuf.add(sql);
        }

        //先删除该部门的所有关联信息，然后插入到xt_bm_qx
        sql = "delete xt_bm_qx where bm_id = '" + escapeSql(mainValue)+"'";
        // Existing links are cleared first so that the posted list fully replaces them.
        sqlBuf.add(sql);

        //获取选中的关联权限列表
        String[] selected = request.getParameterValues("selectitem");

        // With preference "0", every xt_qxz id is granted and the posted selection is ignored.
        if (SystemPreference.getPreference("sf_cydjqxms").equalsIgnoreCase("0")) {
            sql = "select id from xt_qxz";
            selected = SqlQuery.queryRows(sql);
        }
        //获取该部门所有的上级部门主键
        String[] parentBms = splitParentIds(mainValue);

        // A null selection inserts nothing, so the department ends up with no links, and the
        // pruning below then strips its descendants and users as well.
        for (int i = 0; selected != null && i < selected.length; i++) {
            String qxzId = selected[i];
            String id = WebUtil.generateSerialId();
            sql = "insert xt_bm_qx (id,bm_id,qxz_id) values ('" + id
                  + "','" + escapeSql(mainValue) +"','"+ escapeSql(qxzId) + "')";
            sqlBuf.add(sql);

            //插入其处于(分组查询)末级节点时，同时将父亲节点也置为处于被选状态。
            if (parentBms != null && parentBms.length > 0) {
                // Only the direct parent is checked. The query runs immediately against the
                // database, before the queued script executes, so it sees the state from before
                // this save.
                java.lang.String QuerySql = " select qxz_id from xt_bm_qx where qxz_id = '"+ escapeSql(qxzId) +"' and bm_id = '" + escapeSql(parentBms[0]) + "'";
                String[] rs = SqlQuery.queryRows(QuerySql);
                if (rs == null || rs.length < 1) {
                    // Each ancestor gets a delete followed by an insert, so an ancestor that
                    // already held the group still ends with a single row for the pair.
                    for (int j = 0; j < parentBms.length; j++) {
                        sql = " delete xt_bm_qx  where bm_id = '" + escapeSql(parentBms[j]) + "' and  qxz_id = '" + escapeSql(qxzId) +"' ";
                        sqlBuf.add(sql);

                        id = WebUtil.generateSerialId();
                        sql = "insert xt_bm_qx (id,bm_id,qxz_id) values ('" + id
                              + "','" + escapeSql(parentBms[j]) +"','"+ escapeSql(qxzId) + "')";
                        sqlBuf.add(sql);
                    }
                }
            }
        }
        String[] sqls = new String[sqlBuf.size()];
        sqlBuf.toArray(sqls);
        // The queued statements execute here. The two prune statements below run afterwards so
        // they see the links just written.
        SqlUpdater.executeScript(sqls);

        //删除该部门子部门与其没有的关联权限
        sql = "delete from xt_bm_qx where bm_id like '" + escapeSql(mainValue) +"%'"+
              " and qxz_id not in (select qxz_id from xt_bm_qx where bm_id =  '" + escapeSql(mainValue) + "')";
        // Descendant departments lose any group that this department no longer holds. The
        // department's own rows are kept because they all satisfy the subquery.
        SqlUpdater.executeUpdate(sql);
        //删除该部门子用户与其没有的关联权限
        String sql2 = "delete xt_yh_qxz where yh_id in (select id from xt_yh where bm_id like '" + escapeSql(mainValue) +"%')"+
                   " and qxz_id not in (select qxz_id from xt_bm_qx where bm_id =  '" + escapeSql(mainValue) +"')";
        // Users whose bm_id is this department or a descendant lose user-level groups that this
        // department does not hold.
        SqlUpdater.executeUpdate(sql2);
        CacheRefresher.refreshForTable("xt_bm");
        return mainValue;
    }

    /**
     * Returns "update <table> set ... where <pk>='<key>'" built from every posted main-area
     * column, or an empty string when no column qualifies.
     */
    private static String buildDeptAuthUpdateSql(HttpServletRequest request, BillTemplate billtmp) throws Exception {
        String pkValue = null;
        String sql = "";
        BillArea mainArea = billtmp.mainArea;
        pkValue = request.getParameter("lfbaseprimarykey");

        if (WebUtil.isBlank(pkValue)){
            throw new Exception("\u4e3b\u952e\u4e3a\u7a7a,BillArea:" + mainArea.billId
                                + ",mainBillArea:" + mainArea.areaId);
        }
        //获取当前用户信息
        UserLogin user = new UserLogin();
        String[] userLogin = (String[])request.getSession().getAttribute("userInfo");
        user.fillFromRow(userLogin);
        //判断要修改的部门是否为当前用户
        boolean judgeFlag = false;
        if (pkValue.equalsIgnoreCase(user.userName)){
            judgeFlag = true;
        }
        for (int i = 0; i < mainArea.columns.length; i++) {
            // Skips columns with no database column, the key column itself, and the enabled column
            // when the user edits their own xt_bm record, so that record's enabled flag cannot
            // change through this form.
            if (WebUtil.isBlank(mainArea.columns[i].tableColName)
                || mainArea.columns[i].tableColName.trim().equalsIgnoreCase(mainArea.pkColName)
                || judgeFlag==true && mainArea.tableName.equalsIgnoreCase("xt_bm") && mainArea.columns[i].tableColName.equalsIgnoreCase("enabled")){
                continue;
            }
            String val = request.getParameter(mainArea.columns[i].itemName);

            // Captures the raw posted value before toSqlValue converts it.
            if(mainArea.columns[i].tableColName.equalsIgnoreCase("enabled"))
                enabledFlag =val;

            val = mainArea.columns[i].toSqlValue(val);
            sql += mainArea.columns[i].tableColName + "=" + val;
        }
        if (sql.length() > 0) {
            // Strips the final character of the joined assignments before wrapping them in the
            // UPDATE.
            sql = sql.substring(0, sql.length() - 1);
            sql = "update " + mainArea.tableName + " set " + sql
                  + "   where " + mainArea.pkColName + "='" + escapeSql(pkValue)  + "'";
        }
        return sql;
    }

    /**
     * Renders the edit form for the posted id. When the id is not the current user's name, it
     * appends the preference flag and, in mode "1", the permission selector.
     */
    public static String getDeptAuthForm(HttpServletRequest request) throws Exception {
        String result = null;
        String moduleName = null;

        moduleName = ModuleCache.getModuleName(request);
        BillTemplate billtmp = ObjectCache.get(moduleName,request);
        String id = request.getParameter("id");
        // The posted id is placed into the first column before rendering, so the form and the id
        // lookup below both see it.
        billtmp.mainArea.columns[0].value = WebUtil.trimOrEmpty(id);
        result = billtmp.buildFormHtml(request);

        //获取当前用户信息
        UserLogin user = new UserLogin();
        String[] userLogin = (String[]) request.getSession().getAttribute("userInfo");
        user.fillFromRow(userLogin);
        //判断要修改的部门是否为当前用户
        boolean judgeFlag = false;
        String enabled = "";
        // Despite its name, enabled holds the trimmed value of the column mapped to "id", i.e. the
        // department key.
        for (int i = 0; i < billtmp.mainArea.columns.length; i++) {
            if (billtmp.mainArea.columns[i].tableColName.equalsIgnoreCase("id")){
                enabled = billtmp.mainArea.columns[i].value.trim();
            }
        }
        if (enabled.equalsIgnoreCase(user.userName)){
            judgeFlag = true;
        }
        if (judgeFlag) {
            return result;
        }

        //是否采用单击权限模式
        String sf_cydjqxms = SystemPreference.getPreference("sf_cydjqxms");
        //添加采用单击权限模式标识
        result = result + " <input name=\"sf_cydjqxms\" value=\"" + sf_cydjqxms
                 + " \" type=hidden> " + "\r\n";

        // The selector is shown only in mode "1". In mode "0" the save methods grant every group
        // anyway.
        if(sf_cydjqxms.equalsIgnoreCase("1")){
            result = result + buildAuthSelectHtml(enabled,user.userName);
        }
        return result;
    }

    /**
     * Same logic as getDeptAuthForm, but it works on an already filled template and does not
     * overwrite the first column, so the caller must fill it first.
     */
    private static String buildDeptAuthForm(BillTemplate billtmp,HttpServletRequest request) throws Exception {
        String result = null;
        result = billtmp.buildFormHtml(request);

        //获取当前用户信息
        UserLogin user = new UserLogin();
        String[] userLogin = (String[]) request.getSession().getAttribute("userInfo");
        user.fillFromRow(userLogin);
        //判断要修改的部门是否为当前用户
        boolean judgeFlag = false;
        String enabled = "";
        for (int i = 0; i < billtmp.mainArea.columns.length; i++) {
            if (billtmp.mainArea.columns[i].tableColName.equalsIgnoreCase("id")){
                enabled = billtmp.mainArea.columns[i].value.trim();
            }
        }
        if (enabled.equalsIgnoreCase(user.userName)){
            judgeFlag = true;
        }
        if (judgeFlag){
            return result;
        }
        //是否采用单击权限模式
        String sf_cydjqxms = SystemPreference.getPreference("sf_cydjqxms");
        //添加采用单击权限模式标识
        result = result + " <input name=\"sf_cydjqxms\" value=\"" + sf_cydjqxms
                 + " \" type=hidden> " + "\r\n";

        if(sf_cydjqxms.equalsIgnoreCase("1")){
            result = result + buildAuthSelectHtml(enabled,user.userName);
        }
        return result;
    }


    /**
     * Builds a dual-list picker. The available list holds enabled groups linked to bm_id = yhId
     * that bmId lacks; the chosen list holds enabled groups linked to bmId that yhId also has.
     */
    private static String buildAuthSelectHtml(String bmId,String yhId)throws Exception{
        String result = "";
        String nLine = "\r\n";
        java.lang.String QuerySql = null;
        String[]  rsNone = null;
        String[]  rsSelected = null;

        QuerySql = " select xt_qxz.id,xt_qxz.name from xt_bm_qx,xt_qxz where xt_bm_qx.qxz_id = xt_qxz.id and xt_qxz.enabled = '1' and bm_id = '"+escapeSql(yhId)+"' and xt_bm_qx.qxz_id not in (select qxz_id from xt_bm_qx where bm_id = '"+escapeSql(bmId)+"')";
        // queryRows returns the two selected columns flattened row by row: id, name, id, name, and
        // so on.
        rsNone = SqlQuery.queryRows(QuerySql);

        QuerySql = " select xt_qxz.id,xt_qxz.name from xt_bm_qx,xt_qxz where xt_bm_qx.qxz_id = xt_qxz.id and xt_qxz.enabled = '1' and bm_id = '"+escapeSql(bmId)+"' and xt_bm_qx.qxz_id  in (select qxz_id from xt_bm_qx where bm_id = '"+escapeSql(yhId)+"')" ;
        rsSelected = SqlQuery.queryRows(QuerySql);

        String nonselectTd = nLine + "<td rowspan=\"2\" align=right  class='list_search_title_td'>";
        nonselectTd = nonselectTd + nLine + "<select name=\"nonselectitem\" size=\"6\"  multiple style=width:200px>";
        String selectTd = nLine + "<td rowspan=\"2\" align=left  class='list_search_title_td'>";
        selectTd = selectTd + nLine + "<select name=\"selectitem\" size=\"6\"  multiple style=width:200px>";

        if (rsSelected != null) {
            // Steps by two to read each id/name pair; the id becomes the option value that is
            // posted as "selectitem".
            for (int i = 0; i < rsSelected.length; i += 2) {
                selectTd =
                        selectTd +
                        nLine + "\t<option value=\"" +
                        rsSelected[i] +
                        "\" >" +
                        rsSelected[i + 1] +
                        "</option>";
            }
        }

        if (rsNone != null) {
            for (int i = 0; i < rsNone.length; i += 2) {
                nonselectTd =
                        nonselectTd +
                        nLine + "\t<option value=\"" +
                        rsNone[i] +
                        "\" >" +
                        rsNone[i + 1] +
                        "</option>";
            }
        }

        nonselectTd = nonselectTd + nLine + "</select>";
        nonselectTd = nonselectTd + nLine + "</td>";
        selectTd = selectTd + nLine + "</select>";
        selectTd = selectTd + nLine + "</td>";

        String addTd = "" + nLine + "<td align=center  class='list_search_title_td'>";

        // The buttons call client-side copySelectedListItem on form1, so the page must wrap this
        // markup in a form named form1.
        addTd = addTd +
                  nLine +
                  "<input type=\"button\" value=\"  -->  \" name=\"add\" " +
                  "onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\">";
        addTd = addTd + nLine + "</td>";
        String rowDel = "" + nLine + "<tr>";
        rowDel = rowDel + nLine + "<td align=center  class='list_search_title_td'>";

        rowDel =
                rowDel +
                nLine +
                "<input type=\"button\" value=\"  <--  \" name=\"del\" " +
                "onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\">";
        rowDel = rowDel + nLine + "</td>";
        rowDel = rowDel + nLine + "</tr>";

        // Layout: a title row, a header row, then a row with both select cells spanning two rows
        // around the add button, with the remove button in the following row.
        result = result + nLine + "<table  width=\"80%\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>";
        result = result + nLine + "  <tr>";
        result = result + nLine + "    <td align=\"center\" class=\"tabletitle\" colspan = 3>部门授权</td>";
        result = result + nLine + "  </tr>";

        result = result + nLine + " <tr>";
        result = result + nLine + "    <td align=center  class='list_search_title_td'>备选择岗位</td>";
        result = result + nLine + "    <td align=right  class='list_search_title_td'>&nbsp;</td>";
        result = result + nLine + "    <td align=center  class='list_search_title_td'>已选择岗位</td>";
        result = result + nLine + " </tr>";
        result = result + nLine + "  <tr>";
        result = result + nLine + nonselectTd;
        result = result + nLine + addTd;
        result = result + nLine + selectTd;
        result = result + nLine + "  </tr>";
        result = result + nLine + rowDel;
        result = result + nLine + "</table>";

        return result;
    }


    //保存部门数据及其关联的岗位权限
    public static String saveDeptPermissions(HttpServletRequest request) throws Exception {
        // Saves the bill through BillService, then rewrites the department's links and its
        // ancestors' links. Unlike saveDeptAuth, it has no self-edit check, no enabled cascade, no
        // pruning of descendants and no cache refresh.
        String mainValue = null;

        //保存主区数据,做修改及新增操作
        mainValue = BillService.saveBill(request);
        // The save result is either the key or a message containing "error", which is returned as
        // is without touching any links.
        if (mainValue.indexOf("error") >=0 ){
            return mainValue;
        }

        String[] selected = request.getParameterValues("selectitem");

        if (SystemPreference.getPreference("sf_cydjqxms").equalsIgnoreCase("0")) {
            String sql = "select id from xt_qxz";
            selected = SqlQuery.queryRows(sql);
        }
        // A null selection returns early and keeps the existing links, whereas saveDeptAuth
        // deletes them in that case.
        if (selected == null) return mainValue;

        String sql = null;
        ArrayList sqlBuf = new ArrayList(); //SQL缓冲区
        sqlBuf.add("delete xt_bm_qx where bm_id = '" + escapeSql(mainValue) + "'");
        //获取该部门所有的上级部门主键
        String[] parentBms = splitParentIds(mainValue);
        for (int i = 0; i < selected.length; i++) {
            String qxzId = selected[i];
            String id = WebUtil.generateSerialId();
            sql = "insert xt_bm_qx (id,bm_id,qxz_id) values ('" + id
                  + "','" + escapeSql(mainValue) +"','"+ escapeSql(qxzId) + "')";
            sqlBuf.add(sql);

            //插入其处于(分组查询)末级节点时，同时将父亲节点也置为处于被选状态。
            if (parentBms != null && parentBms.length > 0) {
                // Same parent check as in saveDeptAuth; it reads the database before the queued
                // script runs.
                java.lang.String QuerySql = " select qxz_id from xt_bm_qx where qxz_id = '"+ escapeSql(qxzId) +"' and bm_id = '" + escapeSql(parentBms[0]) + "'";
                String[] rs = SqlQuery.queryRows(QuerySql);
                if (rs == null || rs.length < 1) {
                    for (int j = 0; j < parentBms.length; j++) {
                        id = WebUtil.generateSerialId();
                        sql = " delete xt_bm_qx  where bm_id = '" + escapeSql(parentBms[j]) + "' and  qxz_id = '" + escapeSql(qxzId) +"' ";
                        sqlBuf.add(sql);
                        sql = "insert xt_bm_qx (id,bm_id,qxz_id) values ('" + id
                              + "','" + escapeSql(parentBms[j]) +"','"+ escapeSql(qxzId) + "')";
                        sqlBuf.add(sql);
                    }
                }
            }
        }
        String[] sqls = new String[sqlBuf.size()];
        sqlBuf.toArray(sqls);
        SqlUpdater.executeScript(sqls);
        return mainValue;
    }

     //查询现有用户权限
     public static String getUserRoleRows(HttpServletRequest request) throws Exception {
         // Lists the names of the groups directly assigned to the user with the posted id, two
         // entries per table row, each preceded by its sequence number. A blank id or no rows
         // yields "".
         java.lang.String sql = null;
         java.lang.String result = "";
         String nLine = "\r\n";
         String  rowStyle = "list_result_td10";

         String  userid = request.getParameter("id");//取出yh_id
         if(WebUtil.isBlank(userid))  return  result;

         String[]  rs = null;

         sql = "select b.name from xt_yh_qxz a, xt_qxz b  where a.qxz_id = b.id and a.yh_id = '"+ escapeSql(userid) +"' ";
         rs = SqlQuery.queryRows(sql);              //getyh_qxz

         if(rs == null  || (rs.length <1) )  {
             return  result;
         }

         int index = 0;
         for(int i = 0; i<rs.length; i++){
              // index always equals i, so index/2*2 == index tests for an even number. Even
              // entries open a row and odd entries close it.
              if(index/2*2 == index){   //有偶数行的时候要另起一行
                  result = result+ "  <tr>" + nLine;
              }

             result = result + "    <td  class=\"" +rowStyle +"\" width=\"20%\" align=\"center\">" +
                                Integer.toString(i+1) +
                                "</td>" + nLine;
             result = result + "    <td  class=\"" +rowStyle +"\" width=\"20%\" align=\"center\">" +
                                rs[i] +
                                "</td>" + nLine;
             if(index/2*2 != index){  //非偶数结束行
                 result = result+ "  </tr>" + nLine;
             }

             index += 1;
         }//end for

         // With an odd count, e.g. 3 names, the third entry opens a row that nothing closes, so
         // two empty cells pad it and close it.
         if(index/2*2 != index){   //最后补上没有结束的行
             result = result + "    <td  class=\"" +rowStyle +"\" width=\"20%\" align=\"center\">&nbsp;</td>" + nLine;
             result = result + "    <td  class=\"" +rowStyle +"\" width=\"20%\" align=\"center\">&nbsp;</td>" + nLine;
             result = result+ "  </tr>" + nLine;
         }

         return result;
     }


      //查询现有部门权限
      public static String getDeptRoleRows(HttpServletRequest request) throws Exception {
          // Same two-per-row rendering as getUserRoleRows, but for groups linked to the department
          // with the posted id through xt_bm_qx.
          java.lang.String sql = null;
          java.lang.String result = "";
          String nLine = "\r\n";
          String  rowStyle = "list_result_td10";

          String  bmid = request.getParameter("id");//取出bm_id
          if(WebUtil.isBlank(bmid))  return  result;

          String[]  rs = null;

          sql = "select b.name from xt_bm_qx a,xt_qxz b where a.qxz_id = b.id and a.bm_id = '"+ escapeSql(bmid) +"' ";
          rs = SqlQuery.queryRows(sql);

          if(rs == null  || (rs.length <1) )  {
              return  result;
          }

          int index = 0;
          for(int i = 0; i<rs.length; i++){
               if(index/2*2 == index){   //有偶数行的时候要另起一行
                   result = result+ "  <tr>" + nLine;
               }

              result = result + "    <td  class=\"" +rowStyle +"\" width=\"20%\" align=\"center\">" +
                                 Integer.toString(i+1) +
                                 "</td>" + nLine;
              result = result + "    <td  class=\"" +rowStyle +"\" width=\"20%\" align=\"center\">" +
                                 rs[i] +
                                 "</td>" + nLine;
              if(index/2*2 != index){  //非偶数结束行
                  result = result+ "  </tr>" + nLine;
              }

              index += 1;
          }//end for

          if(index/2*2 != index){   //最后补上没有结束的行
              result = result + "    <td  class=\"" +rowStyle +"\" width=\"20%\" align=\"center\">&nbsp;</td>" + nLine;
              result = result + "    <td  class=\"" +rowStyle +"\" width=\"20%\" align=\"center\">&nbsp;</td>" + nLine;
              result = result+ "  </tr>" + nLine;
          }

          return result;
      }

    /**
     * Builds the full edit page: a button row, then the form from buildDeptAuthForm and a hidden
     * url field, all inside a 750-wide table.
     */
    public static String getDeptAuthPage(HttpServletRequest request)throws Exception{
        String result = "" ;
        String nLine = "\r\n";
        String mainValue = request.getParameter("id");
        BillTemplate billtmp = null;
        String moduleName = null;

        moduleName = ModuleCache.getModuleName(request);
        billtmp = ObjectCache.get(moduleName,request);


        String[][] mainData = BillService.queryBillData(billtmp,mainValue);
        // The template must be filled before buildDeptAuthForm runs, because that method reads the
        // id column to decide whether to show the selector.
        if(mainData.length > 0)
            billtmp.fillFromRows(mainData);

        result = result + "<table width=\"750\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">"+ nLine;
        result = result + "  <tr>" + nLine;

        // describeStatusField is passed to renderButtons together with the request to pick which
        // buttons render.
        result = result + "    <td align=\"left\"> " +
                  billtmp.renderButtons(request, billtmp.describeStatusField()) +
                  "&nbsp;</td>" + nLine;

        result = result + "  </tr>" + nLine;
        result = result + "  <tr>" + nLine;
        result = result + "    <td align=\"left\">" + nLine;

        result = result + "" + nLine;
        result = result + buildDeptAuthForm(billtmp,request) + nLine;
        result = result + "<table width=\"100%\"  border=\"0\">" + nLine;
        result = result + "  <tr>" + nLine;
        // The posted url is HTML-escaped before being placed in the attribute; the value is
        // written with a leading space.
        result = result + "    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\" " +
                  escapeHtml(request.getParameter("url")) +
                  "\">" + "</td>" + nLine;

        result = result + "  </tr>" + nLine;
        result = result + "</table>" + nLine;

        result = result + "" + nLine;
        result = result + "\t</td>" + nLine;
        result = result + "  </tr>" + nLine;
        result = result + "</table>" + nLine;


        return result;
    }
}
