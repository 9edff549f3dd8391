/*
 * Carries a reference from a sub-record page back to its main record, read from the _mainCN and
 * _mainID request parameters. fromRequest resolves the link columns through MasterSubLinkCache
 * and, when all of them are known, queries the main table for the linked value. The other static
 * helpers call fromRequest and turn the table name and id into hidden inputs or a query string, so
 * the reference is carried into the next request. Instances are plain mutable holders, and copy
 * duplicates all five fields.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

public final class MainRecordRef {
    public String mainTable;
    public String mainId;
    /**
     * Stays empty unless the lookup in fromRequest finds a row.
     */
    public String mainValue;
    /**
     * keyColumn and valueColumn stay null when fromRequest returns early because the parameter
     * names no other table.
     */
    public String valueColumn;
    public String keyColumn;

    public final MainRecordRef copy() {

        MainRecordRef copy = new MainRecordRef();
        copy.mainId = this.mainId;
        copy.mainTable = this.mainTable;
        copy.mainValue = this.mainValue;
        copy.keyColumn = this.keyColumn;
        copy.valueColumn = this.valueColumn;
        return copy;
    }

    public static MainRecordRef fromRequest(HttpServletRequest request,
            String table) throws Exception {

        MainRecordRef ref = new MainRecordRef();
        ref.mainTable = request.getParameter("_mainCN");
        // A blank _mainCN, or one equal to table ignoring case, means the page is itself the main
        // table, so all three values are blanked and no lookup happens.
        if (WebUtil.isBlank(ref.mainTable)
                || ref.mainTable.equalsIgnoreCase(table)) {
            ref.mainTable = ref.mainId = ref.mainValue = "";
            return ref;
        }
        ref.mainId = request.getParameter("_mainID");
        ref.mainValue = "";
        String mainTableName = ref.mainTable;
        String mainIdValue = ref.mainId;
        String mainKeyField = MasterSubLinkCache.findOwnerField(mainTableName, table);
        String mainValueField = MasterSubLinkCache.findValue(mainTableName, table);
        ref.keyColumn = mainKeyField;
        ref.valueColumn = mainValueField;
        // A missing id or an unresolved link column leaves mainValue empty but keeps the table and
        // id, so the hidden fields and query string still carry them.
        if (WebUtil.isBlank(mainTableName) || WebUtil.isBlank(mainIdValue)
                || WebUtil.isBlank(mainKeyField) || WebUtil.isBlank(mainValueField)) {
            return ref;
        }
        // With value column c, table t, key k and id 5 the text is: select c from t where k ='5'.
        String sql = "select " + mainValueField + " from "
                + mainTableName + " where " + mainKeyField
                + " ='" + WebUtil.escapeSqlQuote(mainIdValue) + "'";
        String[] rows = SqlQuery.queryRows(sql);
        if (rows == null || rows.length < 1) {
            return ref;
        }
        // queryRows returns a flat array, so index 0 is the value column of the first matching row
        // and any further rows are ignored.
        ref.mainValue = rows[0].trim();
        return ref;
    }

    /**
     * 取得主表记录参数的隐藏域 html 格式
     */
    public static String hiddenFieldsFor(HttpServletRequest request,
            String table) throws Exception {

        String result = "";
        MainRecordRef refs = MainRecordRef.fromRequest(request, table);
        // Nothing is emitted when fromRequest blanked the table, so a main-table page gets no
        // hidden fields.
        if (WebUtil.isBlank(refs.mainTable)) {
            return result;
        }
        result += "<input name=\"" + "_mainCN" + "\" value=\""
                + escapeAttr(refs.mainTable) + "\" type=hidden>\r\n";
        result += "<input name=\"" + "_mainID" + "\" value=\""
                + escapeAttr(refs.mainId) + "\" type=hidden>\r\n";
        return result;
    }

    /**
     * Escapes the five HTML-special characters for a double-quoted attribute; for example a"b<c
     * becomes a&quot;b&lt;c. String.valueOf turns null into the text null.
     */
    private static String escapeAttr(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public final String hiddenFields() {

        // Unlike hiddenFieldsFor, this writes both inputs even when the fields are blank.
        String result = "";
        result += "<input name=\"" + "_mainCN" + "\" value=\""
                + escapeAttr(mainTable) + "\" type=hidden>\r\n";
        result += "<input name=\"" + "_mainID" + "\" value=\""
                + escapeAttr(mainId) + "\" type=hidden>\r\n";
        return result;
    }

    public static String queryStringFor(HttpServletRequest request,
            String table) throws Exception {

        String result = "";
        // Gives the same pair as hiddenFieldsFor in query-string form, for example
        // _mainCN=orders&_mainID=12, or an empty string for a main-table page.
        MainRecordRef ref = MainRecordRef.fromRequest(request, table);
        if (WebUtil.isBlank(ref.mainTable)) {
            return result;
        }
        result += "_mainCN" + "=" + ref.mainTable;
        result += "&";
        result += "_mainID" + "=" + ref.mainId;
        return result;
    }

    public static String buildQueryString(String mainCN, String mainID)
            throws Exception {

        // Both values are required, so no partial pair is ever produced.
        if (WebUtil.isBlank(mainCN) || WebUtil.isBlank(mainID)) {
            return "";
        }
        String result = "";
        result += "_mainCN" + "=" + mainCN;
        result += "&";
        result += "_mainID" + "=" + mainID;
        return result;
    }

}
