/*
 * Builds SQL scripts that register a batch "reset" operation for one table, with one method each
 * for shzt, jzzt, hzzt and gbzt. Each method reads the table's metadata through TableMetaUtil and
 * escapes the ids and display name. It then builds delete-then-insert pairs for xt_batch_bill,
 * xt_modul and xt_qxz_qx, plus xt_menu_tree when batchFlag is false. Because each insert is
 * preceded by a delete of the same id, running a script again replaces those rows rather than
 * adding duplicates. The statements are joined into one string, and the caller receives that
 * string.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.common.TableDefinition;

public final class BatchBillSql {
  /**
   * Appended after every statement, including the last, so the returned script always ends with
   * CRLF.
   */
  private static String lineSeparator = "\r\n";

  /**
   * Throws unless the table's auditFlag is "1" (case-insensitive). The list filter always tests
   * shzt, adds gbzt when lockedFlag is "1", and adds hzzt when mergeFlag is "1".
   */
  public static String buildCancelAuditSql(String tableId, String modulId,boolean batchFlag) throws Exception {
    String scriptHead = "";

    // Metadata is looked up with the raw tableId, before escaping, so quote doubling never changes
    // the lookup key.
    TableDefinition tInfo = TableMetaUtil.getTableInfo(tableId);
    // Doubling quotes keeps each id inside its SQL literal, so a'b is written as a''b. A null id
    // comes back as null and is concatenated as the text null.
    tableId = escapeLiteral(tableId);
    modulId = escapeLiteral(modulId);
    String displayName = escapeLiteral(tInfo.displayName);

    if (!tInfo.auditFlag.equalsIgnoreCase("1")) {
      throw new Exception("没有设置取消审核标志，不能进行批量取消审核");
    }

    // Quotes are doubled because this text is later placed inside a quoted literal; the database
    // stores it as shzt='1'.
    String onSql = " shzt=''1'' ";

    if (tInfo.lockedFlag.equalsIgnoreCase("1")) {
      onSql += " and gbzt=''0'' ";
    }

    if (tInfo.mergeFlag.equalsIgnoreCase("1")) {
      onSql += " and hzzt=''0'' ";
    }

    /** 取消审核 */
    String thisSql = "delete xt_batch_bill where id = '"
        + tableId + "_pqxsh'";

    String str = scriptHead + thisSql + lineSeparator;

    // With tableId T1, this row gets id T1_pqxsh, list_id T1_List and bill_name T1 followed by the
    // Chinese label.
    thisSql = "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('"
        + tableId
        + "_pqxsh','"
        + tableId
        + "批量取消审核','"
        + tableId
        + "_List','"
        + displayName
        + "批量取消审核','update [table_name] set shzt = ''0'' ";

    // The ',' closes the template literal and opens list_filter. The stored template reads update
    // [table_name] set shzt = '0' ,shr='' ,shrq='', and the last value sets type to '0'.
    thisSql += ",shr='''' ,shrq='''' ',' " + onSql + " ','" + tableId + "','0') ";

    str += thisSql + lineSeparator;

    // The module's display_bill_id points at the bill id T1_pqxsh, and the permission row points
    // at this module id. The suffixes in these three statements must stay in agreement.
    thisSql = "delete xt_modul where  id = '" + tableId + "_pqxsp_Modul'";

    str += thisSql + lineSeparator;

    thisSql = "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('"
        + tableId
        + "_pqxsp_Modul','"
        + displayName
        + "批量取消审核','/emadmin/jsp/common/batch_bill.jsp','"
        + tableId
        + "_pqxsh','4','pqxsp','" + tableId + "')";

    str += thisSql + lineSeparator;

    // Only the admin group's row for this module is replaced; permission rows for other groups are
    // left untouched.
    thisSql = "delete xt_qxz_qx where id = '" + tableId
        + "_pqxsp_admin' and qxz_id='admin' ";
    str += thisSql + lineSeparator;

    thisSql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"
        + tableId + "_pqxsp_admin','admin','" + tableId + "_pqxsp_Modul','4')";

    str += thisSql + lineSeparator;

    // Menu rows are keyed by the caller's modulId, not by tableId, so a menu entry that already
    // has that id is overwritten.
    if (!batchFlag) {
      thisSql = "delete xt_menu_tree where id = '" + modulId + "' ";
      str += thisSql + lineSeparator;

      thisSql = "insert into xt_menu_tree (id,name,modul_id) values('" + modulId + "','";

      thisSql += "批量取消审核','" + tableId
          + "_pqxsp_Modul')";

      str += thisSql + lineSeparator;
    }

    return str;
  }

  /**
   * Unlike the audit variant, this method checks no enable flag and always builds the script. The
   * filter requires shzt and jzzt to be '1', adds gbzt when lockedFlag is "1", and the bill type
   * is '1'.
   */
  public static String buildCancelBookingSql(String tableId, String modulId, boolean batchFlag) throws Exception {
    String scriptHead = "";

    TableDefinition tInfo = TableMetaUtil.getTableInfo(tableId);
    tableId = escapeLiteral(tableId);
    modulId = escapeLiteral(modulId);
    String displayName = escapeLiteral(tInfo.displayName);

    String onSql = " shzt=''1'' and jzzt=''1'' ";

    if (tInfo.lockedFlag.equalsIgnoreCase("1")) {
      onSql += " and gbzt=''0'' ";
    }

    /** 取消记账 */
    String thisSql = "delete xt_batch_bill where id = '" + tableId
        + "_pqxjz'";

    String str = scriptHead + thisSql + lineSeparator;

    thisSql = "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('"
        + tableId
        + "_pqxjz','"
        + tableId
        + "批量取消记账','"
        + tableId
        + "_List','"
        + displayName
        + "批量取消记账',' update [table_name] set jzzt=  ''0'' ";

    // The template also clears jzr and jzrq; the filter is padded with spaces inside its literal.
    thisSql += ",jzr='''' ,jzrq='''' ',' " + onSql + "  ','" + tableId + "','1') ";

    str += thisSql + lineSeparator;

    thisSql = "delete xt_modul where  id = '" + tableId + "_pqxjzp_Modul'";

    str += thisSql + lineSeparator;

    thisSql = "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('"
        + tableId
        + "_pqxjzp_Modul','"
        + displayName
        + "批量取消记账','/emadmin/jsp/common/batch_bill.jsp','"
        + tableId
        + "_pqxjz','4','pqxjz','" + tableId + "')";

    str += thisSql + lineSeparator;

    thisSql = "delete xt_qxz_qx where id = '" + tableId
        + "_pqxjzp_admin' and qxz_id='admin' ";
    str += thisSql + lineSeparator;

    thisSql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"
        + tableId + "_pqxjzp_admin','admin','" + tableId
        + "_pqxjzp_Modul','4')";

    str += thisSql + lineSeparator;

    if (!batchFlag) {
      thisSql = "delete xt_menu_tree where id = '" + modulId + "' ";
      str += thisSql + lineSeparator;

      thisSql = "insert into xt_menu_tree (id,name,modul_id) values('" + modulId + "','";

      thisSql += "批量取消记账','" + tableId
          + "_pqxjzp_Modul')";

      str += thisSql + lineSeparator;
    }

    return str;
  }

  /**
   * The filter requires shzt and hzzt to be '1', adds gbzt when lockedFlag is "1", and the bill
   * type is '2'.
   */
  public static String buildCancelApprovalSql(String tableId, String modulId, boolean batchFlag) throws Exception {
    String scriptHead = "";

    TableDefinition tInfo = TableMetaUtil.getTableInfo(tableId);
    tableId = escapeLiteral(tableId);
    modulId = escapeLiteral(modulId);
    String displayName = escapeLiteral(tInfo.displayName);

    String onSql = "shzt=''1'' and hzzt=''1'' ";

    if (tInfo.lockedFlag.equalsIgnoreCase("1")) {
      onSql += " and gbzt=''0'' ";
    }

    /** 取消核准 */
    String thisSql = "delete xt_batch_bill where id = '" + tableId
        + "_pqxhz'";

    String str = scriptHead + thisSql + lineSeparator;

    thisSql = "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('"
        + tableId
        + "_pqxhz','"
        + tableId
        + "批量取消核准','"
        + tableId
        + "_List','"
        + displayName
        + "批量取消核准',' update [table_name] set hzzt=  ''0'' ";

    // Only hzr is cleared here, unlike the audit and booking templates, which each clear two
    // columns.
    thisSql += ",hzr=''''  ',' " + onSql + "  ','" + tableId + "','2') ";

    str += thisSql + lineSeparator;

    thisSql = "delete xt_modul where  id = '" + tableId + "_pqxhzp_Modul'";

    str += thisSql + lineSeparator;

    thisSql = "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('"
        + tableId
        + "_pqxhzp_Modul','"
        + displayName
        + "批量取消核准','/emadmin/jsp/common/batch_bill.jsp','"
        + tableId
        + "_pqxhz','4','pqxhz','" + tableId + "')";

    str += thisSql + lineSeparator;

    thisSql = "delete xt_qxz_qx where id = '" + tableId
        + "_pqxhzp_admin' and qxz_id='admin' ";
    str += thisSql + lineSeparator;

    thisSql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"
        + tableId + "_pqxhzp_admin','admin','" + tableId
        + "_pqxhzp_Modul','4')";

    str += thisSql + lineSeparator;

    if (!batchFlag) {
      thisSql = "delete xt_menu_tree where id = '" + modulId + "' ";
      str += thisSql + lineSeparator;

      thisSql = "insert into xt_menu_tree (id,name,modul_id) values('" + modulId + "','";

      thisSql += "批量取消核准','" + tableId
          + "_pqxhzp_Modul')";

      str += thisSql + lineSeparator;
    }

    return str;
  }

  /**
   * The only metadata used here is displayName. The filter is fixed and ignores lockedFlag,
   * mergeFlag and auditFlag.
   */
  public static String buildCancelCloseSql(String tableId, String modulId, boolean batchFlag) throws Exception {
    String scriptHead = "";

    TableDefinition tInfo = TableMetaUtil.getTableInfo(tableId);
    tableId = escapeLiteral(tableId);
    modulId = escapeLiteral(modulId);
    String displayName = escapeLiteral(tInfo.displayName);

    /** 取消关闭模块 */

    String thisSql = "delete xt_batch_bill where id = '" + tableId
        + "_pqxgb'";

    String str = scriptHead + thisSql + lineSeparator;

    thisSql = "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('"
        + tableId
        + "_pqxgb','"
        + tableId
        + "批量取消关闭','"
        + tableId
        + "_List','"
        + displayName
        + "批量取消关闭',' update [table_name] set gbzt=  ''0'' ";

    // list_filter is always gbzt='1' and the type is '3', so the template resets only rows that
    // are currently marked closed.
    thisSql += ",gbr='''' ','   gbzt=''1''  ','" + tableId + "','3') ";

    str += thisSql + lineSeparator;

    thisSql = "delete xt_modul where  id = '" + tableId + "_pqxgbp_Modul'";

    str += thisSql + lineSeparator;

    thisSql = "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('"
        + tableId
        + "_pqxgbp_Modul','"
        + displayName
        + "批量取消关闭','/emadmin/jsp/common/batch_bill.jsp','"
        + tableId
        + "_pqxgb','4','pqxgb','" + tableId + "')";

    str += thisSql + lineSeparator;

    thisSql = "delete xt_qxz_qx where id = '" + tableId
        + "_pqxgbp_admin' and qxz_id='admin' ";
    str += thisSql + lineSeparator;

    thisSql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"
        + tableId + "_pqxgbp_admin','admin','" + tableId
        + "_pqxgbp_Modul','4')";

    str += thisSql + lineSeparator;

    if (!batchFlag) {
      thisSql = "delete xt_menu_tree where id = '" + modulId + "' ";
      str += thisSql + lineSeparator;

      thisSql = "insert into xt_menu_tree (id,name,modul_id) values('" + modulId + "','";

      thisSql += "批量取消关闭','" + tableId
          + "_pqxgbp_Modul')";

      str += thisSql + lineSeparator;
    }

    return str;
  }

  /**
   * Doubles every single quote so the value can sit inside a quoted SQL literal; null is returned
   * unchanged.
   */
  private static String escapeLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }
}
