/*
 * Caches enabled warning definitions from xt_warn_define and builds SQL filters over
 * xt_warn_result for the session user. loadWarnDefines reads every enabled row into a
 * case-insensitive map by id and into five lists picked by flag fields. The getters reload first
 * when BillSettings.enabledFlag is not 1 or the map is empty, else serve from memory;
 * getDefinesByTable reloads on every call. Shared state is static and used under the class lock by
 * the synchronized methods; buildWarnFilter is not synchronized and touches only the database and
 * session.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * <p>Description:提醒设置</p>
 */
public final class WarnDefineCache {
  /**
   * Keyed by trimmed id and read ignoring case; an empty map tells the getters a load is needed.
   */
  private static LowerCaseMap warnCache = new LowerCaseMap();
  /**
   * These five lists hold the same WarnDefine objects as warnCache, so clearCache must empty all
   * of them together with the map.
   */
  private static ArrayList qryjDefines = new ArrayList();
  private static ArrayList txDefines = new ArrayList();
  private static ArrayList receiveSpecialDefines = new ArrayList();
  private static ArrayList yjDefines = new ArrayList();
  private static ArrayList xzzxDefines = new ArrayList();


  /**
   * Joins one filter per distinct table_name with or and wraps the whole in parentheses; e.g.
   * tables A and B give "( (A...) or (B...))". With no tables it returns (1<>1), an always-false
   * condition instead of empty text. Table names are taken from all rows, enabled or not.
   */
  public static String buildWarnFilter(HttpServletRequest request) throws Exception {
    String retsqlstring = "";
    String[] results = SqlQuery.queryRows(" select distinct table_name from xt_warn_define ");
    if (results.length == 0) return "(1<>1)";
    for (int i = 0; i < results.length; i++) {
      String tableName = results[i];
      if(i>0) retsqlstring+=" or ";
      retsqlstring += buildTableFilter(request,tableName);
    }
    retsqlstring = "(" + retsqlstring+")";
    return retsqlstring;
  }

  /**
   * Restricts to rows of tableName, then by the user's best permission on the module tableName +
   * "_detailModul". A failed module check or a blank user id gives an always-false clause; a blank
   * user name throws.
   */
  private static String buildTableFilter(HttpServletRequest request, String tableName) throws
      Exception {
    String modul = tableName + "_detailModul";
    String[] userQxz = (String[]) request.getSession().
        getAttribute("userQxz");
    UserLogin user = new UserLogin();

    String retsqlstring = " ( xt_warn_result.table_name = '" + tableName +
        "' ";
    if (!PermissionCheck.checkPermission(userQxz, modul.trim()))
      return retsqlstring += " and  1<>1 )";
    String _q = " xt_warn_result.";
    user.fillFromRow( (String[]) request.getSession().
                     getAttribute("userInfo"));

    String noAllowStr = retsqlstring + " and 1<>1 )";
    String allowStr = retsqlstring + " and 1=1 )";

    if (WebUtil.isBlank(user.userId))
      return noAllowStr;

    SelectionParams bestQxz = PermissionCheck.findBestQxz(userQxz, modul);
    if (WebUtil.isBlank(user.userName))
      throw new Exception("您的登陆信息已经失效，请重新登陆！");

    String bmids = _q + "bmids";
    String ryids = _q + "ryids";

    // type picks the scope: 0 finds the user id inside comma-delimited ryids; 1 finds userName
    // inside bmids; 2 any chosen value inside bmids; 3 is 1 without the trailing comma, so
    // userName 01 matches ",0102," under 3 but not 1; 4 allows all; other types deny.
    switch (bestQxz.type) {
      case 0:
        return retsqlstring + " and " + ryids + " like '%," + user.userId +
            ",%')";
      case 1:
        return retsqlstring + " and " + bmids + " like '%," + user.userName +
            ",%')";
      case 2:
        if (bestQxz.values == null || bestQxz.values.length == 0 ||
            WebUtil.isBlank(bestQxz.mode))
          return noAllowStr;
        else {
          // Starting from 1<>1 lets every value be appended as "or ..." with no special case for
          // the first.
          String filter = retsqlstring + " and ( 1<>1 ";
          for (int i = 0; i < bestQxz.values.length; i++) {
            // Mode 0 needs the exact comma-delimited value; any other mode drops the trailing
            // comma, a prefix match, so value 03 matches ",0301," only when mode is not 0.
            if (bestQxz.mode.equalsIgnoreCase("0"))
              filter += " or " + bmids + " like '%," +
                  bestQxz.values[i] +
                  ",%'";
            else
              filter += " or " + bmids + " like '%," +
                  bestQxz.values[i] +
                  "%'";
          }
          filter += "))";
          return filter;
        }
      case 3:
        return retsqlstring + " and " + bmids + " like '%," + user.userName +
            "%' )";
      case 4:
        return allowStr;
    }
    return noAllowStr;
  }

  /**
   * Returns a copy of the list, while the other list getters build new filtered lists and
   * getDefine returns the cached object itself.
   */
  public static synchronized ArrayList getXzzxDefines() throws Exception {
    if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
      loadWarnDefines();
    }
    else if (warnCache.isEmpty()) {
      loadWarnDefines();
    }
    return new ArrayList(xzzxDefines);
  }


  /**
   * The next getter finds the map empty and reloads.
   */
  public static synchronized void clearCache() {
    warnCache.clear();
    qryjDefines.clear();
    txDefines.clear();
    receiveSpecialDefines.clear();
    yjDefines.clear();
    xzzxDefines.clear();
  }



  /**
   * Each row takes 31 values in the flat result, so row i spans results[31*i] to results[31*i+30],
   * e.g. row 2 starts at index 62; a trailing partial row is dropped by the integer division. A
   * row that throws is skipped; if it throws after the map put, it stays in the map.
   */
  private static void loadWarnDefines() throws Exception {
    clearCache();
    String sql =
        "select id,table_name,list_id,warn_title,warn_level,image,backgroud_color,word_color,link_color, scheme_id,sf_qryj,sf_tx,txcs,sf_dx,dxcs,sf_youjian,yjcs,xtkcythxx,tx_template,dx_template, yj_title_template,yj_template,receive_qxz,sfkhgys,sf_xzzx,sf_sczx,xgrxnrzx,xtdszx,yjzxjg,sczxsj,receive_special_person_col " +
        " from xt_warn_define " +
        " where enabled = '1' ";
    String[] results = SqlQuery.queryRows(sql);
    String[] fields = new String[31];
    for (int i = 0; i < results.length / 31; i++) {
      try {

        for (int j = 0; j < 31; j++){
          fields[j] = results[31 * i + j];
        }
        String warnDefineId =  results[31 * i];
        WarnDefine define = new WarnDefine();
        define.loadFields(fields);
        warnCache.putIgnoreCase(warnDefineId.trim(), define);

        // Membership tests: status for qryjDefines, sortOrder for txDefines, sendStatus for
        // receiveSpecialDefines, columnNames for yjDefines, enableFlag for xzzxDefines; one define
        // can sit in several lists.
        if (define.status.equalsIgnoreCase("1")) {
          qryjDefines.add(define);
        }
        if (define.sortOrder.equalsIgnoreCase("1")) {
          txDefines.add(define);
        }
        //受特殊人员接收的才加入该列表
        if (!WebUtil.isBlank(define.sendStatus)) {
          receiveSpecialDefines.add(define);
        }
        if (define.columnNames.equalsIgnoreCase("1")) {
          WarnDefineCache.yjDefines.add(define);
        }
        if (define.enableFlag.equalsIgnoreCase("1")) {
          WarnDefineCache.xzzxDefines.add(define);
        }

      }
      catch (Exception ex) {
        // 跳过无法加载的提醒定义
      }
    }
  }


  /**
   * Keeps the order ids come back from xt_warn_define; ids of disabled rows are not in the map and
   * are skipped.
   */
  public static synchronized ArrayList getAllDefines() throws Exception {
    if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
      loadWarnDefines();
    }
    else if (warnCache.isEmpty()) {
      loadWarnDefines();
    }
    String[] listIds = SqlQuery.queryRows(
        "select id from xt_warn_define ");
    ArrayList retList = new ArrayList();
    for (int i = 0; i < listIds.length; i++) {
      if (warnCache.getIgnoreCase(listIds[i]) != null)
        retList.add( (WarnDefine) warnCache.getIgnoreCase(listIds[i]));
    }
    return retList;
  }

  /**
   * Rebuilds the cache from the database on every call before filtering, so it sees edits at once
   * at the cost of a full reload.
   */
  public static synchronized ArrayList getDefinesByTable(String
                                            tableName) throws Exception {
    clearCache();
    loadWarnDefines();
    String[] listIds = SqlQuery.queryRows(
        "select id from xt_warn_define where table_name = '" + tableName +
        "'");
    ArrayList retList = new ArrayList();
    for (int i = 0; i < listIds.length; i++) {
      // 停用的定义不在缓存中，跳过
      if (warnCache.getIgnoreCase(listIds[i]) != null)
        retList.add( (WarnDefine) warnCache.getIgnoreCase(listIds[i]));
    }
    return retList;

  }

  /**
   * The argument is compared with each definition's listId, whereas getTxDefines,
   * getReceiveDefines and getYjDefines compare it with tableName.
   */
  public static synchronized ArrayList getQryjDefines(String
                                   tableName) throws Exception {
    if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
      loadWarnDefines();
    }
    else if (warnCache.isEmpty()) {
      loadWarnDefines();
    }
    ArrayList alTables = new ArrayList();
    for (int i = 0; i < qryjDefines.size(); i++) {
      if (((WarnDefine)qryjDefines.get(i)).listId.
          equalsIgnoreCase(tableName)) {
        alTables.add(qryjDefines.get(i));
      }
    }
    return alTables;
  }

  public static synchronized ArrayList getTxDefines(String
                                       tableName) throws Exception {
    if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
      loadWarnDefines();
    }
    else if (warnCache.isEmpty()) {
      loadWarnDefines();
    }
    ArrayList alTables = new ArrayList();
    for (int i = 0; i < txDefines.size(); i++) {
      if (((WarnDefine)txDefines.get(i)).tableName.
          equalsIgnoreCase(tableName)) {
        alTables.add( txDefines.get(i));
      }
    }
    return alTables;
  }

  public static synchronized ArrayList getReceiveDefines(String
                                            tableName) throws Exception {
    if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
      loadWarnDefines();
    }
    else if (warnCache.isEmpty()) {
      loadWarnDefines();
    }
    ArrayList alTables = new ArrayList();
    for (int i = 0; i < receiveSpecialDefines.size(); i++) {
      if (((WarnDefine)receiveSpecialDefines.get(i)).tableName.
          equalsIgnoreCase(tableName)) {
        alTables.add(receiveSpecialDefines.get(i));
      }
    }
    return alTables;
  }

  public static synchronized ArrayList getYjDefines(String
                                       tableName) throws Exception{
    if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
      loadWarnDefines();
    }
    else if (warnCache.isEmpty()) {
      loadWarnDefines();
    }
    ArrayList alTables = new ArrayList();
    for (int i = 0; i < yjDefines.size(); i++) {
      if (((WarnDefine)yjDefines.get(i)).tableName.
          equalsIgnoreCase(tableName)) {
        alTables.add(yjDefines.get(i));
      }
    }
    return alTables;

  }

  /**
   * Returns the cached WarnDefine itself, or null for an unknown or disabled id; lookup ignores
   * case but does not trim.
   */
  public static synchronized WarnDefine getDefine(String warnDefineId) throws Exception{
    if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
      loadWarnDefines();
    }
    else if (warnCache.isEmpty()) {
      loadWarnDefines();
    }
    WarnDefine retDefine = (WarnDefine) warnCache.getIgnoreCase(warnDefineId);
    return retDefine;

  }

}
