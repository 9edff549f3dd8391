/*
 * Holds one field definition row of xt_uword_define_colume and the static routines that move these
 * rows between the database and ArrayLists of UserColumn. loadColumns reads a parent's rows by
 * position, and markCreatedColumns sets isCreate by checking names against the real table's
 * metadata. saveColumns replaces all rows of a parent in one batch. initColumn fills in a new
 * column's id, order and generated column name. buildGrantScripts builds permission delete/insert
 * scripts for a module prefix and also stores them through SpecialDbScripts.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.create.SpecialDbScripts;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;
import java.sql.SQLException;
import java.util.ArrayList;

public final class UserColumn implements Comparable {

    /**
     * These defaults apply only to columns built in code; loadColumns overwrites every field
     * except matchFlag.
     */
    public UserColumn() {
        columnType = "1";
        decimalNum = "2";
        itemType = "";
        isRequired = "0";
        isUnique = "0";
        optionValue = "";
        isRequiredSum = "0";
        isCreate = "0";
        xtDefaultDefine = "";
        finalDefine = "";
        itemOptionSourceId = "";
        sortOrder = 0;
        new LowerCaseMap();
        matchFlag = 0;
    }

    public final void initColumn(String name, String parentId, int order)
            throws Exception, SQLException {
        id = WebUtil.generateSerialId();
        fid = parentId;
        // Orders step by ten, so order 3 gives "30" and leaves room to insert rows between
        // neighbours.
        rowIndex = String.valueOf(order * 10);
        PinyinInitials pinyininitials = new PinyinInitials();
        columnName = "wus_" + pinyininitials.convertToInitials(name).toLowerCase();
        // Names longer than 10 characters are cut to their first 9; "wus_abcdefg" (11 characters)
        // becomes "wus_abcde".
        if (columnName.length() > 10) {
            columnName = columnName.substring(0, 9);
        }
        displayName = name;
    }

    public static ArrayList loadColumns(String parentId)
            throws Exception {
        // select * is mapped by position below, so the table's column order must match the 17
        // indexes used in the loop.
        String rows[] = SqlQuery.queryRows("select * from xt_uword_define_colume where fid = '" + parentId + "' order by row_index ");
        ArrayList columns = new ArrayList();
        // the result comes back flattened, 17 values per row
        for (int i = 0; i < rows.length / 17; i++) {
            UserColumn usercolumn;
            (usercolumn = new UserColumn()).id = rows[i * 17 + 0];
            usercolumn.fid = rows[i * 17 + 1];
            usercolumn.rowIndex = rows[i * 17 + 2];
            usercolumn.columnName = rows[i * 17 + 3];
            usercolumn.displayName = rows[i * 17 + 4];
            usercolumn.columnType = rows[i * 17 + 5];
            usercolumn.decimalNum = rows[i * 17 + 6];
            usercolumn.itemType = rows[i * 17 + 7];
            usercolumn.isRequired = rows[i * 17 + 8];
            usercolumn.isUnique = rows[i * 17 + 9];
            usercolumn.optionValue = rows[i * 17 + 10];
            usercolumn.isRequiredSum = rows[i * 17 + 11];
            usercolumn.isCreate = rows[i * 17 + 12];
            usercolumn.xtDefaultDefine = rows[i * 17 + 13];
            usercolumn.finalDefine = rows[i * 17 + 14];
            usercolumn.itemOptionSourceId = rows[i * 17 + 15];
            usercolumn.sortOrder = WebUtil.parseIntSafe(rows[i * 17 + 16]);
            columns.add(usercolumn);
        }
        return columns;
    }

    public static void markCreatedColumns(ArrayList columns, String tableName)
            throws Exception {
        // Every flag is reset first, so when the table name is blank or has no metadata, all
        // columns end up "0".
        for (int i = 0; i < columns.size(); i++) {
            ((UserColumn) columns.get(i)).isCreate = "0";
        }

        if (WebUtil.isBlank(tableName)) {
            return;
        }
        TableDefinition tabledefinition;
        if ((tabledefinition = TableMetaUtil.getTableInfo(tableName)) == null) {
            return;
        }
        for (int j = 0; j < columns.size(); j++) {
            if (WebUtil.isBlank(((UserColumn) columns.get(j)).columnName)) {
                continue;
            }
            boolean flag = false;
            // Matching ignores case; a column counts as created if any field of the table has the
            // same name.
            for (int i = 0; i < tabledefinition.fields.size(); i++) {
                if (((UserColumn) columns.get(j)).columnName.equalsIgnoreCase(((TableDefine) tabledefinition.fields.get(i)).columnName)) {
                    flag = true;
                    break;
                }
            }

            if (flag) {
                ((UserColumn) columns.get(j)).isCreate = "1";
            }
        }

    }

    public static boolean hasDisplayName(String name, ArrayList columns)
            throws Exception, SQLException {
        for (int i = 0; i < columns.size(); i++) {
            // Only the first case-insensitive match is touched and gets matchFlag 0; a null name
            // matches nothing, because equalsIgnoreCase(null) is false.
            if (((UserColumn) columns.get(i)).displayName.equalsIgnoreCase(name)) {
                ((UserColumn) columns.get(i)).matchFlag = 0;
                return true;
            }
        }

        return false;
    }

    public static void saveColumns(ArrayList columns)
            throws Exception, SQLException {
        String sql = "";
        // An empty list returns before any delete, so existing rows for the parent stay as they
        // are.
        if (columns.size() < 1) {
            return;
        }
        // The delete uses only the first column's fid, so all columns in the list are expected to
        // share one parent.
        sql = sql + "delete  xt_uword_define_colume where fid = '" + ((UserColumn) columns.get(0)).fid + "'";
        for (int i = 0; i < columns.size(); i++) {
            // The insert lists 16 columns; sortOrder and matchFlag are not stored.
            sql = sql + "\tinsert xt_uword_define_colume\t(";
            sql = sql + "id                       ,";
            sql = sql + "fid               \t,";
            sql = sql + "row_index                ,";
            sql = sql + "colume_name              ,";
            sql = sql + "display_name             ,";
            sql = sql + "colume_type              ,";
            sql = sql + "decimal_num              ,";
            sql = sql + "item_type                ,";
            sql = sql + "is_required              ,";
            sql = sql + "is_unique                ,";
            sql = sql + "option_value             ,";
            sql = sql + "is_required_sum          ,";
            sql = sql + "is_create                ,";
            sql = sql + "xtdefaultdefine          ,";
            sql = sql + "finaldefine              ,";
            sql = sql + "item_option_source_id  )";
            sql = sql + "\tvalues (\t                 ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).id) + "',\t         ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).fid) + "',\t         ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).rowIndex) + "',               ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).columnName) + "',               ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).displayName) + "',               ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).columnType) + "',               ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).decimalNum) + "',               ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).itemType) + "',               ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).isRequired) + "',               ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).isUnique) + "',               ";
            sql = sql + "  '" + quoteValue(((UserColumn) columns.get(i)).optionValue) + "',         ";
            sql = sql + "  '" + quoteValue(((UserColumn) columns.get(i)).isRequiredSum) + "',         ";
            sql = sql + "  '" + quoteValue(((UserColumn) columns.get(i)).isCreate) + "',         ";
            sql = sql + "  '" + quoteValue(((UserColumn) columns.get(i)).xtDefaultDefine) + "',         ";
            sql = sql + "  '" + quoteValue(((UserColumn) columns.get(i)).finalDefine) + "',         ";
            sql = sql + "\t'" + quoteValue(((UserColumn) columns.get(i)).itemOptionSourceId) + "' ) \r\n";
        }

        // Deleting and re-inserting all go in one string, so they are sent in a single call.
        SqlUpdater.executeUpdate(sql);
    }

    private static String quoteValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static String[] buildGrantScripts(String modulPrefix, String defineId)
            throws Exception {
        String scripts[] = new String[2];
        String deleteSql = "";
        String insertSql = "";
        String lineBreak = "\r\n";
        // Each module list starts with a fixed entry; for prefix "m", allModuls is
        // '111111','m_addModul','m_deleteModul','m_modifyModul','111111','m_countModul','m_detailModul','m_listModul','m_printBillModul'.
        String editModuls = "'111111'";
        String viewModuls = "'111111'";
        editModuls = editModuls + ",'" + modulPrefix + "_addModul'";
        editModuls = editModuls + ",'" + modulPrefix + "_deleteModul'";
        editModuls = editModuls + ",'" + modulPrefix + "_modifyModul'";
        viewModuls = viewModuls + ",'" + modulPrefix + "_countModul'";
        viewModuls = viewModuls + ",'" + modulPrefix + "_detailModul'";
        viewModuls = viewModuls + ",'" + modulPrefix + "_listModul'";
        String allViewModuls = viewModuls + ",'" + modulPrefix + "_printBillModul'";
        String allModuls = editModuls + "," + allViewModuls;
        // groups with query rights only, without maintenance rights
        String queryGroups;
        String queryGroupIds[];
        // LIKE '%'+id+'%' is a substring test on the define's cxgw text; groups that also appear
        // in sjwhgw are left out, so query-only groups remain.
        if ((queryGroupIds = SqlQuery.queryRows(queryGroups = "select id from xt_qxz where (select cxgw from xt_uword_define  where id = '" + defineId + "') like '%'+id +'%' and id not in (select id from xt_qxz where " + " (select sjwhgw from xt_uword_define where id = '" + defineId + "') like '%'+id +'%')")) == null) {
            queryGroups = "'111111111'";
        } else {
            queryGroups = "'111111111'";
        }
        // The null guard keeps the loop safe from a missing result, leaving just the fixed leading
        // entry in the IN list.
        for (int i = 0; queryGroupIds != null && i < queryGroupIds.length; i++) {
            queryGroups = queryGroups + ",'" + queryGroupIds[i] + "'";
        }

        // groups with maintenance rights
        String maintainGroups;
        String maintainGroupIds[];
        if ((maintainGroupIds = SqlQuery.queryRows("select id from xt_qxz where (select sjwhgw from xt_uword_define where id = '" + defineId + "') like '%'+id +'%'")) == null) {
            maintainGroups = "'111111111'";
        } else {
            maintainGroups = "'111111111'";
        }
        for (int j = 0; maintainGroupIds != null && j < maintainGroupIds.length; j++) {
            maintainGroups = maintainGroups + ",'" + maintainGroupIds[j] + "'";
        }

        // Query-only groups get the view and print modules, and maintain groups get all modules;
        // the delete targets the same a.id+b.id keys the insert creates, so running both replaces
        // the rows.
        if (queryGroupIds != null && queryGroupIds.length > 0) {
            deleteSql = deleteSql + " delete  xt_qxz_qx where id in (  select a.id+b.id from xt_qxz a,xt_modul b where a.id in  (" + queryGroups + ") and b.id in (" + allViewModuls + ")) " + lineBreak;
            insertSql = insertSql + " insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx)  select a.id+b.id,a.id,b.id,'4','','' from xt_qxz a,xt_modul b   where a.id in (" + queryGroups + ") and b.id in (" + allViewModuls + ") " + lineBreak;
        }
        if (maintainGroupIds != null && maintainGroupIds.length > 0) {
            deleteSql = deleteSql + " delete  xt_qxz_qx where id in (  select a.id+b.id from xt_qxz a,xt_modul b where a.id in  (" + maintainGroups + ") and b.id in (" + allModuls + ")) " + lineBreak;
            insertSql = insertSql + "insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx)  select a.id+b.id,a.id,b.id,'4','','' from xt_qxz a,xt_modul b   where a.id in (" + maintainGroups + ") and b.id in (" + allModuls + ") " + lineBreak;
        }
        // Both scripts stay empty strings when neither query returns any rows.
        scripts[0] = deleteSql;
        scripts[1] = insertSql;
        // Any script already stored under this prefix's name is deleted before saving, so one
        // entry per prefix remains.
        SpecialDbScripts.deleteScriptByName("[" + modulPrefix + "]特殊挂接");
        SpecialDbScripts.saveScript("[" + modulPrefix + "]特殊挂接", "[" + modulPrefix + "]特殊挂接", deleteSql, insertSql);
        return scripts;
    }

    /**
     * The comparison is negated, so sorting orders by displayName descending; "b" sorts before
     * "a".
     */
    public final int compareTo(Object obj) {
        return -1 * displayName.compareTo(((UserColumn) obj).displayName);
    }

    public String id;
    public String fid;
    public String rowIndex;
    public String columnName;
    public String displayName;
    public String columnType;
    public String decimalNum;
    public String itemType;
    public String isRequired;
    public String isUnique;
    public String optionValue;
    public String isRequiredSum;
    /**
     * Holds "1" only after markCreatedColumns finds this columnName in the table's fields,
     * otherwise "0".
     */
    public String isCreate;
    public String xtDefaultDefine;
    public String finalDefine;
    public String itemOptionSourceId;
    public int sortOrder;
    /**
     * Starts at 0 and is set to 0 again by hasDisplayName on the matching column.
     */
    public int matchFlag;
}
