/*
 * Carries a filter template from loading to use. A template is loaded from the database with its
 * items or built from a list model, and gets its values from the request (initItems) or from a
 * stored value string (applyValues). It then yields HTML filter rows, popup scripts, an SQL where
 * clause and a summary. defaultValueString and applyValues share the FilterItem string format, so
 * a value set written by one can be read back by the other.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;


/**
 * A filter template: an id, the list it belongs to, a type, and an ordered list of FilterTemplateItem
 * items. It is stored as one xt_list_filter_template row plus sub rows written by each item.
 */
public final class FilterTemplate {
    public String templateId = "";
    public String listId = "";
    public String type = "";
    /**
     * Holds FilterTemplateItem objects. Their order is the order of rendering, of where-clause
     * terms and of saving.
     */
    public ArrayList items = new ArrayList();

    /**
     * Copies the header fields and copies each item through its own copy method, so TemplateCache
     * can hand out instances that callers may change without touching the cached one.
     */
    public final FilterTemplate copy() {
        FilterTemplate tmp = new FilterTemplate(this.templateId, this.listId, this.type);

        for (int i = 0; i < this.items.size(); i++) {
            tmp.items.add(((FilterTemplateItem) this.items.get(i)).copy());
        }
        return tmp;
    }

    public FilterTemplate(String templateId, String listId, String type) {
        this.templateId = templateId;
        this.listId = listId;
        this.type = type;
        this.items = new ArrayList();
    }

    public final void addItem(ListModel model) {
        FilterTemplateItem.bindDefinitions(this.items, model);
    }

    public final String save() throws Exception {
        String CRLF = "\r\n";
        String sql = "";

        // A blank id gets a new serial id, which save returns so that a caller creating a template
        // learns it.
        if (WebUtil.isBlank(templateId)) this.templateId = WebUtil.generateSerialId();

        // The old header and sub rows are deleted before the new ones are inserted, and all
        // statements are sent together in one executeUpdate call.
        sql = sql + "" + " delete xt_list_filter_template where id = " + "'" + sqlText(templateId) + "'" + CRLF;
        sql = sql + " delete xt_list_filter_template_sub where template_id = '" + sqlText(templateId) + "'" + CRLF;

        sql = sql + "insert xt_list_filter_template "
                + " ( id,list_id,type) values "
                + "('" + sqlText(templateId)
                + "','" + sqlText(this.listId)
                + "','" + sqlText(this.type) + "') " + CRLF;

        for (int i = 0; i < this.items.size(); i++) {
            // The second argument grows by 10 per position: 0, 10 and 20 for the first three
            // items.
            sql = sql + ((FilterTemplateItem) this.items.get(i)).buildInsertSql(templateId, i * 10) + CRLF;
        }

        SqlUpdater.executeUpdate(sql);
        return templateId;
    }

    public FilterTemplate(String pTemplateId) throws Exception {
        if (!WebUtil.isBlank(pTemplateId)) {
            String sql = "select id,list_id,type from xt_list_filter_template where id = '" + sqlText(pTemplateId) + "'";
            // The result is flat, so the first row's id, list_id and type sit at indexes 0 to 2.
            // When no row matches, the fields keep their "" defaults, but the items are still
            // loaded for the given id.
            String[] results = SqlQuery.queryRows(sql);
            if (results != null && results.length > 0) {
                this.templateId = results[0];
                this.listId = results[1];
                this.type = results[2];
            }
        }
        this.items = FilterTemplateItem.loadItems(pTemplateId);
    }

    /**
     * For each item, the first parsed entry whose key matches the item id and whose operator
     * matches the item type (ignoring case) supplies the values; items with no match keep what
     * they had.
     */
    public final void applyValues(String strValues) {
        ArrayList fetchValues = FilterItem.parseList(strValues);

        for (int i = 0; i < this.items.size(); i++) {
            FilterTemplateItem thisitem = (FilterTemplateItem) this.items.get(i);
            for (int j = 0; j < fetchValues.size(); j++) {
                FilterItem fetchValue = (FilterItem) fetchValues.get(j);
                if (thisitem.itemId.equalsIgnoreCase(fetchValue.key)
                        && thisitem.type.equalsIgnoreCase(fetchValue.operator)) {
                    thisitem.copyValuesFrom(fetchValue);
                    break;
                }
            }
        }
    }

    public final String buildRows(HttpServletRequest requst) throws Exception {
        String sHtml = "";
        String CRLF = " \r\n ";
        int count = 0;

        // Items with no definition, or whose HTML comes out blank, are logged to standard output
        // and skipped without being counted.
        for (int i = 0; (this.items != null) && (i < this.items.size()); i++) {
            if (((FilterTemplateItem) this.items.get(i)).definition == null) {
                System.out.println(((FilterTemplateItem) this.items.get(i)).itemId + ":"
                        + ((FilterTemplateItem) this.items.get(i)).firstInputName + "的格式定义是旧版本的需要重新创建!");
                continue;
            }
            String html = ((FilterTemplateItem) this.items.get(i)).buildFilterHtml(requst);

            if (WebUtil.isBlank(html)) {
                System.out.println(((FilterTemplateItem) this.items.get(i)).definition.itemName + ":"
                        + ((FilterTemplateItem) this.items.get(i)).firstInputName + "的格式定义不正确");

                continue;
            }

            sHtml = sHtml + CRLF + "    <tr>";
            sHtml = sHtml + html;
            sHtml = sHtml + CRLF + "    </tr>";

            count++;

            // The limit is checked after counting, so up to pageSize + 1 rows are produced: with a
            // page size of 10, the loop stops after the eleventh row.
            if (count > BillSettings.pageSize) break;
        }
        return sHtml;
    }

    public final void removeDisabled() {
        // Walks backwards so that removing an item does not shift the items still to be visited;
        // items without a definition are kept.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            if ((((FilterTemplateItem) this.items.get(i)).definition != null)
                    && (((FilterTemplateItem) this.items.get(i)).definition.enabled
                    .equalsIgnoreCase("0")))
                this.items.remove(i);
        }
    }

    public final String buildSelectHtml(String popupName, HttpServletRequest request) throws Exception {
        String html = "";
        int count = 0;

        for (int i = 0; i < this.items.size(); i++) {
            String sTemp = ((FilterTemplateItem) this.items.get(i)).buildPopupScript(popupName, request);

            if (!WebUtil.isBlank(sTemp)) {
                if (count > 0) html = html + " \r\n ";
                count++;

                html = html + sTemp;
            }
        }
        // The generated multiOptionSetSelect function selects every option of both inputs of each
        // type 42 and 52 item in form1. It is emitted even when no such item exists.
        html = html + " \r\n function multiOptionSetSelect() { ";

        for (int i = 0; i < this.items.size(); i++) {
            FilterTemplateItem item = (FilterTemplateItem) this.items.get(i);

            if ((item.type.equalsIgnoreCase("42")) || (item.type.equalsIgnoreCase("52"))) {
                html = html + " \r\n for (var i = 0; i < form1." + item.firstInputName + ".options.length; i++)";
                html = html + " \r\n      form1." + item.firstInputName + ".options[i].selected = true;";

                html = html + " \r\n for (var i = 0; i < form1." + item.secondInputName + ".options.length; i++)";
                html = html + " \r\n      form1." + item.secondInputName + ".options[i].selected = true;";
            }
        }
        html = html + "}";
        return html;
    }

    /**
     * Joins the non-blank clause of each item with " and ", and returns "" when no item
     * contributes one.
     */
    public final String buildWhereClause(UserLogin user) throws Exception {
        String sWhere = "";
        int count = 0;

        for (int i = 0; i < this.items.size(); i++) {
            String sTemp = ((FilterTemplateItem) this.items.get(i)).buildWhereClause(user);

            if (!WebUtil.isBlank(sTemp)) {
                if (count > 0) sWhere = sWhere + " and ";
                count++;

                sWhere = sWhere + sTemp;
            }
        }
        return sWhere;
    }

    /**
     * Returns "" when no item holds a value. If a scheme for this list has the same default value
     * and is visible to the user (type 1, shared, or owned by userId), its title is shown.
     * Otherwise the item descriptions are joined with ";&nbsp;".
     */
    public final String buildSummary(String userId) throws Exception {
        String desc = "";
        int count = 0;

        String defaultValue = defaultValueString();
        if (WebUtil.isBlank(defaultValue)) return "";
        String[] results;
        String sql = "select title "
                + " from xt_list_filter_scheme "
                + "where ( type = '1' or is_share = '1' or yh_id = '" + sqlText(userId) + "' ) and default_value='"
                + sqlText(defaultValue) + "' and list_id = '"
                + sqlText(this.listId) + "'";
        results = SqlQuery.queryRows(sql);
        if (results != null && results.length > 0)
            return "&nbsp;&nbsp;" + results[0];

        for (int i = 0; i < this.items.size(); i++) {
            String sTemp = ((FilterTemplateItem) this.items.get(i)).buildDescription();
            if (!WebUtil.isBlank(sTemp)) {
                if (count > 0) desc = desc + ";&nbsp;";
                count++;

                desc = desc + sTemp;
            }
        }
        if (!WebUtil.isBlank(desc)) desc = "&nbsp;&nbsp;" + desc;
        return desc;
    }


    /**
     * Doubles single quotes so values can be placed inside quoted SQL literals; null is returned
     * unchanged.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Items of the listed types are left out whenever their first value is blank, even if the
     * second is set; other items are left out only when both values are blank. The result is in
     * the format applyValues parses and is the default_value that buildSummary looks up.
     */
    public final String defaultValueString() {
        ArrayList notBlank = new ArrayList();
        for (int i = 0; i < this.items.size(); i++) {
            FilterTemplateItem item = (FilterTemplateItem) this.items.get(i);
            if (WebUtil.isBlank(item.firstValue) &&
                    (item.type.equalsIgnoreCase("12") || item.type.equalsIgnoreCase("13") ||
                            item.type.equalsIgnoreCase("31") || item.type.equalsIgnoreCase("32") ||
                            item.type.equalsIgnoreCase("41") || item.type.equalsIgnoreCase("42") ||
                            item.type.equalsIgnoreCase("51") || item.type.equalsIgnoreCase("52") ||
                            item.type.equalsIgnoreCase("61"))) continue;
            if (WebUtil.isBlank(item.firstValue) && WebUtil.isBlank(item.secondValue)) continue;
            notBlank.add(new FilterItem(item.itemId, item.type, item.firstValue, item.secondValue));
        }

        return FilterItem.joinList(notBlank);
    }

    public final void initItems(HttpServletRequest requst) throws Exception {
        for (int i = 0; i < this.items.size(); i++) {
            FilterTemplateItem item = (FilterTemplateItem) this.items.get(i);
            // Each item reads its own values from the request.
            item.readFromRequest(requst);
        }
    }

    /**
     * Deletes templates that no scheme or later scheme references, then the sub rows left without
     * a template, then type 2 schemes that no warning definition uses. Because schemes are removed
     * last, templates referenced only by those schemes stay until the next call.
     */
    public static void cleanupTemplates() throws Exception {
        String sql = "";

        sql = sql + "delete xt_list_filter_template where id not in(" +
                " select template_id from xt_list_filter_scheme " +
                " union " +
                " select template_id from xt_list_user_later_scheme) \r\n";
        sql = sql + "delete xt_list_filter_template_sub where  template_id   not in (select id from xt_list_filter_template) \r\n";

        sql = sql + "delete xt_list_filter_scheme where type = '2' and id not in " +
                "(select scheme_id from xt_warn_define) \r\n";
        SqlUpdater.executeUpdate(sql);
    }
}
