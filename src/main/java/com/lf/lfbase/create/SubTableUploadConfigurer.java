/*
 * Sets up child-table fields whose values are uploaded to the main table. It rejects upload names
 * that clash with system keywords or main-table columns, then marks the matching items of the
 * child's area in the main bill. It also adds list and keyword items for upload columns the main
 * list lacks, and adds those columns to the main table with ALTER TABLE. All changes are queued
 * and run as one script at the end, so an exception raised before that point leaves the database
 * unchanged.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.BillSettings;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 子表上传主表字段配置工具。
 * 自动化生成子表上传字段的列表项和数据库字段
 */
public final class SubTableUploadConfigurer {

    /**
     * 将字符串中的单引号转义，用于拼接SQL字符串常量
     */
    private static String escapeLiteral(String value) {
        // Doubling each single quote lets the value sit inside a quoted SQL literal; a null value
        // is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 判断表名是否只包含字母、数字和下划线，可直接拼接到DDL语句
     */
    private static boolean isSafeIdentifier(String name) {
        // Accepts only a non-empty name made of letters, digits and underscores, and
        // Character.isLetterOrDigit also accepts non-Latin letters. A null name throws
        // NullPointerException from isEmpty.
        if (name.isEmpty())
            return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_')
                return false;
        }
        return true;
    }

    /**
     * 校验子表上传字段是否和系统关键字或主表字段名称冲突
     * 
     * @param mtableName 主表名
     * @param stableName 子表名
     * @throws Exception 如果字段名冲突
     */
    private static void checkColumnConflicts(String mtableName, String stableName) throws Exception {
        String[] rowStr = null;

        // The keyword list comes from BillSettings.fieldListText split on commas. zdzy is left
        // out, which lets the zdzy upload name set later in configureSubTableUpload pass this
        // check.
        String[] FieldList = WebUtil.splitTrimmed(
                BillSettings.fieldListText, ",");
        String FieldList_str = "''";

        for (int i = 0; i < FieldList.length; i++) {
            if (!FieldList[i].equalsIgnoreCase("zdzy"))
                FieldList_str += ",'" + FieldList[i] + "'";
        }

        String str2 = "select distinct upload_main_col_name from xt_tables_define where upload_main_col_name<>'' and table_name = '"
                + escapeLiteral(stableName)
                + "'    "
                + "\tand  upload_main_col_name in (" + FieldList_str + ")";

        // Any upload name of the child table that is in the keyword list fails the call, and all
        // clashing names are listed in one message.
        rowStr = SqlQuery.queryRows(str2);

        if (rowStr != null && rowStr.length > 0) {
            String str = "子表上传主表名称:";

            for (int i = 0; i < rowStr.length; ++i) {
                str = str + " " + rowStr[i];
            }
            str = str + "与系统关键字冲突!";
            throw new Exception(str);
        }

        str2 = "select colume_name from xt_tables_define where table_name = '"
                + escapeLiteral(mtableName)
                + "' "
                + "and colume_name in( "
                + "select distinct upload_main_col_name from xt_tables_define "
                + "where upload_main_col_name<>'' and table_name = '"
                + escapeLiteral(stableName)
                + "')";

        // Upload names that already exist as main-table columns in xt_tables_define are reported
        // together in one exception.
        rowStr = SqlQuery.queryRows(str2);

        if (rowStr != null && rowStr.length > 0) {
            String str = "子表上传主表名称:";
            for (int i = 0; i < rowStr.length; ++i) {
                str = str + " " + rowStr[i];
            }
            str = str + "与主表的字段冲突!";
            throw new Exception(str);
        }
    }

    /**
     * 配置子表字段到主表的上传字段。
     * 传入的主表和子表名称不允许为null
     * 
     * @param mtableName 主表表名
     * @param stableName 子表表名
     * @throws Exception 配置失败时抛出异常
     */
    public static void configureSubTableUpload(String mtableName, String stableName) throws Exception {

        // Only null is rejected here; blank names pass on to the lookups.
        if (mtableName == null || stableName == null) {
            throw new Exception("没有主表或子表的名称");
        }

        int i, k;

        // The conflict checks run before anything is read or queued, so a clash stops the call
        // with no change.
        checkColumnConflicts(mtableName, stableName);

        String str = null;
        String str2 = null;
        String str3 = null;
        String[] id = null;
        TableDefinition tf = null;
        TableDefine tded = null;
        String fieldName = null;
        String lid = null;
        // List items added below get row_index 10000, 10010, 10020 and so on, in the order of the
        // new upload columns.
        int position = 10000;

        tf = TableMetaUtil.getTableInfo(stableName);

        ArrayList strList = new ArrayList();
        String area_id = null;
        /* 决定在哪个区域添加新字段项目,用子表需要添加字段的区域 */
        str2 = "select area_id from xt_bill_area where table_name = '"
                + escapeLiteral(stableName)
                + "' and bill_id = '"
                + escapeLiteral(mtableName) + "_detailBill' ";

        id = SqlQuery.queryRows(str2);
        if (id == null || id.length < 1) {
            return;
        } else {
            area_id = id[0];
            if (WebUtil.isBlank(area_id))
                return;
        }

        int fieldnum = tf.fields.size();

        /*
         * 更新单据区域项目的上传字段
         */
        for (i = 0; i < fieldnum; i++) {
            tded = (TableDefine) tf.fields.get(i);
            // Every child field with an upload name must have an item in that area. Otherwise an
            // exception stops the whole call before any statement runs.
            if (WebUtil.isBlank(tded.uploadMainColName))
                continue;
            fieldName = tded.columnName;
            str2 = "select id from xt_bill_area_item where area_id = '"
                    + area_id
                    + "' and table_col_name = '" + fieldName + "'";

            id = SqlQuery.queryRows(str2);
            String area_item_id = null;
            if (id == null || id.length < 1 || WebUtil.isBlank(id[0]))
                throw new Exception("上传的字段在子表中，没有定义");
            else
                area_item_id = id[0];

            str3 = "update xt_bill_area_item set upload_main_col_name='"
                    + tded.uploadMainColName
                    + "',"
                    + "upload_main_col_title='"
                    + tded.uploadMainColTitle
                    + "',"
                    + "upload_main_col_type= '"
                    + tded.uploadMainColType
                    + "' "
                    + "where id = '" + area_item_id + "'";

            strList.add(str3);
        }

        // This update is queued on every call. It sets the zdzy upload name of type 1 on each area
        // item whose area_id matches LIKE '%_sub' and whose column is xt_cpfz_xgsx, not only on
        // this child's area.
        str3 = "  update xt_bill_area_item set upload_main_col_name='zdzy', upload_main_col_title='自动摘要',upload_main_col_type='1'  where area_id like '%_sub' and table_col_name = 'xt_cpfz_xgsx'";
        strList.add(str3);

        // 应该按子表的上传字段定义,在主表中添加字段
        str2 = "select distinct upload_main_col_name from xt_tables_define "
                + "where upload_main_col_name<>'' and table_name = '"
                + escapeLiteral(stableName)
                + "' "
                + "and upload_main_col_name not in"
                + "(select table_col_name from xt_list_item where table_name = '"
                + escapeLiteral(mtableName) + "')";

        id = SqlQuery.queryRows(str2);

        /*
         * 决定在主表的哪个列表添加新字段项目
         */
        if (id != null && id.length > 0) {
            TableDefine[] uploadTableInfo = null;
            uploadTableInfo = new TableDefine[id.length];

            for (i = 0; i < id.length; i++) {
                // Each new name is matched case-insensitively to the first child field carrying
                // it, so uploadTableInfo follows the order of the query result.
                for (k = 0; k < tf.fields.size(); k++) {
                    if (id[i]
                            .equalsIgnoreCase(((TableDefine) tf.fields.get(k)).uploadMainColName)) {
                        uploadTableInfo[i] = (TableDefine) tf.fields.get(k);
                        break;
                    }
                }
            }

            String colType = "020";

            // 得到主表关联的列表id,唯一一行
            str2 = "select id from xt_list where  id like '" + escapeLiteral(mtableName).replace("!", "!!").replace("%", "!%").replace("_", "!_")
                    + "!_List' escape '!'";
            id = SqlQuery.queryRows(str2);
            if (id == null || id.length < 1) {
                throw new Exception("主表的列表不存在");
            } else {
                lid = id[0];
            }

            for (i = 0; i < uploadTableInfo.length; i++) {
                String isSum = "0";
                String isRequired = "0";

                // Type 2 gives isSum 1 and isRequired 2, while any other type gives isSum 0 and
                // isRequired 1. In the insert, isRequired fills item_data_type and isSum fills
                // is_required_sum.
                if (uploadTableInfo[i].uploadMainColType
                        .equalsIgnoreCase("2")) {
                    isSum = "1";
                }
                if (uploadTableInfo[i].uploadMainColType
                        .equalsIgnoreCase("2")) {
                    isRequired = "2";
                } else {
                    isRequired = "1";
                }

                // Each item id is the list id, an underscore and the upload name. Items are type
                // 020, not a primary key and not hidden.
                str3 = "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,decimal_num)values('"
                        + lid
                        + "_"
                        + uploadTableInfo[i].uploadMainColName
                        + "','"
                        + lid
                        + "',"
                        + Integer.toString(position + i * 10)
                        + ",'"
                        + colType
                        + "','"
                        + escapeLiteral(mtableName)
                        + "','"
                        + uploadTableInfo[i].uploadMainColName
                        + "','"
                        + uploadTableInfo[i].uploadMainColTitle
                        + "','0','0','','"
                        + isRequired
                        + "','"
                        + isSum
                        + "','"
                        + uploadTableInfo[i].decimalNum
                        + "')";

                strList.add(str3);
            }

            for (i = 0; i < uploadTableInfo.length; i++) {
                // Keyword items are added only for upload columns of type 1.
                if (uploadTableInfo[i].uploadMainColType
                        .equalsIgnoreCase("1")) {
                    str3 = "insert into xt_list_keyword_item ( id,list_id,table_name,table_col_name ) values ( '"
                            + lid
                            + "_"
                            + uploadTableInfo[i].uploadMainColName
                            + "','"
                            + lid
                            + "','"
                            + escapeLiteral(mtableName)
                            + "','"
                            + uploadTableInfo[i].uploadMainColName + "' )";

                    strList.add(str3);
                }
            }

            /*
             * 需要在主表中添加字段
             */
            boolean needAdd = false;
            // The main name is pasted into the DDL, so it must pass isSafeIdentifier or the call
            // fails here.
            if (!isSafeIdentifier(mtableName))
                throw new Exception("主表名称不合法");
            str = "alter table  " + mtableName + "  add ";
            for (k = 0; k < uploadTableInfo.length; k++) {

                // A column is appended when TableMetaUtil.isColumnMissing returns false for it,
                // and needAdd puts a comma before every column but the first. For example: alter
                // table m add a numeric(16, 8) not null default 0 , b varchar(2000) not null
                // default ''.
                if (!TableMetaUtil.isColumnMissing(mtableName, uploadTableInfo[k].uploadMainColName)) {
                    if (needAdd)
                        str += " , ";
                    needAdd = true;
                    str += "   "
                            + uploadTableInfo[k].uploadMainColName + "   ";
                    if (uploadTableInfo[k].uploadMainColType
                            .equalsIgnoreCase("2"))
                        str += "numeric(16, 8)   not null default 0";
                    else
                        str += "  varchar(2000) not null default '' ";
                }
            }
            // The ALTER is queued only when at least one column was appended.
            if (needAdd) {
                strList.add(str);
            }
        }

        // The area updates, the zdzy update, the list items, the keyword items and the ALTER run
        // as one script, in that order.
        String[] strings = new String[strList.size()];
        strList.toArray(strings);

        // 运行执行脚本
        SqlUpdater.executeScript(strings);
    }

    /**
     * 从HTTP请求参数中读取主表和子表名称，执行子表上传字段配置。
     * 参数 tableName 为主表名，subTableName 为子表名。
     * 
     * @param request HTTP请求对象
     * @throws Exception 配置失败时抛出异常
     */
    public static void configureUploadFromRequest(HttpServletRequest request) throws Exception {
        String mTableName = request.getParameter("tableName");
        String sTableName = request.getParameter("subTableName");
        // A missing parameter arrives as null, which configureSubTableUpload rejects with an
        // exception.
        configureSubTableUpload(mTableName, sTableName);
    }
}
