/*
 * Holds one system column definition as a flat set of string flags and settings. load parses a
 * 41-value database row, trims every value, applies derived defaults, and normalises the sum flag
 * and the group code. buildInsertSql turns the current fields back into a delete-then-insert
 * script for the same id. Because it writes whatever the fields hold, the values produced by
 * load's normalisation are what get stored, not the raw row.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

// System column definition loaded from xt_tables_define_sys
public final class SysTableDefine {
    public String recordId;
    public String itemType      = "";
    public String rowIndex      = "";
    public String columnName    = "";
    public String displayName   = "";
    public String columnType    = "";
    public String defaultValue  = "";
    public String isRequired    = "";
    public String isUnique      = "";
    public String isIndex       = "";
    public String isPrimary     = "";
    public String isReadonly    = "";
    public String isHidden      = "";
    public String itemNoSourceId    = "";
    public String itemOptionSourceId = "";
    public String isQxBm        = "";
    public String isQxRy        = "";
    public String isAdd         = "";
    public String isUpdate      = "";
    public String isDetail      = "";
    public String isList        = "";
    public String isListKeywordItem = "";
    public String isListFilter  = "";
    public String isListOrder   = "";
    public String listOrderType = "";
    /**
     * These defaults hold only until load accepts a row, which overwrites them.
     */
    public String enabled       = "1";
    public String xtDefaultDefine = "";
    public String finalDefine   = "";
    public String multicolumnUnique = "";
    public String bdXmlx        = "";
    public String dateDemo      = "";
    public String autoKeyword   = "";
    public String isRequiredSum = "";
    public String uploadMainColName;
    public String uploadMainColTitle;
    public String uploadMainColType;
    public int    decimalNum;
    public String itemOptionSourceName;
    public String isPyzj        = "0";
    public String isTotalLine   = "0";
    /**
     * decimalNum and colLine are ints parsed with parseIntSafe and are written back as quoted text
     * by buildInsertSql.
     */
    public int    colLine       = 0;

    private void resolveDefaultGroup() {
        // Fills bdXmlx only when blank, checking in order: column type 3 gives 130, type 4 gives
        // 090, an option source gives 030, a number source gives 010, and anything else gives 020;
        // e.g. type 4 with an option source still gets 090.
        if (WebUtil.isBlank(bdXmlx)) {
            if (columnType.equalsIgnoreCase("3")) bdXmlx = "130";
            else if (columnType.equalsIgnoreCase("4")) bdXmlx = "090";
            else if (!WebUtil.isBlank(itemOptionSourceId)) bdXmlx = "030";
            else if (!WebUtil.isBlank(itemNoSourceId)) bdXmlx = "010";
            else bdXmlx = "020";
        }
    }

    // 从数据库记录中生成
    public final void load(String[] fields) {
        // Rows with fewer than 41 values are ignored and leave all fields unchanged; every value
        // is trimmed, so a null entry would throw.
        if (fields.length < 41)
            return;
        recordId            = fields[0].trim();
        // Only the type and the column name are lower-cased.
        itemType            = fields[1].trim().toLowerCase();
        rowIndex            = fields[2].trim();
        columnName          = fields[3].trim().toLowerCase();
        displayName         = fields[4].trim();
        columnType          = fields[5].trim();
        defaultValue        = fields[6].trim();
        isRequired          = fields[7].trim();
        isUnique            = fields[8].trim();
        isIndex             = fields[9].trim();
        isPrimary           = fields[10].trim();
        isReadonly          = fields[11].trim();
        isHidden            = fields[12].trim();
        itemNoSourceId      = fields[13].trim();
        itemOptionSourceId  = fields[14].trim();//选项集来源id
        isQxBm              = fields[15].trim();
        isQxRy              = fields[16].trim();
        isAdd               = fields[17].trim();
        isUpdate            = fields[18].trim();
        isDetail            = fields[19].trim();
        isList              = fields[20].trim();
        isListKeywordItem   = fields[21].trim();
        isListFilter        = fields[22].trim();
        isListOrder         = fields[23].trim();
        listOrderType       = fields[24].trim();
        enabled             = fields[25].trim();
        xtDefaultDefine     = fields[26].trim();
        finalDefine         = fields[27].trim();

        // The default value is taken from xtDefaultDefine first, then finalDefine, then column 6;
        // e.g. 0, blank and today in columns 6, 26 and 27 leave defaultValue as today.
        if (! WebUtil.isBlank(fields[26])) {
            defaultValue = fields[26].trim();
        }
        else if (! WebUtil.isBlank(fields[27])) {
            defaultValue = fields[27].trim();
        }

        multicolumnUnique   = fields[28].trim();
        bdXmlx              = fields[29].trim();
        dateDemo            = fields[30].trim();
        autoKeyword         = fields[31].trim();
        isRequiredSum       = fields[32].trim();
        uploadMainColName   = fields[33].trim();
        uploadMainColTitle  = fields[34].trim();
        uploadMainColType   = fields[35].trim();
        decimalNum          = WebUtil.parseIntSafe(fields[36].trim());
        itemOptionSourceName= fields[37].trim();
        isPyzj              = fields[38].trim();
        isTotalLine         = fields[39].trim();
        colLine             = WebUtil.parseIntSafe(fields[40].trim());

        // 当选项集来源id为空，并且缺省值为"getuserbm", "getuserid" 按缺省值来处理
        if (WebUtil.isBlank(itemOptionSourceId)) {
            if (defaultValue.equalsIgnoreCase("getuserbm")) {
                itemOptionSourceId = "000";
            }
            else if (defaultValue.equalsIgnoreCase("getuserid")) {
                itemOptionSourceId = "001";
            }
        }

        // 只有字段类型为2或6时才保留合计标志
        if (columnType.equalsIgnoreCase("2") || columnType.equalsIgnoreCase("6")) {
            if (isRequiredSum.equalsIgnoreCase("1")) {
                isRequiredSum = "1";
            }
            else {
                isRequiredSum = "0";
            }
        }
        else {
            isRequiredSum = "0";
        }

        // Must run last: itemOptionSourceId may just have been set to 000 or 001, so such a column
        // with a blank group code gets 030.
        resolveDefaultGroup();
    }

    /**
     * Builds the script but does not execute it: a delete of any row with recordId, then an
     * insert, each ending in CRLF, so running the script replaces the row.
     */
    public final String buildInsertSql() {
        String script;
        script = "";
        String lineSep = "\r\n";
        script += "delete xt_tables_define_sys where id = '" + recordId + "'" + lineSep;
        String sql = "";
        sql += "insert into xt_tables_define_sys ";
        sql += "(id                      ";
        sql += ",sys_item_type              ";
        sql += ",row_index               ";
        sql += ",colume_name             ";
        sql += ",display_name            ";
        sql += ",colume_type             ";
        sql += ",default_value           ";
        sql += ",is_required             ";
        sql += ",is_unique               ";
        sql += ",is_index                ";
        sql += ",is_primary              ";
        sql += ",is_readonly             ";
        sql += ",is_hidden               ";
        sql += ",item_no_source_id       ";
        sql += ",item_option_source_id   ";
        sql += ",is_qx_bm                ";
        sql += ",is_qx_ry                ";
        sql += ",is_add                  ";
        sql += ",is_update               ";
        sql += ",is_detail               ";
        sql += ",is_list                 ";
        sql += ",is_list_keyword_item    ";
        sql += ",is_list_filter          ";
        sql += ",is_list_order           ";
        sql += ",list_order_type         ";
        sql += ",enabled                 ";
        sql += ",xtdefaultdefine         ";
        sql += ",finaldefine             ";
        sql += ",multicolumn_unique      ";
        sql += ",bdxmlx      ";
        sql += ",datedemo    ";
        // The tab characters in the column list are plain whitespace inside the SQL text.
        sql += ",autokeyword\t\t  ";
        sql += ",is_required_sum         ";
        sql += ",upload_main_col_name\t  ";
        sql += ",upload_main_col_title\t  ";
        sql += ",upload_main_col_type\t  ";
        sql += ",decimal_num\t  ";
        sql += ",item_option_source_name\t  ";
        sql += ",is_pyzj,is_total_line,col_line)";
        // Values follow the same order as the 41 column names above, so adding a column means
        // adding its value at the same position.
        sql += "values(";
        sql += "'" + recordId + "',";
        sql += "'" + itemType + "',";
        sql += "'" + rowIndex + "',";
        sql += "'" + columnName + "',";
        sql += "'" + WebUtil.escapeSqlQuote(displayName) + "',";
        sql += "'" + columnType + "',";
        sql += "'" + WebUtil.escapeSqlQuote(defaultValue) + "',";
        sql += "'" + isRequired + "',";
        sql += "'" + isUnique + "',";
        sql += "'" + isIndex + "',";
        sql += "'" + isPrimary + "',";
        sql += "'" + isReadonly + "',";
        sql += "'" + isHidden + "',";
        sql += "'" + itemNoSourceId + "',";
        sql += "'" + itemOptionSourceId + "',";
        sql += "'" + isQxBm + "',";
        sql += "'" + isQxRy + "',";
        sql += "'" + isAdd + "',";
        sql += "'" + isUpdate + "',";
        sql += "'" + isDetail + "',";
        sql += "'" + isList + "',";
        sql += "'" + isListKeywordItem + "',";
        sql += "'" + isListFilter + "',";
        sql += "'" + isListOrder + "',";
        sql += "'" + listOrderType + "',";
        sql += "'" + enabled + "',";
        sql += "'" + WebUtil.escapeSqlQuote(xtDefaultDefine) + "',";
        sql += "'" + finalDefine + "',";
        sql += "'" + multicolumnUnique + "',";
        sql += "'" + bdXmlx + "',";
        sql += "'" + dateDemo + "',";
        sql += "'" + autoKeyword + "',";
        sql += "'" + isRequiredSum + "',";
        sql += "'" + uploadMainColName + "',";
        sql += "'" + uploadMainColTitle + "',";
        sql += "'" + uploadMainColType + "',";
        // The int fields are quoted like the rest, e.g. decimalNum 2 is written as '2'.
        sql += "'" + decimalNum + "',";
        sql += "'" + itemOptionSourceName + "',";
        sql += "'" + isPyzj + "',";
        sql += "'" + isTotalLine + "',";
        sql += "'" + colLine + "'";
        sql += ")";
        script += sql + lineSep;
        return script;
    }
}
