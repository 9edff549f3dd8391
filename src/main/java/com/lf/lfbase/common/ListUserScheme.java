/*
 * Holds a user's saved display scheme for one list within a module, stored in
 * xt_list_user_later_scheme and keyed by list, user and module. One constructor takes the values
 * directly; the other loads the stored row and leaves every field as "" when none exists. save
 * replaces the row with a delete and an insert sent as one batch.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 描述：   列表的用户方案<p>
 */
public final class ListUserScheme {
    public String listId = "";
    public String userId = "";
    public String templateId = "";
    public String defaultValue = "";
    public String modulId = "";

    public ListUserScheme(String listId, String userId, String displayFormatId, String hiddenFlag, String modulId) {
        this.listId = listId;
        this.userId = userId;
        this.templateId = displayFormatId;
        this.defaultValue = hiddenFlag;
        this.modulId = modulId;
    }

    public ListUserScheme(String listId, String userId, String modulId) throws Exception {
        String stmt = "select list_id,yh_id,template_id,default_value,modul_id from xt_list_user_later_scheme  where"
                + " list_id = '" + quote(listId) + "' and yh_id = '" + quote(userId) + "'"
                + " and modul_id = '" + quote(modulId) + "'";
        String[] row = null;
        // queryRows returns a flat array, and only its first five values, one row's columns, are
        // used.
        row = SqlQuery.queryRows(stmt);
        if (row != null && row.length > 0) {
            this.listId = row[0];
            this.userId = row[1];
            this.templateId = row[2];

            this.defaultValue = row[3];
            this.modulId = row[4];
        }
    }

    /**
     * A serial id is generated first but returned only on success. A blank listId or userId
     * returns "" and writes nothing.
     */
    public String save() throws Exception {
        String id = WebUtil.generateSerialId();
        if (WebUtil.isBlank(this.listId) || (WebUtil.isBlank(this.userId))) {
            return "";
        }
        String sqlStmt = " delete xt_list_user_later_scheme where list_id = '" + quote(this.listId) + "' and yh_id = '" + quote(this.userId) + "'"
                + " and modul_id = '" + quote(this.modulId) + "' \r\n";
        sqlStmt += "insert xt_list_user_later_scheme (id,list_id,yh_id,template_id,default_value,modul_id) "
                + " values ('" + id + "','" + quote(this.listId) + "',"
                + "'" + quote(this.userId) + "'" + ","
                + "'" + quote(this.templateId) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.defaultValue) + "'" + ","
                + "'" + quote(this.modulId) + "') ";
        SqlUpdater.executeUpdate(sqlStmt);
        return id;
    }

    /**
     * Null stays null, and Java string concatenation then writes it as the text null inside the
     * quotes.
     */
    private static String quote(String value) {
        return value == null ? null : WebUtil.escapeSqlQuote(value);
    }
}
