/*
 * Models one action link shown on the rows of a list page; load fills it from a database row and
 * copy duplicates it. existsInTable decides whether the action applies to a record: it substitutes
 * the user and department ids into the stored condition and checks that the record still matches
 * in the database. renderLink and its helper renderAnchor build an HTML anchor from the loaded
 * fields. The anchor's query string carries the module id, an optional record id and extra
 * parameters, and its label is text or an image depending on iconMode.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

final public class ListMenuAction {

    String menuId;
    String title;
    String target;
    String moduleId;
    String labelOverride;
    String openInNewWindow;
    String iconMode;
    String extraParam;
    String confirmAction;
    String url;
    String roleCode;
    String paramKey;
    String stamp;
    String label;
    String iconUrl;
    String whereClause;
    String groupKey;
    String altIconUrl;
    String typeCode;
    /**
     * These defaults stay in place when load finds the matching row values blank, so keyColumn
     * remains "id" and sortColumn remains empty.
     */
    String keyColumn    = "id";
    String sortColumn   = "";
    String tempSqlId;
    String listReturnId = "";

    // 判断菜单的可用性
    public final boolean existsInTable(String tableName, String recId, String userId, String deptId) throws Exception {
        // A blank condition, table or record id means the action is unrestricted, so no query runs
        // and true is returned.
        if (WebUtil.isBlank(whereClause) || WebUtil.isBlank(tableName)|| WebUtil.isBlank(recId))
            return true;
        // 占位符不在可替换的标签内时替换不会改变文本，此时停止
        String whereClause = this.whereClause;
        // before starts at null so the equality guard cannot end the loop before the first
        // replacement attempt.
        String before = null;
        while (whereClause.indexOf("sysuseridvalue") > 0 && !whereClause.equals(before)) {
            before = whereClause;
            whereClause = WebUtil.replaceHtmlTagBefore(whereClause, "sysuseridvalue", userId);
        }
        // Reset so the department loop gets its own first pass instead of comparing against the
        // user loop's last text.
        before = null;
        while (whereClause.indexOf("sysbmidvalue") > 0 && !whereClause.equals(before)) {
            before = whereClause;
            whereClause = WebUtil.replaceHtmlTagBefore(whereClause, "sysbmidvalue", deptId);
        }

        // The record id is quote-escaped and the substituted condition is wrapped in parentheses
        // so an OR inside it stays tied to this record; e.g. recId 42 and condition a=1 or b=2
        // give where id='42' and (a=1 or b=2).
        String sql = " select top 1 id from " + tableName + " where id='" + WebUtil.escapeSqlQuote(recId) + "' " + "and (" +  whereClause + ")";
        String[] fields = SqlQuery.queryRows(sql);
        // Any returned value means the record satisfies the condition; a null or empty result
        // yields false.
        if (fields != null && fields.length >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Field-by-field duplicate; listReturnId is not carried over, so the copy keeps its empty
     * default.
     */
    public final ListMenuAction copy()  {
        ListMenuAction mac = new ListMenuAction();
        mac.menuId           = menuId;
        mac.title            = title;
        mac.target           = target;
        mac.moduleId         = moduleId;
        mac.labelOverride    = labelOverride;
        mac.openInNewWindow  = openInNewWindow;
        mac.iconMode         = iconMode;
        mac.extraParam       = extraParam;
        mac.confirmAction    = confirmAction;
        mac.url              = url;
        mac.roleCode         = roleCode;
        mac.paramKey         = paramKey;
        mac.label            = label;
        mac.iconUrl          = iconUrl;
        mac.whereClause      = whereClause;
        mac.groupKey         = groupKey;
        mac.altIconUrl       = altIconUrl;
        mac.typeCode         = typeCode;
        mac.keyColumn        = keyColumn;
        mac.sortColumn       = sortColumn;
        mac.tempSqlId        = tempSqlId;
        mac.stamp            = stamp;
        return mac;
    }

    // 从数据库记录中生成
    public final void load(String[] fields) {
        String stamp = ObjectCache.getMode();
        // Rows with fewer than 20 values are ignored and leave every field as it was.
        if (fields.length < 20)
            return;
        menuId                  = fields[0];
        title                   = fields[1];
        target                  = fields[2];
        moduleId                = fields[3];
        labelOverride           = fields[4];    // 标签覆盖
        openInNewWindow         = fields[5];    // 是否新开页面
        iconMode                = fields[6];    // 图标模式
        extraParam              = fields[7];    // 扩展参数
        confirmAction           = fields[8];
        url                     = fields[9];
        roleCode                = fields[10];
        paramKey                = fields[11];
        label                   = fields[12];
        iconUrl                 = fields[13];
        whereClause              = fields[14];
        groupKey                = fields[15];
        altIconUrl              = fields[16];
        typeCode                = fields[17];
        this.stamp              = stamp;
        // Non-blank trailing columns are trimmed and replace the declared defaults; blank ones
        // leave them alone.
        if (! WebUtil.isBlank(fields[18]))
            keyColumn = fields[18].trim();
        if (! WebUtil.isBlank(fields[19]))
            sortColumn  = fields[19].trim();
        if (WebUtil.isBlank(labelOverride) == false) {
            label = labelOverride;
        }
    }

    /**
     * With a blank table or action file name the anchor is built directly. Otherwise ModuleCache
     * must return a non-null module, because its iconCode is read, and the same anchor is built in
     * both iconCode cases.
     */
    public final String renderLink(String recId, String tableName, String actionFileName, String extraParam, String confirmMessage) throws Exception {
        if (WebUtil.isBlank(tableName) || WebUtil.isBlank(actionFileName)) {
            return renderAnchor(recId,extraParam,confirmMessage);
        }
        new MenuItem();
        MenuItem menuItem = null;
        menuItem = ModuleCache.getModule(actionFileName);
        if (WebUtil.isBlank(menuItem.iconCode)) {
            return renderAnchor(recId,extraParam,confirmMessage);
        }
        else {
            return renderAnchor(recId,extraParam,confirmMessage);
        }
    }

    private String renderAnchor(String recId, String extraParam, String confirmMessage) throws Exception {
        String linkBody = "";
        String linkLabel  = "";
        // iconMode must be non-null; "0" shows the label text, "1" the iconUrl image, and any
        // other value the altIconUrl image.
        if (iconMode.trim().equalsIgnoreCase("0")) {
            linkLabel = label;
        }
        else if (iconMode.trim().equalsIgnoreCase("1")) {
            linkLabel = "<img src ='" + iconUrl + "' boder='0'>";
        }
        else {
            linkLabel = "<img src ='" + altIconUrl + "' boder='0'>";
        }
        // Without a url the anchor points at # and gets no query string, so recId, extraParam and
        // the new-window flag are not passed.
        if (WebUtil.isBlank(url)) {
            linkBody = "<a href='#'";
        } else {
            linkBody = "<a href='" + url;
            // linkBody starts with the href prefix, so any ? in url gives pos > 0 and modul_id
            // joins with &; e.g. url list.jsp?t=1, module M5, recId 7 and other values blank give
            // <a href='list.jsp?t=1&modul_id=M5&id=7'.
            int pos = linkBody.indexOf("?");         // 是否已有查询字符串
            if (pos > 0) {
                linkBody = linkBody + "&modul_id=" + moduleId;
            }
            else {
                linkBody = linkBody + "?modul_id=" + moduleId;
            }
            if (!WebUtil.isBlank(tempSqlId)) {
                linkBody += "&tempSqlId=" + tempSqlId;
            }
            if (!WebUtil.isBlank(recId))
                linkBody += "&id=" + recId;
            if (!WebUtil.isBlank(extraParam))
                linkBody += "&" + extraParam;
            if (!WebUtil.isBlank(openInNewWindow) && openInNewWindow.trim().equalsIgnoreCase("1")) {
                linkBody += "&is_new_window=1";
            }
            if (!WebUtil.isBlank(listReturnId))
                linkBody += "&listretid=" + listReturnId;
            linkBody += "'";
        }
        CountReportBuilder.ensureCountItemsLoaded();
        // confirmDelete and confirmZuoFei get the caller's confirmMessage in double quotes; any
        // other confirmAction becomes the onclick expression as stored.
        if (! WebUtil.isBlank(confirmAction)) {
            if (confirmAction.indexOf("confirmDelete") >= 0){
                linkBody += "onclick='return confirmDelete(\"" + confirmMessage + "\");'";
            }
            else if (confirmAction.indexOf("confirmZuoFei") >= 0){
                linkBody += "onclick='return confirmZuoFei(\"" + confirmMessage + "\");'";
            }
            else {
                linkBody += "onclick='return " + confirmAction + "'";
            }
        }
        String html = "";
        // Only the value 1, ignoring case and surrounding spaces, opens the link in a new window;
        // both forms carry the bill_list_menu_link class.
        if (! WebUtil.isBlank(openInNewWindow) && openInNewWindow.trim().equalsIgnoreCase("1")) {
            html =  linkBody + " target= _blank class=\"bill_list_menu_link\">" + linkLabel + "</a>";
        }
        else {
            html =  linkBody  + " class=\"bill_list_menu_link\">" + linkLabel + "</a>";
        }
        return html;
    }
}
