/*
 * Loads a popup lookup definition from the xt_popups table, together with its dynamic filters and
 * cz transfer rows, and turns request parameters into paged SQL against the configured table.
 * loadPopup fills the public configuration fields and the private column arrays.
 * applyRequestSelection can then narrow the display and title columns to those the request may
 * see. queryPage builds the WHERE clause from fixed conditions, dynamic filters, permissions,
 * category and keywords, and returns a Pager. The private arrays start empty, so loadPopup or
 * applyRequestSelection must run before queryPage or the getters give useful results.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlRunner;
import com.lf.lfbase.util.Pager;
import com.lf.lfbase.util.WebUtil;

public  final   class Popup {

    public String popupId;
    public String popupTitle;
    public String titleColumns;
    public String tableName;
    public String tipText;
    public String categoryCode;
    public String categoryColumn;
    public String valueColumns;
    public String displayColumns;
    public String extraCondition;
    public String linkTemplate;
    public String orderBy;
    public String orderColumn;
    /**
     * Default dialog features; loadPopup puts this same string back when the stored value is
     * blank.
     */
    public String windowFeatures =
        "resizable:Yes;status:no;dialogHeight:500px;dialogWidth:700px;";
    /**
     * loadPopup replaces a parsed value of zero or less with 10, so a blank or non-numeric column
     * still yields pages.
     */
    public int pageSize = 10;
    /**
     * Maps czbm codes to transfer SQL, keyed ignoring case; it is filled by loadPopup and read by
     * buildCzCondition.
     */
    public LowerCaseMap czTransfers = new LowerCaseMap();
    public String categoryHtml;
    /**
     * Positions 0..n-1 that run parallel to displayColumnArray; they are renumbered whenever that
     * array is rebuilt.
     */
    private int[] indexes = new int[0];
    private String[] displayColumnArray = new String[0];
    private String[] titleColumnArray = new String[0];
    private String[] valueColumnArray = new String[0];
    private int sequence = 0;
    /**
     * Stays null when the popup has no dynamic filter rows, and queryPage checks for that null.
     */
    public RowData[] dynamicFilters;

    /**
     * Scalar fields are assigned and the four arrays are copied element by element into new
     * arrays, so later edits to a copy's columns leave the source untouched.
     */
    public final Popup copy() {
        Popup result;
        (result = new Popup()).popupId = this.popupId;
        result.popupTitle = this.popupTitle;
        result.titleColumns = this.titleColumns;
        result.tableName = this.tableName;
        result.tipText = this.tipText;
        result.categoryCode = this.categoryCode;
        result.categoryColumn = this.categoryColumn;
        result.valueColumns = this.valueColumns;
        result.displayColumns = this.displayColumns;
        result.extraCondition = this.extraCondition;
        result.linkTemplate = this.linkTemplate;
        result.orderBy = this.orderBy;
        result.orderColumn = this.orderColumn;
        result.windowFeatures = this.windowFeatures;
        result.pageSize = this.pageSize;
        result.categoryHtml = this.categoryHtml;
        result.indexes = new int[this.indexes.length];

        int i;
        for (i = 0; this.indexes != null && i < this.indexes.length;
            ++i) {
            result.indexes[i] = this.indexes[i];
        }

        result.displayColumnArray = new String[this.displayColumnArray.length];

        for (i = 0;
            this.displayColumnArray != null &&
                i < this.displayColumnArray.length;
            ++i) {
            result.displayColumnArray[i] = this.displayColumnArray[i];
        }

        result.titleColumnArray = new String[this.titleColumnArray.length];

        for (i = 0;
            this.titleColumnArray != null &&
                i < this.titleColumnArray.length;
            ++i) {
            result.titleColumnArray[i] = this.titleColumnArray[i];
        }

        result.valueColumnArray = new String[this.valueColumnArray.length];

        for (i = 0;
            this.valueColumnArray != null &&
                i < this.valueColumnArray.length;
            ++i) {
            result.valueColumnArray[i] = this.valueColumnArray[i];
        }

        result.sequence = this.sequence;
        // The map is assigned, not copied, so a put through either instance is seen by both.
        result.czTransfers = this.czTransfers;
        // Each filter is duplicated with RowData.copy; a null array stays null in the copy.
        if (this.dynamicFilters != null) {
            result.dynamicFilters = new RowData[this.dynamicFilters.length];

            for (i = 0;
                this.dynamicFilters != null &&
                    i < this.dynamicFilters.length;
                ++i) {
                result.dynamicFilters[i] = this.dynamicFilters[i].copy();
            }
        }

        return result;
    }

    /**
     * Pairs each title with the display column at the same position and keeps only the pairs
     * PermissionCheck.checkBillAreaAccess allows. For example, titles "Name,Code" with columns
     * "name,code", where code is denied, give titleColumns "Name", displayColumns "name" and
     * indexes {0}. The two lists must have equal counts and at least one entry; otherwise it
     * throws.
     */
    public final void applyRequestSelection(HttpServletRequest req) throws Exception {
        String[] titles = WebUtil.splitTrimmed(this.titleColumns, ",");
        String[] columns =    WebUtil.splitTrimmed(this.displayColumns, ",");
        if (titles.length == columns.length && titles.length >= 1) {
            // Both strings are reset before the rebuild, and a comma is added only once a string
            // is non-empty, so no leading comma appears.
            this.titleColumns = "";
            this.displayColumns = "";

            for (int i = 0; i < columns.length; ++i) {
                boolean allowed;
                if (allowed = PermissionCheck.checkBillAreaAccess(req,this.tableName, columns[i])) {
                    this.titleColumns = this.titleColumns + (this.titleColumns.length() > 0 ? "," : "") + titles[i];
                    this.displayColumns =  this.displayColumns + (this.displayColumns.length() > 0 ? "," : "") + columns[i];
                }
            }

            this.displayColumnArray = WebUtil.splitTrimmed(this.displayColumns, ",");
            this.titleColumnArray = WebUtil.splitTrimmed(this.titleColumns, ",");
            // The indexes are renumbered so they line up with the filtered arrays rather than with
            // the original column positions.
            this.indexes = new int[this.displayColumnArray.length];
            for (int i = 0; i < this.indexes.length; ++i) {
                this.indexes[i] = i;
            }

        } else {
            // The message reports that the title count does not match the column count.
            throw new Exception(this.titleColumns + "系统设置错误,显示标题与数据库定义列数不对应，请联系系统管理人员！ ");
        }
    }

    /**
     * queryRows returns a flat array of column values, so positions 0 to 14 map to fields by the
     * column order of xt_popups. Any change to that table's column order shifts every field.
     */
    public final void loadPopup(String id) throws Exception {
        String[] rows =    SqlQuery.queryRows( "select * from xt_popups where id='" + WebUtil.escapeSqlQuote( id).trim() + "'");
        // An unknown id throws with the id in the message instead of leaving the fields unset.
        if (rows.length <= 0) {
            throw new Exception("没有找到此弹出：" + id);
        } else {
            this.popupId = WebUtil.trimOrEmpty(rows[0]);
            this.popupTitle = WebUtil.trimOrEmpty(rows[1]);
            this.titleColumns = WebUtil.trimOrEmpty(rows[2]);
            this.tableName = WebUtil.trimOrEmpty(rows[3]);
            this.categoryCode = WebUtil.trimOrEmpty(rows[4]);
            this.categoryColumn = WebUtil.trimOrEmpty(rows[5]);
            this.valueColumns = WebUtil.trimOrEmpty(rows[6]);
            this.displayColumns =  WebUtil.trimOrEmpty(rows[7]);
            this.extraCondition = WebUtil.trimOrEmpty(rows[8]);
            this.tipText = WebUtil.trimOrEmpty(rows[9]);
            this.linkTemplate = WebUtil.trimOrEmpty(rows[10]);
            this.orderBy = WebUtil.trimOrEmpty(rows[11]);
            this.orderColumn = WebUtil.trimOrEmpty(rows[12]);
            // Makes the order column always take part in sorting. An empty orderBy with
            // orderColumn "id" gives "id desc". "name asc" gives "name asc,id desc ". An orderBy
            // that already contains "id " is left as it is.
            if (WebUtil.isBlank(this.orderBy)) {
                this.orderBy = this.orderColumn + " desc";
            } else if (this.orderBy.indexOf(this.orderColumn + " ") < 0) {
                this.orderBy = this.orderBy + "," +  this.orderColumn + " desc ";
            }

            this.windowFeatures = WebUtil.trimOrEmpty(rows[13]);
            if (WebUtil.isBlank( this.windowFeatures)) {
                this.windowFeatures = "resizable:Yes;status:no;dialogHeight:500px;dialogWidth:700px;";
            }

            this.pageSize = WebUtil.parseIntSafe(WebUtil.trimOrEmpty( rows[14]));
            if ( this.pageSize <= 0) {
                this.pageSize = 10;
            }

            // each dynamic filter occupies five consecutive values
            String[] filterRow = new String[5];
            String[] filterRows;
            int i;
            // The rows come back flat, five values per filter, so 10 values make two filters.
            // Integer division drops any leftover values.
            if ((filterRows =  SqlQuery.queryRows("select * from xt_popups_dynamic_filter where popup_id = '" +  WebUtil.escapeSqlQuote(id).trim() + "'")).length > 0) {
                this.dynamicFilters = new RowData[filterRows.length / 5];

                // filterRow is a single buffer that is refilled for each filter before fillFrom is
                // called.
                for (i = 0; i < filterRows.length / 5; ++i) {
                    for (int j = 0; j < 5; ++j) {
                        filterRow[j] = filterRows[i * 5 + j];
                    }

                    this.dynamicFilters[i] = new RowData();
                    this.dynamicFilters[i].fillFrom(filterRow);
                }
            }

            TableDefinition tableInfo;
            (tableInfo = TableMetaUtil.getTableInfo( this.tableName)).copy();
            this.valueColumnArray = WebUtil.splitTrimmed( this.valueColumns, ",");
            this.displayColumnArray =    WebUtil.splitTrimmed( this.displayColumns, ",");
            this.titleColumnArray = new String[this.displayColumnArray.length];
            this.indexes = new int[this.displayColumnArray.length];
            Integer[] indexObjects = new Integer[this.displayColumnArray.length];

            for (i = 0;i < this.displayColumnArray.length; ++i) {
                this.indexes[i] = i;
                indexObjects[i] = new Integer(i);
            }

            this.titleColumnArray =   WebUtil.splitTrimmed(this.titleColumns, ",");
            // Built here because it needs categoryCode, which is loaded above.
            this.categoryHtml = this.buildCategoryHtml();
            // Each transfer row gives two values, czbm and new_table_sql, and the loop below
            // stores them as key/value pairs.
            String[] transferRows=  SqlQuery.queryRows("select czbm,new_table_sql from xt_popups_cz_transfer where popup_id = '" +  this.popupId + "'");

            for (int k = 0;transferRows != null && k < transferRows.length / 2;++k) {
                this.czTransfers.putIgnoreCase(transferRows[2 * k], transferRows[2 * k + 1]);
            }

        }
    }

    // replaces the table with the configured transfer SQL when czbm and cz_id are given
    private String buildCzCondition(HttpServletRequest req) throws Exception {
        // The table name is returned unchanged when cz_id is blank or contains the text "cz_id".
        // Otherwise the transfer SQL is wrapped in parentheses, aliased with the table name, and
        // every "cz_id" is replaced by the escaped value. For example, "select * from t where
        // id=cz_id" with cz_id 5 and table orders gives "(select * from t where id=5) orders". The
        // replace loop runs until no "cz_id" is left, and the guard keeps a value that itself
        // contains "cz_id" out of that loop.
        String czbm = req.getParameter("czbm");
        String czId;
        if (!WebUtil.isBlank(czId = req.getParameter("cz_id")) && czId.indexOf("cz_id") < 0) {
            String from = "";
            String transferSql;
            if (!WebUtil.isBlank(czbm) && !WebUtil.isBlank(czId) && !WebUtil.isBlank( transferSql = (String) this.czTransfers.getIgnoreCase(czbm))) {
                String czIdValue = WebUtil.escapeSqlQuote(czId);
                for (from = from + "(" + transferSql + ") " + this.tableName; from.indexOf("cz_id") >= 0; from = WebUtil.replaceAllOccurrences(from, "cz_id", czIdValue)) {
                }
            }

            // A czbm with no configured transfer SQL falls back to the plain table.
            if (WebUtil.isBlank(from)) {
                from = this.tableName;
            }

            return from;
        } else {
            return this.tableName;
        }
    }

    /**
     * Returns "" when there is no categoryCode. Otherwise it builds a select that submits form1 on
     * change, with a leading empty-value option for all entries. existingValues is read in
     * value/label pairs. For optionType "2", each label is prefixed with nbsp indentation sized by
     * countSegments of its value, unless the label already contains that indentation.
     */
    private String buildCategoryHtml() throws Exception {
        if (WebUtil.isBlank(this.categoryCode)) {
            return "";
        } else {
            OptionSource source;
            source = OptionService.getOptionSource(this.categoryCode );
            String optionName;
            if ((optionName =      source.optionName) == null) {
                optionName = "";
            }

            String s= "";
            String st="\r\n";
            s += optionName +                 " <select name=\"category\" onchange=\"javascript:return form1.submit();\">" + st + "<option value=\"\">全部</option>";
            for (int i = 0; i < source.existingValues.length; i += 2) {
                s +=  "<option value=\"" + source.existingValues[i] + "\">  " + "&nbsp;&nbsp; ";
                String indent =  WebUtil.nbspIndentForLength(source.countSegments(source.existingValues[i]));
                if (source.optionType.equalsIgnoreCase("2") && source.existingValues[i + 1].indexOf(indent) < 0) {
                    s += indent + source.existingValues[i + 1];
                } else {
                    s += source.existingValues[i + 1];
                }

                s+= "</option>" + st;
            }

            s+= "</select>";
            return s;
        }
    }

    /**
     * Static, so it needs no loaded popup; the options come from OptionService.buildOptionHtml for
     * the request.
     */
    public static String buildDepartmentSelect(HttpServletRequest req) throws Exception {
        String html = "";
        String newline="\r\n";
        html +=     "部门 <select name=\"bm_id\" "    + "onchange=\"javascript:return form1.submit();\">"   + newline + "<option value=\"\">全部</option>";
        html += OptionService.buildOptionHtml( req);
        html += "</select>";
        return html;
    }

    /**
     * The getters return the internal arrays themselves, so a caller that changes an element
     * changes this popup's state.
     */
    public final int[] getIndexes() throws Exception {
        return this.indexes;
    }

    public final String[] getDisplayColumnArray() throws Exception {
        return this.displayColumnArray;
    }

    public final String[] getTitleColumnArray() throws Exception {
        return this.titleColumnArray;
    }

    /**
     * keyDisplay is placed verbatim as the first condition, followed by the list permission
     * condition and any extraCondition. The result is the flat value array from queryRows.
     */
    public final String[] queryDistinctValues(String sourceColumn, String keyDisplay, HttpServletRequest req) throws Exception {
        String where;
        where = " where   " + keyDisplay;
        where = where + " and " + PermissionHelper.getListCondition(this.tableName, req);
        if (!WebUtil.isBlank(this.extraCondition)) {
            where = where + " and " + this.extraCondition;
        }

        return  SqlQuery.queryRows("select  distinct " + sourceColumn + " from " + this.tableName + "  " + where);
    }

    /**
     * start_page defaults to 1 and sum_count to -1 when absent; a non-numeric value makes
     * Integer.valueOf throw. The count from the request is overwritten later by the query result.
     */
    public final Pager queryPage(HttpServletRequest req, String mode) throws Exception {

        Pager pager;
        (pager = new Pager()).pageSize =  pageSize;
        pager.pageMultiplier = 1;
        pager.currentPage =   req.getParameter("start_page") == null ? 1 : Integer.valueOf(req.getParameter("start_page")).intValue();
        pager.totalCount =  req.getParameter("sum_count") == null ? -1 : Integer.valueOf(req.getParameter("sum_count")).intValue();
        String where = " where 1=1  ";
        // Only the win_yh_detail popup adds a data filter on bm_id, scoped by the modul_id
        // parameter.
        if ( popupId.equalsIgnoreCase("win_yh_detail")) {
            String moduleId = req.getParameter("modul_id");
            String[] filterColumns=new String[1];
            filterColumns[0]="bm_id";
            String[] filterValues=new String[1];
            filterValues[0]="0";
            where += "  and " + PermissionCheck.buildDataFilter( filterColumns, null,filterValues, null, req, moduleId, "");
        }

        // A filter whose request parameter is blank is skipped, unless alwaysApply is "1", in
        // which case it compares against the empty string. The "like" operator matches a
        // substring; any other operator tests equality.
        for ( int i = 0;  dynamicFilters != null &&i < dynamicFilters.length;i++) {
            String column =  dynamicFilters[i].colName;
            String value;
            if (WebUtil.isBlank(value = req.getParameter(column))) {
                value = "";
            }
            if (!WebUtil.isBlank(value) ||    dynamicFilters[i].alwaysApply.equalsIgnoreCase("1")) {
                if ( dynamicFilters[i].operator.equalsIgnoreCase("like")) {
                    where += " and " + column + " like '%" + WebUtil.escapeSqlQuote(value) + "%'";
                } else {
                    where += " and " + column + "='" + WebUtil.escapeSqlQuote(value) + "'";
                }
            }
        }

        where += " and " + PermissionHelper.getListCondition(this.tableName, req);
        if (! WebUtil.isBlank( this.extraCondition)) {
            where += " and " +  this.extraCondition;
        }

        // win_yh_detail matches bm_id as a prefix; every other popup applies the category
        // parameter as a prefix on categoryColumn when it is non-empty.
        if ( popupId.equalsIgnoreCase("win_yh_detail")) {
            if (req.getParameter("bm_id") != null) {
                where += " and bm_id like '" + WebUtil.escapeSqlQuote(req.getParameter("bm_id")) + "%'  ";
            }

        } else if (req.getParameter("category") != null  && !req.getParameter("category").equalsIgnoreCase("")) {
            where += " and " +  this.categoryColumn + " like '"
                        + WebUtil.escapeSqlQuote(req.getParameter("category")) + "%'  ";
        }
        TableDefinition tableInfo= TableMetaUtil.getTableInfo(this.tableName);
        String keywords;
        // Each whitespace-separated word adds its own AND group that ORs across the value columns,
        // so every word must match somewhere. For example, "ab cd" over code,name gives "and (
        // code like '%ab%' or  name like '%ab%' ) and ( code like '%cd%' or  name like '%cd%' )".
        // When autoKeyword is "1", an autokeyword test joins each group.
        if (!WebUtil.isBlank(keywords = req.getParameter("keywords"))) {
            String[] words =  WebUtil.splitWhitespace(keywords);

            for (int i = 0; i < words.length; ++i) {
                String condition = where + " and ( ";

                for (int j = 0; j < this.valueColumnArray.length; ++j) {
                    if (j < this.valueColumnArray.length - 1) {
                        condition += this.valueColumnArray[j] + " like '%" + WebUtil.escapeSqlQuote(words[i].trim()) + "%' or  ";
                    } else {
                        condition += this.valueColumnArray[j] + " like '%" + WebUtil.escapeSqlQuote(words[i].trim()) + "%' ";
                    }
                }

                if (tableInfo.autoKeyword.equalsIgnoreCase("1")) {
                    condition += " or autokeyword like '%" + WebUtil.escapeSqlQuote(words[i].trim()) + "%'  ";
                }

                where = condition + " ) ";
            }
        }

        String columns;
        // Display mode selects the configured display columns; any other mode builds the column
        // list from the bringinitems parameter. Either way pageStyle is the column count plus one.
        if (mode.equalsIgnoreCase("display")) {
            columns =  this.displayColumns;
            pager.pageStyle =  this.displayColumnArray.length + 1;
        } else {
            String bringInItems = req.getParameter("bringinitems");
            columns =  PopupBuilder.buildSortExpression( bringInItems);
            String[] selectedColumns = WebUtil.splitTrimmed(columns, ",");
            pager.pageStyle = selectedColumns.length + 1;
        }

        // orderBy always ends with the order column, as set in loadPopup, which gives the pages a
        // stable sort.
        String sql = "select top 100 PERCENT " + columns + " from " +  buildCzCondition( req) + "  " + where + " order by " +  this.orderBy;
        System.out.println(sql);
        // The first row holds the total row count, which replaces the count from the request, and
        // the second row is passed on as the page data.
        String[][] page =  SqlRunner.queryPage( sql, pager.currentPage, pager.pageSize);
        pager.totalCount =  WebUtil.parseIntSafe(page[0][0]);
        pager.extraArgs = page[1];
        return pager;
    }

    /**
     * Returns "" when no popup has this id, instead of throwing as loadPopup does.
     */
    public static String findPopupTitle(String id) throws Exception {
        String[] rows =   SqlQuery.queryRows("select popup_title from xt_popups where id='" +    WebUtil.escapeSqlQuote(id) + "'");
        return rows.length > 0 ? rows[0] : "";
    }
}
