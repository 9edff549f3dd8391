/*
 * Static entry points that create, delete and fill financial reports from definitions stored in
 * cw_bb_define. loadDefinition reads one definition and parseDefinition splits its template into
 * $/code/$ columns and its formula text into code=formula lines on a FormulaTable, rejecting
 * columns without a formula. createReport then writes data dictionary rows, regenerates bill
 * tables, grants permissions and rewrites the bill template with input boxes; deleteReport drops
 * the tables and removes those rows; saveReportData computes every column for one date and
 * replaces that date's row. Each report's table name is "cwbb_" plus the definition's title, and
 * the subject code list is cached in a static field that AccountFormula reads.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.UserLogin;
import com.lf.lfbase.create.BillScriptGenerator;
import com.lf.lfbase.create.BillTableDropper;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlUpdater;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * 报表管理服务器端对象。
 * 使用静态方法进行服务次调用。
 * 与报表定义相关的操作主要为两个：创建报表（根据报表定义参数生成报表定义元数据），加工报表（根据报表定义，从账中取数，加工生成报表数据）
 */

public final class ReportManager {
  /**
   * Filled on the first getSubjectCodes call and reused afterwards; nothing in this class resets
   * it.
   */
  private static String[] subjectCodes;

  public static String[] getSubjectCodes() throws Exception {
    // If the query returns null the field stays null, so the next call queries again.
    if (subjectCodes == null) {
      subjectCodes = com.lf.lfbase.sql.SqlQuery.queryRows("select kmbh from cw_kjkm order by kmbh");
    }
    return subjectCodes;
  }

  /**
   * 创建报表
   * @param req HttpServletRequest
   * @throws Exception
   */
  public static void createReport(HttpServletRequest req) throws Exception {
    String id = req.getParameter("id"); //取出参数
    // Loading parses and validates the whole definition, so a malformed definition throws before
    // any table, dictionary or permission row is written.
    FormulaTable reportDefine = loadDefinition(id); //装入报表定义元数据
    createReportTables(reportDefine); //创建报表对应的数据库表，并且将基本信息写入数据字典表

    grantReportPermission(reportDefine, req); // 在权限表中添加报表录入相关权限

    updateReportTemplate(reportDefine); //根据报表定义信息，更新相关票据为报表输入服务
  }

  /**
   * 删除报表
   * @param req HttpServletRequest
   * @throws Exception
   */
  public static void deleteReport(HttpServletRequest req) throws Exception {
    String id = req.getParameter("id"); //取出参数
    FormulaTable reportDefine = loadDefinition(id); //装入报表定义元数据

    // Must match the "cwbb_" + title naming used by createReportTables and saveReportData.
    String biaoMing = "cwbb_" + reportDefine.title; //报表对应表名
    BillTableDropper.dropBillTables(biaoMing, true, true, false, false);
    ArrayList al = new ArrayList(); //存放脚本
    // The definition row and both dictionary entries are removed in one script after the bill
    // tables are dropped.
    al.add("delete cw_bb_define where id = '" +
           com.lf.lfbase.util.WebUtil.escapeSqlQuote(id) + "'");
    al.add("delete from xt_tables where id='cwbb_" + reportDefine.title + "'");
    al.add("delete from xt_tables_define where table_name='cwbb_" + reportDefine.title + "'");
    String[] scripts = new String[al.size()];
    for (int i = 0; i < scripts.length; i++) {
      scripts[i] = (String) al.get(i);
    }
    SqlUpdater.executeScript(scripts);
  }

  /**
   * 从元数据表中读取报表定义，并且解析各部分含义写入返回值对象（解析检测报表表达式）,并返回
   * @param id String
   * @return FormulaTable
   * @throws Exception
   */
  private static FormulaTable loadDefinition(String id) throws
      Exception {
    String[] aa = com.lf.lfbase.sql.SqlQuery.queryRows(
        "select bbmc,bbnr,qsgs,bbtitle from cw_bb_define where id='" +
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(id) + "'");
    // Null or empty means no definition with this id; the four selected values are then read by
    // position.
    if (aa == null || aa.length == 0) {
      throw new LFException("参数不正确，不存在指定的报表定义！");
    }
    // Maps bbmc to title, bbnr to expression (the template), qsgs to unitName (the formula text)
    // and bbtitle to sourceName (the display name).
    FormulaTable rd = new FormulaTable();
    rd.title = aa[0];
    rd.expression = aa[1];
    rd.unitName = aa[2];
    rd.sourceName = aa[3];
    return parseDefinition(rd);
  }

  /**
   * 解析报表定义各部分含义写入到参数报表对象中，并进行表达式检测工作
   * @param rd FormulaTable
   * @return FormulaTable
   * @throws Exception
   */
  private static FormulaTable parseDefinition(FormulaTable rd) throws Exception {
    // Template pieces between "$" signs that are wrapped in slashes, are not a date placeholder
    // and are under 32 characters become columns: "a$/1.1/$b$/1.2/$" yields columns 1.1 and 1.2.
    StringTokenizer tk1 = new StringTokenizer(rd.expression, "$"); //$ 分割
    String[] columns = new String[tk1.countTokens()];
    //获取数据字段，如1.1 1.2等等
    int cn = 0;
    String tmp = null;
    while (tk1.hasMoreElements()) { //通过$分割后的token
      tmp = ( (String) tk1.nextElement()).trim(); //获取每一个 token
      if (tmp.indexOf("/") == 0 && tmp.lastIndexOf("/") == tmp.length() - 1 &&
          !tmp.equalsIgnoreCase("/yyyy/") &&
          !tmp.equalsIgnoreCase("/mm/") &&
          !tmp.equalsIgnoreCase("/dd/") && tmp.length() < 32) {
        //是/开头和/结尾，则认为是一个合法的字段定义
        //例如 $/1.1/$ -> /1.1/
        columns[cn] = tmp.substring(1, tmp.length() - 1);
        cn++;
      }
    }
    rd.columnNames = new String[cn]; //字段数量
    for (int i = 0; i < cn; i++) {
      rd.columnNames[i] = columns[i];
    }
    //获取公式定义，格式为 编号=公式
    // 解析计算公式,解析前面已经获取了字段编号
    //获取可以计算的公式
    StringTokenizer tk2 = new StringTokenizer(rd.unitName, "\r\n");
    String[] formulas = new String[tk2.countTokens()];
    int cf = 0;
    tmp = null;
    while (tk2.hasMoreElements()) {
      tmp = ( (String) tk2.nextElement()).trim();
      System.out.println(tmp);
      if (tmp.indexOf("--") != 0 &&tmp.indexOf("=") > 0 &&
          rd.indexOfColumn(tmp.substring(0, tmp.indexOf("="))) >= 0) {
        //不是注释行（--）,并且等号（=）左边属于字段名称,那么就认为是有效的计算公式
        formulas[cf] = tmp;
        cf++;
      }
    }
    rd.fieldCodes = new String[cf]; //可计算公式数量，所计算的字段数量
    for (int i = 0; i < cf; i++) {
      rd.fieldCodes[i] = formulas[i].substring(0, formulas[i].indexOf("=")).trim();
      // A kept line with nothing after "=" aborts the whole definition.
      if (formulas[i].substring(formulas[i].indexOf("=") + 1).trim().length() > 0) {
        //等号右边不能为空
        rd.formulaMap.put(rd.fieldCodes[i], formulas[i].substring(formulas[i].
            indexOf("=") + 1).trim());
      }
      else {
        throw new LFException("定义的公式不正确，=右边没有内容：" + formulas[i] + "。");
      }
    }
    // Called only after fieldCodes and formulaMap are both filled.
    rd.parseFormulas();

    // 检测 $/1.1/$ 是否都有有效的计算定义
    for (int i = 0; i < rd.columnNames.length; i++) {
      if (rd.indexOfField(rd.columnNames[i]) < 0) {
        throw new LFException("找不到如下编号的公式定义：" + rd.columnNames[i] + "。");
      }
    }

    return rd;
  }

  /**
   * 进行报表的初始化（设置部分基本信息到数据字典表中，并且创建数据表）
   * @param rd FormulaTable
   * @throws Exception
   */
  private static void createReportTables(FormulaTable rd) throws Exception {
    // Each dictionary entry is deleted before it is inserted, so creating the same report again
    // replaces the rows instead of duplicating them.
    ArrayList sqls = new ArrayList();
    String tmp = null;
    //初始化数据字典数据
    sqls.add("delete from xt_tables where id='cwbb_" + rd.title + "'");
    sqls.add(
        "insert into xt_tables  (id,table_name,display_name,jlbz,shbz) values ( 'cwbb_" +
        rd.title + "','cwbb_" + rd.title + "','" +
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(rd.sourceName) + "','1','1')");
    //根据报表定义信息进行展现定义
    sqls.add("delete from xt_tables_define where table_name='cwbb_" +
             rd.title + "'");
    // Fixed rows take row_index 10 to 50; report columns follow from 60 in steps of 10.
    sqls.add(
        "insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_list,is_list_filter) values ( 'cwbb_" +
        rd.title + "id','cwbb_" +
        rd.title + "',10,'bbrq','报表日期','3','0','0','0','1','1')");
    sqls.add(
        "insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_list,is_hidden) values ( 'cwbb_" +
        rd.title + "bbmc','cwbb_" +
        rd.title + "',20,'bbmc','报表名称','1','0','0','0','1','1')");
    sqls.add(
        "insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_list) values ( 'cwbb_" +
        rd.title + "yyyy','cwbb_" +
        rd.title + "',30,'yyyy','年度','1','1','1','1','0')");
    sqls.add(
        "insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_list) values ( 'cwbb_" +
        rd.title + "mm','cwbb_" + rd.title + "',40,'mm','月份','1','1','1','1','0')");
    sqls.add(
        "insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_list) values ( 'cwbb_" +
        rd.title + "dd','cwbb_" + rd.title + "',50,'dd','日期','1','1','1','1','0')");
    tmp = null;
    for (int i = 0; i < rd.columnNames.length; i++) {
      String fieldCode = rd.columnNames[i];
      // Column code "1.1" becomes database column "c1.1"; the third column (i=2) gets row_index
      // 80.
      sqls.add(
          "insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_list) values ( 'cwbb_" +
          rd.title + "c" + fieldCode + "','cwbb_" + rd.title + "'," + String.valueOf( (6 + i) * 10) +
          ",'c" + fieldCode + "','c" + fieldCode + "','2','1','1','1','0')");
    }
    String[] scripts = new String[sqls.size()];
    for (int i = 0; i < scripts.length; i++) {
      scripts[i] = (String) sqls.get(i);
    }
    // All statements go to executeScript as one list.
    com.lf.lfbase.sql.SqlUpdater.executeScript(scripts);
  }

  /**
   * 报表权限设置（为了使用填写人员能操作所创建的报表，需要就其部分设置权限操作）
   * @param rd FormulaTable
   * @param req HttpServletRequest
   * @throws Exception
   */
  private static void grantReportPermission(FormulaTable rd,
                                     HttpServletRequest req) throws Exception {
    // Takes the first id of the menu node named 财务报表; the next menu id is then derived from the
    // largest 9-character id under it.
    String reportRootId = com.lf.lfbase.sql.SqlQuery.queryRows(
        "select  id from xt_menu_tree where name = '财务报表'")[0];
    String tabName = "cwbb_" + rd.title;
    String modeId;
    String[] allModel = com.lf.lfbase.sql.SqlQuery.queryRows(
        "select max(id) from xt_menu_tree where len(id)=9 and id like '" +
        reportRootId + "%'");
    String[] modeList = null;
    if (allModel == null || allModel.length == 0 || com.lf.lfbase.util.WebUtil.isBlank(allModel[0])) {
      modeId = reportRootId + "001";
    }
    else {
      // Increments while keeping the zero padding of the current maximum, e.g. "001002005" becomes
      // "001002006"; with no child yet the root id plus "001" is used.
      modeId = String.format("%0" + allModel[0].length() + "d",
                             Long.parseLong(allModel[0]) + 1);
    }
    modeList = com.lf.lfbase.sql.SqlQuery.queryRows(
        "select * from view_yw_table_type where table_name='" +
        tabName + "'");
    // Existing bill tables for this name are dropped before regeneration, so createReport can be
    // rerun for the same report.
    if (modeList != null && modeList.length > 0){
      com.lf.lfbase.create.BillTableDropper.dropBillTables(
        tabName, true, true, false, false);
    }
    new BillScriptGenerator().generate(tabName, modeId,true,false,false);
    //责任部门与该表的权限建立

    UserLogin userInfo = new UserLogin();
    // The session attribute "userInfo" must hold the login row as a String array.
    userInfo.fillFromRow( (String[]) req.getSession().
                         getAttribute("userInfo"));
    // The admin account gets no group grants here.
    if (userInfo.userId.equalsIgnoreCase("admin")){
      return ;
    }
    // Uses the first permission group of this user that holds the createBB_Mod module; without one
    // the report stays created but the grant fails with an exception.
    String[] modeList2 = com.lf.lfbase.sql.SqlQuery.queryRows(
        "select top 1 qxz_id from xt_qxz_qx where modul_id = 'createBB_Mod'  and qxz_id in (select qxz_id from xt_yh_qxz where  yh_id = '" +
        userInfo.userId + "' )");
        if (modeList2 == null || modeList2.length < 1){
          throw new Exception("报表创建已经成功，但授权没有成功，请让系统管理员进行特殊的授权！");
        }
        String gangwei = modeList2[0];
        // Old grants for this table's modules are deleted before every xt_modul entry whose id
        // starts with the table name is granted to the group, so repeating the grant does not
        // duplicate rows.
        String sql = "delete xt_qxz_qx where qxz_id = '" + gangwei + "' and modul_id like '"+tabName+"%'";
        com.lf.lfbase.sql.SqlUpdater.executeUpdate(sql);
        sql =
            "insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx)  select id+'_" +
            gangwei + "','" + gangwei + "',id,'4','','' from xt_modul where id like '" +
            tabName + "%'";
	 com.lf.lfbase.sql.SqlUpdater.executeUpdate(sql);

  }

  /**
   * 进行报表票据模版更新
   * @param rd FormulaTable
   * @throws Exception
   */
  private static void updateReportTemplate(FormulaTable rd) throws
      Exception {
    // Date placeholders become year, month and day inputs, and each column placeholder becomes an
    // input named "control_id_c" plus the lowercased code, e.g. $/1.1/$ becomes control_id_c1.1,
    // matching the "c" column names.
    String template = rd.expression;
    template = com.lf.lfbase.util.WebUtil.replaceAllOccurrences(template,
        "$/yyyy/$",
        "<INPUT type=text size=4 name=control_id_yyyy>");
    template = com.lf.lfbase.util.WebUtil.replaceAllOccurrences(template,
        "$/mm/$",
        "<INPUT type=text size=2 name=control_id_mm>");
    template = com.lf.lfbase.util.WebUtil.replaceAllOccurrences(template,
        "$/dd/$",
        "<INPUT type=text size=2 name=control_id_dd>");
    String fieldCode = null;
    for (int i = 0; i < rd.columnNames.length; i++) {
      fieldCode = rd.columnNames[i];
      template = com.lf.lfbase.util.WebUtil.replaceAllOccurrences(template,
          "$/" + fieldCode + "/$",
          "<INPUT type=text size=5 name=control_id_c" + fieldCode.toLowerCase() + ">");
    }
    // Every bill whose id starts with "cwbb_" + title + "_" gets the same rewritten template.
    com.lf.lfbase.sql.SqlUpdater.executeUpdate("update xt_bills set bill_template='" +
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(template) + "' where id like 'cwbb_" + rd.title + "_%' ");
    // Date inputs get width 5 and all other items width 15.
    com.lf.lfbase.sql.SqlUpdater.executeUpdate(
        "update xt_bill_area_item set other_property=' size=\"5\" '  from xt_bill_area b where xt_bill_area_item.area_id=b.area_id and b.table_name='cwbb_" +
        rd.title + "' and table_col_name in ('yyyy','mm','dd')");
    com.lf.lfbase.sql.SqlUpdater.executeUpdate(
        "update xt_bill_area_item set other_property=' size=\"15\" '  from xt_bill_area b where xt_bill_area_item.area_id=b.area_id and b.table_name='cwbb_" +
        rd.title + "' and table_col_name not in ('yyyy','mm','dd')");
    //刷新缓存
    com.lf.lfbase.common.CacheRefresher.refreshAllCaches();
  }

  /**
   * 根据报表定义，从账中加工数据并写入到相应的数据库存表中。
   * 在加工数据的时候，需要根据报表表达式中的公式计算得到最后的值，并且存放到相应的表中
   * @param resultId String
   * @param reportDate String
   * @param reportPeopleName String
   * @param reportTeamName String
   * @throws Exception
   */
  public static void saveReportData(String resultId, String reportDate,
                             String reportPeopleName, String reportTeamName) throws
      Exception {
    // The report name found for resultId is used to fetch the definition again, so the first
    // definition carrying that name is the one loaded.
    String[] aa = com.lf.lfbase.sql.SqlQuery.queryRows(
        "select bbmc from cw_bb_define where id='" +
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(resultId) + "'");
    if (aa == null || aa.length == 0) {
      throw new LFException("参数不正确，不存在指定的报表定义！");
    }
    aa = com.lf.lfbase.sql.SqlQuery.queryRows(
        "select id,bbnr,qsgs,bbtitle from cw_bb_define where bbmc='" +
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(aa[0]) + "'");
    if (aa == null || aa.length == 0) {
      throw new LFException("参数不正确，不存在指定的报表定义！");
    }
    FormulaTable reportDefine = loadDefinition(aa[0]);
    // reportDate must have at least 10 characters in the YYYY-MM-DD layout: characters 0-3 give
    // the year, 5-6 the month and 8-9 the day.
    reportDefine.keyName = com.lf.lfbase.util.WebUtil.escapeSqlQuote(reportDate.substring(0, 4));
    reportDefine.groupName = com.lf.lfbase.util.WebUtil.escapeSqlQuote(reportDate.substring(5, 7));
    reportDefine.remark = com.lf.lfbase.util.WebUtil.escapeSqlQuote(reportDate.substring(8, 10));
    //过程中的计算工作
    reportDefine.computeValues();

    //输出到数据库表中
    String savedResultId = null;

    // The delete and insert are sent as one batch, so saving a date again replaces that date's
    // row.
    String delSql = "delete from cwbb_" + reportDefine.title +
        " where bbrq='" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(reportDate) + "'";
    String insSql = "insert into cwbb_" + reportDefine.title +
        " (id,bbrq,bbmc,yyyy,mm,dd,";
    // Columns are listed in columnNames order, and the values loop below uses the same order so
    // each value lands in its column.
    for (int i = 0; i < reportDefine.columnNames.length; i++) {
      insSql += ("c" + reportDefine.columnNames[i] + ",");
    }

    insSql += "lrbm,lrr,lrrq) values (";
    savedResultId = com.lf.lfbase.util.WebUtil.generateSerialId();
    insSql += "'" + savedResultId + "','" +
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(reportDate) + "','" +
        reportDefine.title + "','" + reportDefine.keyName + "','" +
        reportDefine.groupName + "','" + reportDefine.remark + "',";

    for (int i = 0; i < reportDefine.columnNames.length; i++) {
      String fieldCode = reportDefine.columnNames[i];
      // Each value is written with Double.toString, e.g. 1234.5 becomes 1234.5, and a value of
      // 1.0E7 or more is written in exponent form.
      insSql += ( (Double) reportDefine.computedValues.getIgnoreCase(fieldCode)).
          toString() + ",";
    }
    insSql += "'" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(reportTeamName) + "','" +
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(reportPeopleName) + "','" +
        com.lf.lfbase.util.WebUtil.today() + "')";
    com.lf.lfbase.sql.SqlUpdater.executeUpdate(delSql + "\r\n" + insSql);
  }


}
