/*
 * Holds one bill sub-area definition: its table and key columns, its column items and a flat array
 * of stored row values. It turns that definition into SQL text and into HTML with JavaScript for
 * an editable grid or a read-only table. load fills the definition from a result row, and
 * applyValues stores row values. render or renderReadOnly then reads rowValues in strides of
 * columns.length, so columns must be set before either runs. Several builders write each row's
 * values into the shared column items as they go, and two static helpers build header form fields
 * from request parameters.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

public final class BillArea {
    public String recordId;
    public String billId;
    public String areaId;
    public String areaName;
    public String areaType;
    public String tableName;
    public String pkColName;
    public String fkColName;
    public String otherProperty;
    /**
     * Names of columns whose values appendTruncatedValue turns into extra parameters. load fills
     * it from the comma-separated tenth field and leaves it untouched when that field is blank,
     * and buildInsertSql writes it back joined with commas.
     */
    public String[] zjColNames;
    public String orderBy;
    /**
     * Column items in display order. Their positions match the value positions inside each row
     * stride of rowValues and, for area type "0", the positions of dbRows in applyValues.
     */
    public BillAreaItem[] columns;
    /**
     * Stored row values as one flat array: value of row r, column c sits at r * columns.length +
     * c. With 3 columns, the second row's third value is at index 5. copy shares this array with
     * the new object rather than copying it.
     */
    private String[] rowValues;
    /**
     * Number of visible columns, or -1 until countVisibleColumns first computes it. Once set it is
     * never recomputed, so changing columns after the first render keeps the old count; copy
     * carries the cached value over.
     */
    private int cachedColumnCount = -1;
    public String remark;
    /**
     * Passed to each column's computeValue in buildScript before that column renders its empty-row
     * HTML; copy duplicates it through its own copy method when it is non-null.
     */
    public MainRecordRef attachment;
    /**
     * Together with operatorId, added to popup URLs as czbm and cz_id, but only when both are
     * non-blank.
     */
    public String operatorCode;
    public String operatorId;
    /**
     * Table whose field labels are used in the prompt when a popup filter value must come from a
     * main-area field that is still empty.
     */
    public String refTableName;

    /**
     * Builds a statement script: a delete of this area's row by recordId, an insert of all eleven
     * definition fields, and then each column's own insert SQL. Every string value passes through
     * WebUtil.escapeSqlQuote first, and each of the first two statements ends in CRLF.
     */
    public final String buildInsertSql() {
        String sql = "";
        String nl = "\r\n";
        // The delete by id comes before the insert, so when the statements run in order a record
        // with the same id is replaced rather than duplicated.
        String delSql = "delete xt_bill_area where id = '" + WebUtil.escapeSqlQuote(this.recordId) + "'";
        sql = sql + delSql + nl;
        // Column order here matches the row indices that load reads: id at 0 through order_by at
        // 10. A row written by this insert and selected back in that order round-trips through
        // load.
        delSql = "insert into xt_bill_area (id                      ,bill_id                 ,area_id                 ,area_name               ,area_type               ,table_name              ,pk_table_col_name       ,fk_table_col_name       ,other_property          ,zj_table_col_names      ,order_by      )values(" + "'" + WebUtil.escapeSqlQuote(this.recordId) + "'" + "," + "'" + WebUtil.escapeSqlQuote(this.billId) + "'" + "," + "'" + WebUtil.escapeSqlQuote(this.areaId) + "'" + "," + "'" + WebUtil.escapeSqlQuote(this.areaName) + "'" + "," + "'" + WebUtil.escapeSqlQuote(this.areaType) + "'" + "," + "'" + WebUtil.escapeSqlQuote(this.tableName) + "'" + "," + "'" + WebUtil.escapeSqlQuote(this.pkColName) + "'" + "," + "'" + WebUtil.escapeSqlQuote(this.fkColName) + "'" + "," + "'" + WebUtil.escapeSqlQuote(this.otherProperty) + "'" + "," + "'" + WebUtil.escapeSqlQuote(WebUtil.joinWithPrefix(this.zjColNames, ",")) + "'" + "," + "'" + WebUtil.escapeSqlQuote(this.orderBy) + "'" + ")";
        sql = sql + delSql + nl;

        // The null check lets an area without column items produce just the delete and insert
        // pair.
        for(int i = 0; this.columns != null && i < this.columns.length; ++i) {
            sql = sql + this.columns[i].toInsertSql();
        }

        return sql;
    }

    /**
     * Copies the definition. Column items are copied one by one through BillAreaItem.copy,
     * attachment through its own copy, and the zjColNames and rowValues arrays are shared by
     * reference. operatorCode and operatorId are not carried over, so popup URLs built from the
     * copy lack czbm and cz_id until those fields are set. columns must be non-null because its
     * length is read.
     */
    public final BillArea copy() {
        BillArea res = new BillArea();
        res.recordId = this.recordId;
        res.billId = this.billId;
        res.areaId = this.areaId;
        res.areaName = this.areaName;
        res.areaType = this.areaType;
        res.tableName = this.tableName;
        res.pkColName = this.pkColName;
        res.fkColName = this.fkColName;
        res.otherProperty = this.otherProperty;
        res.zjColNames = this.zjColNames;
        res.orderBy = this.orderBy;
        res.columns = new BillAreaItem[this.columns.length];

        int i;
        for(i = 0; i < this.columns.length; ++i) {
            res.columns[i] = this.columns[i].copy();
        }

        res.rowValues = this.rowValues;

        // The cached visible count stays valid for the copy because its column items mirror this
        // object's items one to one.
        res.cachedColumnCount = this.cachedColumnCount;
        res.refTableName = this.refTableName;
        res.remark = this.remark;
        if (this.attachment != null) {
            res.attachment = this.attachment.copy();
        }

        return res;
    }

    /**
     * Joins each column's tableColName, not its value, with commas. Columns with tableColName a, b
     * and c give "a,b,c". A blank tableColName leaves an empty slot such as "a,,c". With no
     * columns the string stays empty and the trailing-comma trim is skipped.
     */
    public final String joinColumnValues() {
        String strCol = "";

        for(int i = 0; i < this.columns.length; ++i) {
            strCol = strCol + this.columns[i].tableColName + ",";
        }

        if (!WebUtil.isBlank(strCol)) {
            strCol = strCol.substring(0, strCol.length() - 1);
        }

        return strCol;
    }

    /**
     * Fills the definition from a row of at least eleven entries in the order buildInsertSql
     * writes them. Entries 0 to 8 and 10 are trimmed, so each must be non-null. Entry 9 is split
     * on commas into zjColNames only when it is non-blank.
     */
    public final void load(String[] row) {
        this.recordId = row[0].trim();
        this.billId = row[1].trim();
        this.areaId = row[2].trim();
        this.areaName = row[3].trim();
        this.areaType = row[4].trim();
        this.tableName = row[5].trim();
        this.pkColName = row[6].trim();
        this.fkColName = row[7].trim();
        this.otherProperty = row[8].trim();
        if (!WebUtil.isBlank(row[9])) {
            this.zjColNames = WebUtil.splitTrimmed(row[9], ",");
        }

        this.orderBy = row[10].trim();
    }

    /**
     * Case-insensitive membership test. A null or empty zjColNames list always answers false.
     */
    private boolean containsZjColumn(String colName) {
        if (this.zjColNames != null && this.zjColNames.length >= 1) {
            for(int i = 0; i < this.zjColNames.length; ++i) {
                if (this.zjColNames[i].equalsIgnoreCase(colName)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * For a column listed in zjColNames, returns a comma followed by the string from
     * PinyinInitials.convertToInitials on the value, cut to BillSettings.maxInitialsLength
     * characters. If that limit were 3 and the converted text were "abcde", the result would be
     * ",abc". Any other column yields "", so callers can concatenate results freely.
     */
    public final String appendTruncatedValue(String colName, String colValue) {
        if (this.containsZjColumn(colName)) {
            PinyinInitials init = new PinyinInitials();
            String pinyin = init.convertToInitials(colValue);
            if (pinyin.length() > BillSettings.maxInitialsLength) {
                pinyin = pinyin.substring(0, BillSettings.maxInitialsLength);
            }

            String res = "," + pinyin;
            return res;
        } else {
            return "";
        }
    }

    /**
     * Builds the editable grid. Existing rows come from rowValues, so applyValues or an equivalent
     * setup must run first for them to appear.
     */
    public final String render(String[] dbRows, String parentId, HttpServletRequest req) throws Exception {
        return this.buildEditHtml(dbRows, parentId, req);
    }

    /**
     * The request is not used. The table is built entirely from columns and rowValues, and
     * rowValues must be non-null because its length is read.
     */
    public final String renderReadOnly(HttpServletRequest req) throws Exception {
        return this.buildReadOnlyTable();
    }

    /**
     * Sets the value of the first column whose itemName matches case-insensitively. A blank name
     * or a blank value is ignored, so this method cannot clear a value, and an unknown name
     * changes nothing.
     */
    public final void setColumnValue(String colName, String colVal) {
        if (!WebUtil.isBlank(colName) && !WebUtil.isBlank(colVal)) {
            for(int i = 0; i < this.columns.length; ++i) {
                if (this.columns[i].itemName.equalsIgnoreCase(colName)) {
                    this.columns[i].value = colVal;
                    break;
                }
            }

        }
    }

    /**
     * Always stores a private copy of dbRows as rowValues. Only for area type "0" does it also
     * push the first columns.length entries into the column items, which requires dbRows to be at
     * least that long. Any other area type leaves the item values untouched.
     */
    public final void applyValues(String[] dbRows) throws Exception {
        this.rowValues = new String[dbRows.length];
        System.arraycopy(dbRows, 0, this.rowValues, 0, dbRows.length);
        if (this.areaType.trim().equalsIgnoreCase("0")) {
            for(int i = 0; i < this.columns.length; ++i) {
                // Items without a tableColName keep their current value, so their position in
                // dbRows is skipped.
                if (!WebUtil.isBlank(this.columns[i].tableColName)) {
                    this.columns[i].value = dbRows[i].trim();
                }

                // For item type "080", the trimmed value is used as an id to query xt_file_index.
                // When the query returns entries, the item value becomes the first two entries
                // joined with "|", the form that buildReadOnlyTable later splits on "|".
                if (this.columns[i].itemType.equalsIgnoreCase("080")) {
                    String id = dbRows[i].trim();
                    String sql = "select id,file_title from xt_file_index where id = '" + id + "'";
                    String[] rows = SqlQuery.queryRows(sql);
                    if (rows.length > 0) {
                        String[] row = rows;
                        this.columns[i].value = row[0] + "|" + row[1];
                    }
                }
            }
        }

    }

    /**
     * Returns the internal array itself. Changes made by a caller show up in later renders, and
     * applyValues replaces the array rather than filling it.
     */
    public final String[] getRowValues() {
        return this.rowValues;
    }

    /**
     * Builds the add and delete buttons, a hidden per-area row counter starting at "0", and a
     * table that holds only the header row. The header has the 行号 column plus one title per column
     * that is neither hidden "1" nor type "070". Data rows are added in the browser by the script
     * appended after the table.
     */
    private String buildEditHtml(String[] dbRows, String parentId, HttpServletRequest req) throws Exception {
        String html = "";
        html = html + "\r\n       <table class='bill_table'  cellpadding='0' cellspacing='0' >";
        html = html + "\r\n            <tr>";
        html = html + "\r\n                <td class='bill_item_content' >";
        // After a row is deleted, the delete button also calls every sumtomaincol update function
        // from buildSumUpdateCalls, so main-area totals follow the removal.
        html = html + "\r\n                   <div class='div_action0'><input name=add type=button value=增行 onclick=_subarea_" + this.areaId + "_add_new_row() class='css_subarea_button'>" + "&nbsp;&nbsp;" + "<input name=delete type=button value=删行 onclick='_subarea_" + this.areaId + "_delete_row();" + this.buildSumUpdateCalls() + "'  class='css_subarea_button'>" + "</div>" + "<input type=hidden name=_subarea_" + this.areaId + "_maxcount value=\"0\">";
        html = html + "\r\n                </td>";
        html = html + "\r\n            </tr>";
        html = html + "\r\n       </table>";
        html = html + "\r\n   <div  style='width:100%;position:relative; right:1; left:1; borderStyle:solid; z-index:30;overflow-y: visible; overflow-x: auto;'> ";
        // otherProperty is inserted unchanged into the table tag, letting the definition add its
        // own attributes. The id _subarea_<areaId> is the name the generated scripts use to look
        // up the table.
        html = html + "\r\n       <table " + this.otherProperty + " id='_subarea_" + this.areaId + "'" + "  class='bill_table'  cellpadding='0' cellspacing='0' >";
        html = html + "\r\n            <tr id='_subarea_" + this.areaId + "_0'>";
        html = html + "\r\n                <td nowrap align=center  class='bill_item_content_title'>行号</td>";

        for(int i = 0; i < this.columns.length; ++i) {
            if (!this.columns[i].isHidden.equalsIgnoreCase("1") && !this.columns[i].itemType.equalsIgnoreCase("070")) {
                html = html + "\r\n                <td nowrap class='bill_item_content_title'>" + this.columns[i].itemTitle + "</td>";
            }
        }

        html = html + "\r\n            </tr>";
        html = html + "\r\n       </table>";
        // The script must follow the table because its replay block adds the stored rows
        // immediately as the page loads.
        html = html + "\r\n" + this.buildScript(dbRows, parentId, req);
        html = html + "\r\n <br/>" + 
        		" </div>";
        return html;
    }

    /**
     * Walks rowValues one row at a time, writes one cell per visible column with the value
     * formatted, summed or turned into markup, and ends with a totals row for columns marked
     * isRequiredSum "1".
     */
    private String buildReadOnlyTable() throws Exception {
        String html = "";
        int iCols = this.columns.length;
        html = html + "\r\n       <table  " + this.otherProperty + "   class='bill_table'  cellpadding='0' cellspacing='0'  id='_subarea_" + this.areaId + "' >";
        html = html + "\r\n            <tr>";
        html = html + "\r\n                <td nowrap align=center  class='bill_item_content_title'>行号</td>";

        int j;
        for(j = 0; j < this.columns.length; ++j) {
            if (!this.columns[j].isHidden.equalsIgnoreCase("1") && !this.columns[j].itemType.equalsIgnoreCase("070")) {
                html = html + "\r\n                <td nowrap align=center  class='bill_item_content_title'>" + this.columns[j].itemTitle + "</td>";
            }
        }

        html = html + "\r\n             </tr>";
        // Running totals, one per column position, so sumVals[j] pairs with columns[j] even for
        // hidden columns that never add to it.
        double[] sumVals = new double[this.columns.length];

        for(j = 0; j < this.columns.length; ++j) {
            sumVals[j] = 0.0D;
        }

        // rowValues must hold a whole number of rows. With 3 columns and 6 values, i takes the
        // values 0 and 3, and the row numbers printed are 0/3+1 = 1 and 3/3+1 = 2.
        for(int i = 0; i < this.rowValues.length; i += iCols) {
            html = html + "\r\n            <tr>";
            html = html + "\r\n                <td class='bill_item_content'>" + (i / iCols + 1) + "</td>";

            for(j = 0; j < this.columns.length; ++j) {
                if (!this.columns[j].isHidden.equalsIgnoreCase("1") && !this.columns[j].itemType.equalsIgnoreCase("070") && !this.columns[j].isHidden.equalsIgnoreCase("1")) {
                    // The value is trimmed and its angle brackets are escaped before any markup is
                    // built. The image, link or embed markup added below for type "080" is
                    // therefore not escaped.
                    String valueX = WebUtil.escapeAngleBrackets(this.rowValues[i + j].trim());
                    // Formats "02" and "03" are the numeric ones handled below, so their cells are
                    // right-aligned.
                    if (this.columns[j].dateFormat.equalsIgnoreCase("02") || this.columns[j].dateFormat.equalsIgnoreCase("03")) {
                        html = html + "\r\n                <td align=right class='bill_item_content'>";
                    } else {
                        html = html + "\r\n                <td class='bill_item_content'>";
                    }

                    // A non-blank type "080" value is split on "|". The first part is the stored
                    // file reference and picks the markup; the second, when present, is link text.
                    if (this.columns[j].itemType.equalsIgnoreCase("080") && !WebUtil.isBlank(valueX)) {
                        String[] arrValue = WebUtil.splitTrimmed(valueX, "|");
                        if (arrValue.length < 1) {
                            valueX = "";
                        } else if (WebUtil.isFlashFile(arrValue[0])) {
                            valueX = "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" " + this.columns[j].otherProperty + ">\r\n" + "  <param name=\"movie\" value=\"flash/index.swf\">\r\n" + "  <param name=\"quality\" value=\"high\">\r\n" + "  <embed src=\"" + arrValue[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" " + "type=\"application/x-shockwave-flash\" " + this.columns[j].otherProperty + "></embed>\r\n" + "</object>";
                        } else if (WebUtil.isImageFile(arrValue[0])) {
                            // Image references are served from /upload/ with the column's
                            // otherProperty added as raw attributes.
                            valueX = "<img src=\"/upload/" + arrValue[0] + "\" " + this.columns[j].otherProperty + ">";
                        } else if (!WebUtil.isImageFile(arrValue[0])) {
                            // For other references, "a.pdf|Report" becomes a link to /upload/a.pdf
                            // with the text "Report ". A value with no "|" uses the reference
                            // itself as the text.
                            valueX = "<a href=\"/upload/" + arrValue[0] + "\">" + (arrValue.length > 1 ? arrValue[1] : arrValue[0]) + " " + "</a>";
                        }
                    }

                    // When the column has an option source, stored codes are replaced with their
                    // display text before summing and formatting.
                    if (!WebUtil.isBlank(this.columns[j].optionSourceId) && !WebUtil.isBlank(valueX)) {
                        valueX = OptionService.translateCodes(this.columns[j].optionSourceId, valueX);
                    }

                    // The total adds the value after code translation but before number
                    // formatting. parseDoubleSafe therefore reads the raw or translated text, not
                    // the grouped display string.
                    if (!WebUtil.isBlank(valueX) && this.columns[j].isRequiredSum.equalsIgnoreCase("1")) {
                        sumVals[j] += WebUtil.parseDoubleSafe(valueX);
                    }

                    DecimalFormat df;
                    double x;
                    // Format "02" shows the number with zero decimals, and "03" uses the column's
                    // decimalNum. Every other format leaves the text as it is.
                    if (this.columns[j].dateFormat.equalsIgnoreCase("02")) {
                        x = WebUtil.parseDoubleSafe(valueX);
                        df = new DecimalFormat(WebUtil.groupedNumberPattern(0));
                        valueX = df.format(x);
                    } else if (this.columns[j].dateFormat.equalsIgnoreCase("03")) {
                        x = WebUtil.parseDoubleSafe(valueX);
                        df = new DecimalFormat(WebUtil.groupedNumberPattern(this.columns[j].decimalNum));
                        valueX = df.format(x);
                    }

                    // A blank cell gets a non-breaking space so the cell still renders with its
                    // borders.
                    if (WebUtil.isBlank(valueX)) {
                        valueX = "&nbsp;";
                    }

                    html = html + valueX;
                    html = html + "</td>";
                }
            }

            html = html + "\r\n             </tr>";
        }

        // The totals row mirrors the header: one 合计 label cell, then one cell per visible column,
        // blank unless the column is summed.
        html = html + "\r\n            <tr>";
        html = html + "\r\n                <td nowrap align=center  class='bill_item_content'>合计</td>";

        for(j = 0; j < this.columns.length; ++j) {
            if (!this.columns[j].isHidden.equalsIgnoreCase("1") && !this.columns[j].itemType.equalsIgnoreCase("070")) {
                if (this.columns[j].isRequiredSum.equalsIgnoreCase("1")) {
                    DecimalFormat sumFormat;
                    // Only "02" totals use zero decimals. "03" and any other format, such as a
                    // blank one, use decimalNum, so a summed text column still gets a numeric
                    // total.
                    if (this.columns[j].dateFormat.equalsIgnoreCase("02")) {
                        sumFormat = new DecimalFormat(WebUtil.groupedNumberPattern(0));
                    } else {
                        sumFormat = new DecimalFormat(WebUtil.groupedNumberPattern(this.columns[j].decimalNum));
                    }

                    String sumStr = sumFormat.format(sumVals[j]);
                    html = html + "\r\n                <td align=right align=center class='bill_item_content'>" + sumStr + "</td>";
                } else {
                    html = html + "\r\n                <td  align=center class='bill_item_content'>&nbsp;</td>";
                }
            }
        }

        html = html + "\r\n       </tr>";
        html = html + "\r\n       </table>";
        return html;
    }

    /**
     * Generates the per-area JavaScript. It defines an add-row function that fills row_html with
     * one entry per visible column, plus delete and sum-row functions, the sum scripts and the
     * popup dialog functions. A second script block then replays each stored row through the same
     * add-row steps. Column items are written with each stored row's values, so afterwards they
     * hold the last row's values.
     */
    private String buildScript(String[] dbRows, String parentId, HttpServletRequest req) throws Exception {
        String js = "";
        js = js + "\r\n<SCRIPT LANGUAGE='JavaScript'>";
        js = js + "\r\n    <!--\r\n";
        js = js + "\r\nfunction _subarea_" + this.areaId + "_add_new_row() {\r\n";
        js = js + "\r\n                var maxcount_i =parseInt(document.getElementsByName('_subarea_" + this.areaId + "_maxcount')[0].value);";
        js = js + "\r\n                var row_html=new Array(" + Integer.toString(this.countVisibleColumns()) + ");";
        int k = 0;
        String dropDownLists = "";
        UserLogin curLoginUser = new UserLogin();
        // The session attribute "userInfo" is cast to String[], so a session holding any other
        // type there fails with ClassCastException before any script is built.
        curLoginUser.fillFromRow((String[]) req.getSession().getAttribute("userInfo"));

        int i;
        for(i = 0; i < this.columns.length; ++i) {
            // computeValue runs for every column before that column renders its empty-row HTML, so
            // defaults depending on the login user, table or attachment appear in newly added
            // rows.
            this.columns[i].computeValue(curLoginUser, this.tableName, this.attachment);
            if (this.columns[i].isHidden.equalsIgnoreCase("1")) {
                // Hidden items and type "070" items take no cell of their own. Their HTML is
                // collected in dropDownLists and appended to the last visible cell below.
                dropDownLists = dropDownLists + this.columns[i].renderHtml(true, dbRows, parentId, req);
            } else if (this.columns[i].itemType.equalsIgnoreCase("070")) {
                dropDownLists = dropDownLists + this.columns[i].renderHtml(true, dbRows, parentId, req);
            } else {
                if (this.isXgsxColumn(this.columns[i].itemName) || this.columns[i].itemId.equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_subxgsx")) {
                    // The sequence ' + maxcount_i + ' closes and reopens the JavaScript string
                    // literal. The row counter is therefore inserted when the add-row function
                    // runs, so each row's 选择 link opens the xgsx dialog for its own row.
                    js = js + "\r\n                row_html[" + k + "]='" + this.columns[i].renderHtml(true, dbRows, parentId, req) + "  <a href=\"#\" onClick=\"_doSelect_subarea_" + this.areaId + "_xgsx(' + maxcount_i + ')\">" + "选择" + "</a>" + "';";
                } else {
                    js = js + "\r\n                row_html[" + k + "]='" + this.columns[i].renderHtml(true, dbRows, parentId, req) + "';";
                }

                // k advances only for visible columns, so row_html indexes line up with the header
                // cells rather than with columns.
                ++k;
            }
        }

        // With 4 visible columns the collected hidden fields go onto row_html[3], keeping them
        // inside the new table row.
        js = js + "\r\n                row_html[" + Integer.toString(this.countVisibleColumns() - 1) + "] += '" + dropDownLists + "';";
        // maxCount, currentTable, newRowHtml and sumRowHtml are page-level variables assigned just
        // before _addRow is called, so they must be set in this order before the call.
        js = js + "\r\n                maxCount = document.getElementsByName('_subarea_" + this.areaId + "_maxcount')[0];";
        js = js + "\r\n                currentTable = document.getElementsByName('_subarea_" + this.areaId + "')[0];";
        js = js + "\r\n                newRowHtml = row_html;";
        js = js + "\r\n                sumRowHtml = _subarea_" + this.areaId + "_get_sum_row();";
        js = js + "\r\n                _addRow();\r\n}";
        js = js + "\r\nfunction _subarea_" + this.areaId + "_delete_row() {";
        js = js + "\r\n                maxCount = document.getElementsByName('_subarea_" + this.areaId + "_maxcount')[0];";
        js = js + "\r\n                currentTable = document.getElementsByName('_subarea_" + this.areaId + "')[0];";
        js = js + "\r\n                _deleteRow();}\r\n";
        // Returns a fresh array of per-visible-column totals-cell HTML from each item's sumHtml.
        // Add-row hands it to _addRow as sumRowHtml.
        js = js + "\r\nfunction _subarea_" + this.areaId + "_get_sum_row() {";
        js = js + "\r\n                var row_html=new Array(" + Integer.toString(this.countVisibleColumns()) + ");\r\n";
        int j = 0;

        for(i = 0; i < this.columns.length; ++i) {
            if (!this.columns[i].isHidden.equalsIgnoreCase("1") && !this.columns[i].itemType.equalsIgnoreCase("070")) {
                js = js + "\r\n                row_html[" + j + "]='" + this.columns[i].sumHtml() + "';\r\n";
                ++j;
            }
        }

        js = js + " \r\n                return row_html;\r\n}";
        // The sum functions and dialog functions go into the same script block, so the add-row and
        // popup code can call them once the page has loaded.
        js = js + this.buildSumScripts();
        js = js + this.buildDialogScripts(req);
        js = js + "\r\n    //-->";
        js = js + "\r\n</SCRIPT>";
        // The replay block is emitted only when stored rows exist, so a new bill shows just the
        // header and the empty counter.
        if (this.rowValues != null && this.rowValues.length > 0) {
            js = js + "\r\n<SCRIPT LANGUAGE='JavaScript'>";
            int iCols = this.columns.length;
            js = js + "\r\n                var maxcount_i;";
            js = js + "\r\n                var row_html=new Array(" + Integer.toString(this.countVisibleColumns()) + ");";

            // Integer division drops a trailing partial row. With 3 columns and 7 values, two rows
            // are replayed and the seventh value is ignored.
            for(i = 0; i < this.rowValues.length / iCols; ++i) {
                k = 0;
                // maxcount_i is assigned in the page script so that the xgsx link fragments, which
                // concatenate maxcount_i when evaluated, pick up this row's index.
                js = js + "\r\n                    maxcount_i = " + i + ";";
                dropDownLists = "";

                for(j = 0; j < this.columns.length; ++j) {
                    // Each item's value is replaced with this row's stored value before renderHtml
                    // runs. Items rendered as hidden or type "070" also get their row value this
                    // way.
                    this.columns[j].value = this.rowValues[i * iCols + j];
                    if (this.columns[j].dateFormat.equalsIgnoreCase("03")) {
                        // Format "03" values are re-rendered with decimalNum decimals so edit
                        // fields start with the same precision the column's formula rounds to.
                        this.columns[j].value = WebUtil.formatNumberWithDecimals(this.columns[j].value, this.columns[j].decimalNum);
                    }

                    if (this.columns[j].itemType.equalsIgnoreCase("070") || this.columns[j].isHidden.trim().equalsIgnoreCase("1")) {
                        dropDownLists = dropDownLists + this.columns[j].renderHtml(true, dbRows, parentId, req);
                    } else {
                        if (this.isXgsxColumn(this.columns[j].itemName) || this.columns[j].itemId.equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_subxgsx")) {
                            js = js + "\r\n                row_html[" + k + "]='" + this.columns[j].renderHtml(true, dbRows, parentId, req) + "  <a href=\"#\" onClick=\"_doSelect_subarea_" + this.areaId + "_xgsx(' + maxcount_i + ')\">" + "选择" + "</a>" + "';";
                        } else {
                            js = js + "\r\n                row_html[" + k + "]='" + this.columns[j].renderHtml(true, dbRows, parentId, req) + "';";
                        }

                        ++k;
                    }
                }

                js = js + "\r\n                row_html[" + Integer.toString(this.countVisibleColumns() - 1) + "] += '" + dropDownLists + "';";
                js = js + "\r\n                maxCount = document.getElementsByName('_subarea_" + this.areaId + "_maxcount')[0];";
                js = js + "\r\n                currentTable = document.getElementsByName('_subarea_" + this.areaId + "')[0];";
                js = js + "\r\n                newRowHtml = row_html;";
                js = js + "\r\n                sumRowHtml = _subarea_" + this.areaId + "_get_sum_row();";
                js = js + "\r\n                _addRow();";
            }

            js = js + "\r\n</SCRIPT>";
        }

        return js;
    }

    /**
     * Walks the stored rows the same way buildScript does, writing each value into its column
     * item, and concatenates appendTruncatedValue for every cell. With two rows and one zj column
     * whose converted values are x and y, the result is ",x,y". Without stored rows it returns "".
     */
    public final String buildValueParams() throws Exception {
        String strParams = "";
        if (this.rowValues != null && this.rowValues.length > 0) {
            int iCols = this.columns.length;

            for(int i = 0; i < this.rowValues.length / iCols; ++i) {
                for(int j = 0; j < this.columns.length; ++j) {
                    this.columns[j].value = this.rowValues[i * iCols + j];
                    strParams = strParams + this.appendTruncatedValue(this.columns[j].itemName, this.columns[j].value);
                }
            }
        }

        return strParams;
    }

    /**
     * Emits the batch and date inputs from request parameters. Each flag "1" shows required,
     * prefilled text inputs; otherwise empty hidden inputs with the same names are written, so pc,
     * scrq, yxq and sxrq reach the form either way.
     */
    public static String buildBatchFields(HttpServletRequest req) throws Exception {
        String html = "";
        String br = "</br>";
        String pc_supervisor = req.getParameter("sfpcgl");
        String zq_supervisor = req.getParameter("sfbzqgl");
        String pc = req.getParameter("xt_cpfz_pc");
        String scrq = req.getParameter("xt_cpfz_scrq");
        String yxq = req.getParameter("xt_cpfz_yxq");
        String sxrq = req.getParameter("xt_cpfz_sxrq");
        html = html + "<input name=\"_subArea_num\" value=\"\" type=hidden>\r\n";
        // The blank check runs first because getParameter returns null for an absent parameter,
        // and calling equalsIgnoreCase on that null would throw.
        if (!WebUtil.isBlank(pc_supervisor) && pc_supervisor.equalsIgnoreCase("1")) {
            html = html + "批次:<input type=text name=\"pc\" value=\"" + escapeAttribute(pc) + "\" regName =\"批次\" " + " reg = \"_r_\"  class=\"input_required\"><span style=\"color:red;\">&nbsp;*</span>" + br;
        } else {
            html = html + "<input name=\"pc\" value= \"\" type=hidden>";
        }

        if (!WebUtil.isBlank(zq_supervisor) && zq_supervisor.equalsIgnoreCase("1")) {
            // When the date flag is set, scrq and sxrq are visible with calendar links while yxq
            // stays hidden but keeps its request value.
            html = html + "生产日期:<input type=text name=\"scrq\" value=\"" + escapeAttribute(scrq) + "\" regName =\"生产日期\" " + " reg = \"_r__date_\"  class=\"input_required\">" + "<a href=\"#\" onclick=\"doSelectCalendar('scrq')\">选择</a>" + "<span style=\"color:red;\">&nbsp;*</span>" + br;
            html = html + "<input type=hidden name=\"yxq\" value=\"" + escapeAttribute(yxq) + "\" regName =\"\" " + ">" + br;
            html = html + "失效日期:<input type=text name=\"sxrq\" value=\"" + escapeAttribute(sxrq) + "\" regName =\"失效日期\" " + " reg = \"_r__date_\"  class=\"input_required\">" + "<a href=\"#\" onclick=\"doSelectCalendar('sxrq')\">选择</a>" + "<span style=\"color:red;\">&nbsp;*</span>" + br;
        } else {
            html = html + "<input name=\"scrq\" value= \"\" type=hidden>";
            html = html + "<input name=\"yxq\" value= \"\" type=hidden>";
            html = html + "<input name=\"sxrq\" value= \"\" type=hidden>";
        }

        return html;
    }

    /**
     * Emits the header fields of a voucher line from request parameters. Every value parameter is
     * first defaulted to "". Each group is then rendered either as visible inputs, when its flag
     * is "1" or, for the currency group, when biz is non-blank, or as empty hidden inputs. Each
     * field name appears in both branches of its group.
     */
    public static String buildHeaderHiddenFields(HttpServletRequest req) throws Exception {
        String html = "";
        String br = "</br>";
        String flag_dept = req.getParameter("sfbmhs");
        String flag_company = req.getParameter("sfkhwl");
        String flag_person = req.getParameter("sfgrwl");
        String flag_supplier = req.getParameter("sfgyswl");
        String flag_project = req.getParameter("sfxmhs");
        String flag_type = req.getParameter("sfyhz");
        String ph = req.getParameter("ph");
        // Defaulting to "" keeps the escaped values and the equalsIgnoreCase comparisons on jsfs
        // and dept_id free of null.
        if (WebUtil.isBlank(ph)) {
            ph = "";
        }

        String jsfs = req.getParameter("jsfs");
        if (WebUtil.isBlank(jsfs)) {
            jsfs = "";
        }

        String fsrq = req.getParameter("fsrq");
        if (WebUtil.isBlank(fsrq)) {
            fsrq = "";
        }

        String supplier = req.getParameter("gys");
        if (WebUtil.isBlank(supplier)) {
            supplier = "";
        }

        String gys_id = req.getParameter("gys_id");
        if (WebUtil.isBlank(gys_id)) {
            gys_id = "";
        }

        String kh = req.getParameter("kh");
        if (WebUtil.isBlank(kh)) {
            kh = "";
        }

        String kh_id = req.getParameter("kh_id");
        if (WebUtil.isBlank(kh_id)) {
            kh_id = "";
        }

        String dept = req.getParameter("bm");
        if (WebUtil.isBlank(dept)) {
            dept = "";
        }

        String dept_id = req.getParameter("bm_id");
        if (WebUtil.isBlank(dept_id)) {
            dept_id = "";
        }

        String person = req.getParameter("gr");
        if (WebUtil.isBlank(person)) {
            person = "";
        }

        String person_id = req.getParameter("gr_id");
        if (WebUtil.isBlank(person_id)) {
            person_id = "";
        }

        String xm_xm = req.getParameter("xm");
        if (WebUtil.isBlank(xm_xm)) {
            xm_xm = "";
        }

        String xm_xm_id = req.getParameter("xm_id");
        if (WebUtil.isBlank(xm_xm_id)) {
            xm_xm_id = "";
        }

        html = html + "<input name=\"_subArea_num\" value=\"\" type=hidden>\r\n";
        String biz = req.getParameter("biz");
        if (WebUtil.isBlank(biz)) {
            biz = "";
        }

        String huil = req.getParameter("huil");
        if (WebUtil.isBlank(huil)) {
            huil = "";
        }

        String wbdfje = req.getParameter("wbdfje");
        if (WebUtil.isBlank(wbdfje)) {
            wbdfje = "";
        }

        String wbjfje = req.getParameter("wbjfje");
        if (WebUtil.isBlank(wbjfje)) {
            wbjfje = "";
        }

        String zsfs = req.getParameter("zsfs");
        if (WebUtil.isBlank(zsfs)) {
            zsfs = "";
        }

        String strOption;
        OptionSource source;
        // The currency group is driven by a non-blank biz rather than by a "1" flag. biz is
        // read-only here and huil is the only required field in the group.
        if (!WebUtil.isBlank(biz)) {
            html = html + "币种:<input type=text name=\"biz\" value=\"" + escapeAttribute(biz) + "\" regName =\"币种\" " + " reg = \"_r_\"  readonly  class=\"input_normal\">" + br;
            html = html + "汇率:<input type=text name=\"huil\" value=\"" + escapeAttribute(huil) + "\" regName =\"汇率\" " + " reg = \"_real_\"  class=\"input_required\">" + "<span style=\"color:red;\">&nbsp;*</span>" + br;
            html = html + "外币借方金额:<input type=text name=\"wbjfje\" value=\"" + escapeAttribute(wbjfje) + "\" regName =\"外币借方金额\" " + " reg = \"_real_\"    class=\"input_normal\">" + br;
            html = html + "外币贷方金额:<input type=text name=\"wbdfje\" value=\"" + escapeAttribute(wbdfje) + "\" regName =\"外币贷方金额\" " + " reg = \"_real_\"    class=\"input_normal\">" + br;
            html = html + "<input name=\"zsfs\" value= \"" + escapeAttribute(zsfs) + "\" type=hidden>";
        } else {
            html = html + "<input name=\"biz\" value= \"\" type=hidden>";
            html = html + "<input name=\"huil\" value= \"\" type=hidden>";
            html = html + "<input name=\"wbdfje\" value= \"\" type=hidden>";
            html = html + "<input name=\"wbjfje\" value= \"\" type=hidden>";
            html = html + "<input name=\"zsfs\" value= \"\" type=hidden>";
        }

        if (!WebUtil.isBlank(flag_type) && flag_type.equalsIgnoreCase("1")) {
            strOption = "915";
            String[] strValue = null;
            // The option list for key "915" comes back as alternating code and label entries, so
            // index j is a code and j + 1 its label. The loop requires an even length.
            strValue = OptionService.getOptionCopy(strOption);
            html = html + "结算方式：<select name=\"jsfsselect\" regName =\"结算方式\"  reg = \"_rs_\" class=\"select_required\" > ";
            html = html + "<option value=\"\">请选择</option>";

            for(int j = 0; strValue != null && j < strValue.length; j += 2) {
                String selected = "";
                if (jsfs.equalsIgnoreCase(strValue[j])) {
                    selected = "selected";
                }

                // The option value is the code, "fg", and the label stripped of √, &nbsp; and ┕.
                // For code "01" and label "&nbsp;┕Cash" the value is "01fgCash". The label is
                // shown unstripped in the option text.
                html = html + "<option value=\"" + strValue[j] + "fg" + strValue[j + 1].replaceAll("√", "").replaceAll("&nbsp;", "").replace("┕", "") + "\" " + selected + ">  " + "&nbsp;&nbsp; ";
                html = html + strValue[j + 1];
                html = html + "</option>";
            }

            html = html + "</select>";
            html = html + "<span style=\"color:red;\">&nbsp;*</span>" + br;
            html = html + "票号:<input type=text name=\"ph\" value=\"" + escapeAttribute(ph) + "\" regName =\"票号\" " + "  class=\"input_normal\">" + br;
            html = html + " 发生日期:<input type=text name=\"fsrq\" value=\"" + escapeAttribute(fsrq) + "\" regName =\"发生日期\" " + " reg = \"_r__date_\"  class=\"input_required\">" + "<a href=\"#\" onclick=\"doSelectCalendar('fsrq')\">选择</a>" + "<span style=\"color:red;\">&nbsp;*</span>" + br;
        } else {
            html = html + "<input name=\"jsfsselect\" value= \"\" type=hidden>";
            html = html + "<input name=\"ph\" value= \"\" type=hidden>";
            html = html + "<input name=\"fsrq\" value= \"\" type=hidden> ";
        }

        if (!WebUtil.isBlank(flag_dept) && flag_dept.equalsIgnoreCase("1")) {
            // The department list uses the same code and label pairs. Its option source supplies a
            // segment count per code, turned into leading spaces by nbspIndentForLength, so deeper
            // codes appear indented. Unlike the payment-method list, it has no empty 请选择 option.
            source = OptionService.getOptionSource("cwbm");
            strOption = "cwbm";
            String[] strValue = null;
            strValue = OptionService.getOptionCopy(strOption);
            html = html + "部门：<select name=\"bmselect\" regName =\"部门\"  reg = \"_rs_\" class=\"select_required\" > ";

            for(int j = 0; strValue != null && j < strValue.length; j += 2) {
                String selected = "";
                if (dept_id.equalsIgnoreCase(strValue[j])) {
                    selected = "selected";
                }

                int segmentCount = source.countSegments(strValue[j]);
                html = html + "<option value=\"" + strValue[j] + "fg" + strValue[j + 1].replaceAll("√", "").replaceAll("&nbsp;", "").replace("┕", "") + "\" " + selected + ">  " + "&nbsp;&nbsp; ";
                html = html + WebUtil.nbspIndentForLength(segmentCount);
                html = html + strValue[j + 1];
                html = html + "</option>";
            }

            html = html + "</select>";
            html = html + "<span style=\"color:red;\">&nbsp;*</span>" + br;
            html = html + "<input name=\"bm\" value= \"" + escapeAttribute(dept) + "\" type=hidden>";
            html = html + "<input name=\"bm_id\" value= \"" + escapeAttribute(dept_id) + "\" type=hidden>";
        } else {
            html = html + "<input name=\"bmselect\" value= \"\" type=hidden>";
            html = html + "<input name=\"bm\" value= \"\" type=hidden>";
            html = html + "<input name=\"bm_id\" value= \"\" type=hidden>";
        }

        if (!WebUtil.isBlank(flag_company) && flag_company.equalsIgnoreCase("1")) {
            // The party fields are read-only text filled by the matching _doSelect_mainarea_
            // function. The id travels in the hidden input that follows, and the same pattern
            // repeats for supplier, project and person.
            html = html + "客户：<input name=\"kh\"  value= \"" + escapeAttribute(kh) + "\" type=text regName =\"客户\"  " + "reg = \"_r_\"  readonly    class=\"input_normal\">";
            html = html + "<a href=\"#\" onClick=\"_doSelect_mainarea_kh()\">选择</a><span style=\"color:red;\">&nbsp;*</span>" + br;
            html = html + "<input name=\"kh_id\" value= \"" + escapeAttribute(kh_id) + "\" type=hidden>";
        } else {
            html = html + "<input name=\"kh\" value= \"\" type=hidden>";
            html = html + "<input name=\"kh_id\" value= \"\" type=hidden>";
        }

        if (!WebUtil.isBlank(flag_supplier) && flag_supplier.equalsIgnoreCase("1")) {
            html = html + "供应商：<input name=\"gys\"  value= \"" + escapeAttribute(supplier) + "\" type=text regName =\"供应商\"  " + "reg = \"_r_\"  readonly    class=\"input_normal\">";
            html = html + "<a href=\"#\" onClick=\"_doSelect_mainarea_gys()\">选择</a><span style=\"color:red;\">&nbsp;*</span>" + br;
            html = html + "<input name=\"gys_id\" value= \"" + escapeAttribute(gys_id) + "\" type=hidden>";
        } else {
            html = html + "<input name=\"gys\" value= \"\" type=hidden>";
            html = html + "<input name=\"gys_id\" value= \"\" type=hidden>";
        }

        if (!WebUtil.isBlank(flag_project) && flag_project.equalsIgnoreCase("1")) {
            html = html + "项目：<input name=\"xm\"  value= \"" + escapeAttribute(xm_xm) + "\" type=text regName =\"项目\"  " + "reg = \"_r_\"  readonly    class=\"input_normal\">";
            html = html + "<a href=\"#\" onClick=\"_doSelect_mainarea_xm()\">选择</a><span style=\"color:red;\">&nbsp;*</span>" + br;
            html = html + "<input name=\"xm_id\" value= \"" + escapeAttribute(xm_xm_id) + "\" type=hidden>";
        } else {
            html = html + "<input name=\"xm\" value= \"\" type=hidden>";
            html = html + "<input name=\"xm_id\" value= \"\" type=hidden>";
        }

        if (!WebUtil.isBlank(flag_person) && flag_person.equalsIgnoreCase("1")) {
            html = html + "个人：<input name=\"gr\"  value= \"" + escapeAttribute(person) + "\" type=text regName =\"个人\"  " + "reg = \"_r_\"  readonly    class=\"input_normal\">";
            html = html + "<a href=\"#\" onClick=\"_doSelect_mainarea_gr()\">选择</a><span style=\"color:red;\">&nbsp;*</span>" + br;
            html = html + "<input name=\"gr_id\" value= \"" + escapeAttribute(person_id) + "\" type=hidden>";
        } else {
            html = html + "<input name=\"gr\" value= \"\" type=hidden>";
            html = html + "<input name=\"gr_id\" value= \"\" type=hidden>";
        }

        return html;
    }

    /**
     * HTML-escapes the five characters that can break out of a quoted attribute. Each character is
     * handled once, so a"b<c becomes a&quot;b&lt;c and an existing &amp; is escaped again to
     * &amp;amp;. A null input returns null.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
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

    /**
     * Generates _doSelect_subarea_<areaId>_xgsx(row). It reads that row's sfpcgl, sfbzqgl, ch_id
     * and batch or date fields, passes them in the query string of popwindow_xgsx.jsp, and on a
     * true result writes pc, scrq, sxrq, yxq and xgsx back into the same row.
     */
    private String buildXgsxDialogScript() throws Exception {
        String js = "";
        String nl = "\r\n";
        js = js + " function _doSelect_subarea_" + this.areaId + "_xgsx(my_maxcount_i) {                                                                                                                                                      " + nl;
        js = js + " \t\t\t\tvar sfpcgl=document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_sfpcgl_'+ my_maxcount_i )[0].value;                                                                              " + nl;
        js = js + " \t\t\t\tvar sfbzqgl=document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_sfbzqgl_'+ my_maxcount_i )[0].value;                                                                            " + nl;
        js = js + " \t\t\t\t                                                                                                                                                                                               " + nl;
        js = js + " \t\t\t\tvar ch_id=document.getElementsByName('_subarea_" + this.areaId + "_ch_id_'+ my_maxcount_i )[0].value;                                                                                        " + nl;
        js = js + "                                                                                                                                                                                                                             " + nl;
        js = js + " \t\t\t\tvar xt_cpfz_pc=document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_pc_'+ my_maxcount_i )[0].value;                                                                              " + nl;
        js = js + "                                                                                                                                                                                                                             " + nl;
        js = js + " \t\t\t\tvar xt_cpfz_scrq=document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_scrq_'+ my_maxcount_i )[0].value;                                                                          " + nl;
        js = js + " \t\t\t\t                                                                                                                                                                                               " + nl;
        js = js + " \t\t\t\tvar xt_cpfz_sxrq=document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_sxrq_'+ my_maxcount_i )[0].value;                                                                          " + nl;
        js = js + "                                                                                                                                                                                                                             " + nl;
        js = js + " \t\t\t\tvar xt_cpfz_yxq=document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_yxq_'+ my_maxcount_i )[0].value;                                                                             " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\tvar qureryString='sfpcgl='+sfpcgl+'&sfbzqgl='+sfbzqgl+'&ch_id='+ch_id+'&xt_cpfz_pc='+xt_cpfz_pc+'&xt_cpfz_scrq='+xt_cpfz_scrq+'&xt_cpfz_sxrq='+xt_cpfz_sxrq+'&xt_cpfz_yxq='+xt_cpfz_yxq;        " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\tvar  dialogArguments=new Object;                                                                                                                                                                " + nl;
        // The dialog opens only when at least one of the two row flags is '1'. Otherwise the
        // function does nothing.
        js = js + " \t\t\t\tif (sfpcgl=='1' || sfbzqgl=='1') {                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\tvar ask=true; " + nl;
        js = js + " \t\t\t\t\tvar askcount=0; " + nl;
        // Closing the dialog without a true result shows an alert and retries, at most three
        // openings in all. After the third, the row fields stay as they were.
        js = js + " \t\t\t\t\twhile (ask && askcount<3) { " + nl;
        js = js + " \t\t\t\t\t\t result=showModalDialog('/emadmin/shared/popwindow_xgsx.jsp?'+qureryString, dialogArguments,\"resizable:Yes;dialogHeight:400px;dialogWidth:600px;\");                                                                  " + nl;
        js = js + " \t\t\t\t\t\t if (result!=true) {                                                                                                                                                            " + nl;
        // A dialog that reports relogin 1 sends the top window to the URL it supplied and abandons
        // the row update.
        js = js + " \t\t\t\t\t\t \t\t   if (dialogArguments.relogin==1)" + nl;
        js = js + " \t\t\t\t\t\t \t\t\t   {" + nl;
        js = js + " \t\t\t\t\t\t \t\t\t\t\twindow.top.location.href=dialogArguments.url;" + nl;
        js = js + " \t\t\t\t\t\t \t\t\t\t\treturn;" + nl;
        js = js + " \t\t\t\t\t\t \t\t\t   }" + nl;
        js = js + " \t\t\t\t\t\t\t\t   alert('不能直接关闭窗口，请点击“确定”按扭！');                                                                                                                                                      " + nl;
        js = js + " \t\t\t\t\t\t\t\t   ask=true; askcount++;                                                                                                                                                      " + nl;
        js = js + " \t\t\t\t\t\t } else {                                                                                                                                                                       " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_pc_'+ my_maxcount_i )[0].value=dialogArguments.pc;                                        " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_scrq_'+ my_maxcount_i )[0].value=dialogArguments.scrq;                                    " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_sxrq_'+ my_maxcount_i )[0].value=dialogArguments.sxrq;                                    " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_yxq_'+ my_maxcount_i )[0].value=dialogArguments.yxq;                                      " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xt_cpfz_xgsx_'+ my_maxcount_i )[0].value=dialogArguments.xgsx;                                    " + nl;
        js = js + " \t\t\t\t\t\t\t\t   ask=false;                                                                                                                                                      " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t }" + nl + "\t\t\t\t\t}                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t}                                                                                                                                                                                               " + nl;
        js = js + " \t\t\t\t                                                                                                                                                                                                " + nl;
        js = js + " }                                                                                                                                                                                                                            " + nl;
        return js;
    }

    /**
     * Generates the same-named _doSelect_subarea_<areaId>_xgsx(row) for the account popup. It
     * reads the row's party, department, project, payment and currency fields plus the page's
     * _control_modul_id, sends them to popwindow_cwkmxgsx.jsp, and on a true result writes the
     * chosen values back into that row.
     */
    private String buildCwkmXgsxScript() throws Exception {
        String js = "";
        String nl = "\r\n";
        js = js + " function _doSelect_subarea_" + this.areaId + "_xgsx(my_maxcount_i) { " + nl;
        js = js + " \t\t\t\tvar gys=document.getElementsByName('_subarea_" + this.areaId + "_gys_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar gys_id=document.getElementsByName('_subarea_" + this.areaId + "_gys_id_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar kh=document.getElementsByName('_subarea_" + this.areaId + "_kh_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar kh_id=document.getElementsByName('_subarea_" + this.areaId + "_kh_id_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar bm=document.getElementsByName('_subarea_" + this.areaId + "_bm_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar bm_id=document.getElementsByName('_subarea_" + this.areaId + "_bm_id_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar gr=document.getElementsByName('_subarea_" + this.areaId + "_gr_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar gr_id=document.getElementsByName('_subarea_" + this.areaId + "_gr_id_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar xm=document.getElementsByName('_subarea_" + this.areaId + "_xm_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar xm_id=document.getElementsByName('_subarea_" + this.areaId + "_xm_id_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar sfbmhs=document.getElementsByName('_subarea_" + this.areaId + "_sfbmhs_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar sfgrwl=document.getElementsByName('_subarea_" + this.areaId + "_sfgrwl_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar sfkhwl=document.getElementsByName('_subarea_" + this.areaId + "_sfkhwl_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar sfgyswl=document.getElementsByName('_subarea_" + this.areaId + "_sfgyswl_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar sfxmhs=document.getElementsByName('_subarea_" + this.areaId + "_sfxmhs_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar sfyhz=document.getElementsByName('_subarea_" + this.areaId + "_sfyhz_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar ph=document.getElementsByName('_subarea_" + this.areaId + "_ph_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar jsfs=document.getElementsByName('_subarea_" + this.areaId + "_jsfs_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar fsrq=document.getElementsByName('_subarea_" + this.areaId + "_fsrq_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar biz=document.getElementsByName('_subarea_" + this.areaId + "_biz_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar huil=document.getElementsByName('_subarea_" + this.areaId + "_huil_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar wbdfje=document.getElementsByName('_subarea_" + this.areaId + "_wbdfje_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar wbjfje=document.getElementsByName('_subarea_" + this.areaId + "_wbjfje_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar zsfs=document.getElementsByName('_subarea_" + this.areaId + "_zsfs_'+ my_maxcount_i )[0].value;           " + nl;
        js = js + " \t\t\t\tvar _control_modul_id=document.getElementsByName('_control_modul_id' )[0].value;           " + nl;
        js = js + "                                                                                                                                      " + nl;
        js = js + "                                                                                                                                      " + nl;
        js = js + "                                                                                                                                      " + nl;
        js = js + " \t\t\t\tvar qureryString='gys='+gys+'&gys_id='+gys_id+'&kh='+kh+'&kh_id='+kh_id+'&sfyhz='+sfyhz+'&ph='+ph+'&jsfs='+jsfs+'&fsrq='+fsrq  +'&zsfs='+zsfs+'&wbjfje='+wbjfje+'&wbdfje='+wbdfje+'&huil='+huil+'&biz='+biz+'&bm='+bm+'&bm_id='+bm_id+'&gr='+gr+'&gr_id='+gr_id+'&xm='+xm+'&xm_id='+xm_id+'&sfbmhs='+sfbmhs+'&sfgrwl='+sfgrwl+'&sfkhwl='+sfkhwl+'&sfgyswl='+sfgyswl+'&sfxmhs='+sfxmhs+'&_control_modul_id='+_control_modul_id;" + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\tvar  dialogArguments=new Object;                                                                                                                                                                " + nl;
        // The dialog opens when any "1" flag is set or biz is non-empty, matching the conditions
        // under which buildHeaderHiddenFields shows visible inputs.
        js = js + " \t\t\t\tif (sfyhz=='1' || sfbmhs=='1' || biz !='' || sfgrwl=='1' || sfkhwl=='1' || sfgyswl=='1' || sfxmhs=='1' ) {                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\tvar ask=true; " + nl;
        js = js + " \t\t\t\t\tvar askcount=0; " + nl;
        js = js + " \t\t\t\t\twhile (ask && askcount<3) { " + nl;
        js = js + " \t\t\t\t\t\t result=showModalDialog('/emadmin/shared/popwindow_cwkmxgsx.jsp?'+qureryString, dialogArguments,\"resizable:Yes;dialogHeight:400px;dialogWidth:600px;\");                                                                  " + nl;
        js = js + " \t\t\t\t\t\t if (result!=true) {                                                                                                                                                            " + nl;
        js = js + " \t\t\t\t\t\t \t\t   if (dialogArguments.relogin==1)" + nl;
        js = js + " \t\t\t\t\t\t \t\t\t   {" + nl;
        js = js + " \t\t\t\t\t\t \t\t\t\t\twindow.top.location.href=dialogArguments.url;" + nl;
        js = js + " \t\t\t\t\t\t \t\t\t\t\treturn;" + nl;
        js = js + " \t\t\t\t\t\t \t\t\t   }" + nl;
        js = js + " \t\t\t\t\t\t\t\t   alert('不能直接关闭窗口，请点击“确定”按扭！');                                                                                                                                                      " + nl;
        js = js + " \t\t\t\t\t\t\t\t   ask=true; askcount++;                                                                                                                                                      " + nl;
        js = js + " \t\t\t\t\t\t } else {                                                                                                                                                                       " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_gys_'+ my_maxcount_i )[0].value=dialogArguments.gys;                                        " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_gys_id_'+ my_maxcount_i )[0].value=dialogArguments.gys_id;                                    " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_kh_'+ my_maxcount_i )[0].value=dialogArguments.kh;                                    " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_kh_id_'+ my_maxcount_i )[0].value=dialogArguments.kh_id;                                      " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_bm_'+ my_maxcount_i )[0].value=dialogArguments.bm;                                      " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_bm_id_'+ my_maxcount_i )[0].value=dialogArguments.bm_id;                                        " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_gr_'+ my_maxcount_i )[0].value=dialogArguments.gr;                                    " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_gr_id_'+ my_maxcount_i )[0].value=dialogArguments.gr_id;                                    " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xm_'+ my_maxcount_i )[0].value=dialogArguments.xm;                                      " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xm_id_'+ my_maxcount_i )[0].value=dialogArguments.xm_id;                                      " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        // Exchange rate and the foreign and local debit and credit amounts are written back only
        // for a row with a currency.
        js = js + " \t\t\t\tif ( biz !=''  ) {  " + nl;
        js = js + " \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_huil_'+ my_maxcount_i )[0].value=dialogArguments.huil;                                      " + nl;
        js = js + "  " + nl;
        js = js + " \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_wbdfje_'+ my_maxcount_i )[0].value=dialogArguments.wbdfje;                                      " + nl;
        js = js + "  " + nl;
        js = js + " \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_dfje_'+ my_maxcount_i )[0].value=dialogArguments.dfje;                                      " + nl;
        js = js + "  " + nl;
        js = js + " \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_wbjfje_'+ my_maxcount_i )[0].value=dialogArguments.wbjfje;                                      " + nl;
        js = js + "  " + nl;
        js = js + " \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_jfje_'+ my_maxcount_i )[0].value=dialogArguments.jfje;                                      " + nl;
        js = js + "  " + nl;
        js = js + " \t\t\t\t}   " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_ph_'+ my_maxcount_i )[0].value=dialogArguments.ph;                                      " + nl;
        js = js + "  " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_jsfs_'+ my_maxcount_i )[0].value=dialogArguments.jsfs;                                      " + nl;
        js = js + "  " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_fsrq_'+ my_maxcount_i )[0].value=dialogArguments.fsrq;                                      " + nl;
        js = js + "  " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xgsx_'+ my_maxcount_i )[0].value=dialogArguments.xgsx;                                    " + nl;
        js = js + " \t\t\t\t\t\t\t\t   ask=false;                                                                                                                                                      " + nl;
        js = js + "                                                                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t\t\t }" + nl + "\t\t\t\t\t}                                                                                                                                                                              " + nl;
        js = js + " \t\t\t\t}                                                                                                                                                                                               " + nl;
        js = js + " \t\t\t\t                                                                                                                                                                                                " + nl;
        js = js + " }                                                                                                                                                                                                                            " + nl;
        return js;
    }

    /**
     * True only when the area's table metadata has splitCount "1" and some column uses popup
     * source "win_ck_chda_wpc". The metadata is looked up on every call, which happens once per
     * visible column per rendered row through isXgsxColumn.
     */
    private boolean hasChdaWindow() throws Exception {

        TableDefinition tableInfo = TableMetaUtil.getTableInfo(this.tableName);
        if (!tableInfo.splitCount.equalsIgnoreCase("1")) {
            return false;
        } else {

            for(int i = 0; i < this.columns.length; ++i) {
                if (this.columns[i].popupSourceId.equalsIgnoreCase("win_ck_chda_wpc")) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Only a column named xt_cpfz_xgsx, compared case-insensitively, qualifies, and only when
     * hasChdaWindow holds.
     */
    private boolean isXgsxColumn(String colName) throws Exception {
        if (WebUtil.isBlank(colName)) {
            return false;
        } else if (!this.hasChdaWindow()) {
            return false;
        } else {
            return colName.equalsIgnoreCase("xt_cpfz_xgsx");
        }
    }

    /**
     * For every item of type "120", generates _doSelect_subarea_<areaId>_<itemName>(row). The
     * function reads filter values, opens popwindow.jsp, copies the chosen record into the row's
     * fields, optionally chains the xgsx dialog, and refreshes sums. A missing target list or
     * source list throws before the function is emitted, which aborts the whole render.
     */
    private String buildDialogScripts(HttpServletRequest req) throws Exception {
        String js = "";
        boolean isNeedXgsx = false;
        boolean isNeedHl = false;

        for(int i = 0; i < this.columns.length; ++i) {
            if (this.columns[i].itemType.equalsIgnoreCase("120")) {
                if (WebUtil.isBlank(this.columns[i].popupValueItemIds)) {
                    throw new Exception(this.columns[i].itemTitle + " 的弹出窗口定义不正确，没有定义带入的位置！");
                }

                if (WebUtil.isBlank(this.columns[i].popupValueIndexs)) {
                    throw new Exception(this.columns[i].itemTitle + " 的弹出窗口定义不正确，没有定义弹出参照的来源！");
                }

                js = js + "\r\nfunction _doSelect_subarea_" + this.areaId + "_" + this.columns[i].itemName + "(my_maxcount_i) { ";
                js = js + " \r\n                 var  mySubDialog = new Object;";
                js = js + " \r\n                 var  idValue = '';";
                String otherParams = "";
                Popup myDlg = null;
                myDlg = PopupBuilder.getPopupSpec(this.columns[i].popupSourceId, req);
                TableDefinition InfoProv = TableMetaUtil.getTableInfo(this.tableName);
                TableDefinition RefTable = TableMetaUtil.getTableInfo(this.refTableName);

                String colName;
                int r;
                // Each dynamic filter of the popup spec becomes a JavaScript variable. The
                // column's popup controls say which field feeds it, and a blank value alerts and
                // focuses that field instead of opening the dialog.
                for(r = 0; myDlg.dynamicFilters != null && r < myDlg.dynamicFilters.length; ++r) {
                    colName = myDlg.dynamicFilters[r].colName.trim();
                    js = js + " \r\n                 var  " + colName + ";";

                    for(int v = 0; v < this.columns[i].popupControls.length; ++v) {
                        if (this.columns[i].popupControls[v].popColName.trim().equalsIgnoreCase(colName)) {
                            String srcColName = this.columns[i].popupControls[v].popColNameFromAreaItem.trim();
                            // Any area type other than "sub" means the value is read from the
                            // main-area field named srcColName. The focus call targets the field
                            // name that queryItemName returns for the reference table.
                            if (!this.columns[i].popupControls[v].popFromAreaType.equalsIgnoreCase("sub")) {
                                // the value comes from a field of the main area
                                String refColName = PopupBuilder.queryItemName(this.refTableName, srcColName);
                                js = js + " \r\n            " + colName + " = document.getElementsByName('" + srcColName + "')[0].value;";
                                js = js + " if ( " + colName + ".length<1)\r\n";
                                js = js + " {\r\n";
                                js = js + "alert(\"请先录入 " + RefTable.getFieldValue(refColName) + "  信息\");\r\n";
                                js = js + "document.getElementsByName('" + refColName + "')[0].focus();";
                                js = js + "return;  \r\n";
                                js = js + " }\r\n";
                            } else {
                                String subColName = PopupBuilder.queryItemName(this.tableName, srcColName);
                                // For "sub" the value comes from the same row's field, named by
                                // the _subarea_<areaId>_<name>_<row> convention used throughout.
                                js = js + " \r\n            " + colName + " = document.getElementsByName('_subarea_" + this.areaId + "_" + srcColName + "_' + my_maxcount_i)[0].value;";
                                js = js + " if ( " + colName + ".length<1)\r\n";
                                js = js + " {\r\n";
                                js = js + "alert(\"请先录入子表本行的 " + InfoProv.getFieldValue(subColName) + "  信息\");\r\n";
                                js = js + "document.getElementsByName('_subarea_" + this.areaId + "_" + subColName + "_' + my_maxcount_i)[0].focus();";
                                js = js + "return;  \r\n";
                                js = js + " }\r\n";
                            }
                            break;
                        }
                    }

                    // Every filter is added to the URL as &name=value whether or not a control
                    // supplied it.
                    otherParams = otherParams + "+'&" + colName + "='+" + colName;
                }

                js = js + " \r\n                 result=showModalDialog('/emadmin/shared/popwindow.jsp?bringinitems=" + this.columns[i].popupValueIndexs + "&popid=" + this.columns[i].popupSourceId;
                if (!WebUtil.isBlank(this.operatorCode) && !WebUtil.isBlank(this.operatorId)) {
                    js = js + "&czbm=" + this.operatorCode.trim() + "&cz_id=" + this.operatorId.trim();
                }

                // idValue is the empty string declared above, so keywords is always sent empty.
                // The window features come from the popup spec.
                js = js + "&keywords=' + idValue" + otherParams + ", mySubDialog,\"" + myDlg.windowFeatures + "\");";
                js = js + " \r\n                 if (result!=true) {";
                js = js + " \r\n                           return;";
                js = js + " \r\n                 } else {";
                TableDefinition p = null;
                String[] arrPopFieldNames = WebUtil.splitTrimmed(this.columns[i].popupValueItemIds, ",");
                p = TableMetaUtil.getTableInfo(myDlg.tableName);
                // The source indexes are resolved against the popup's own table, and fields are
                // filled only when there are as many target names as indexes.
                String[] arrPopFieldIndexes = p.getFieldIndexes(this.columns[i].popupValueIndexs);
                if (arrPopFieldNames.length > 0 && arrPopFieldNames.length == arrPopFieldIndexes.length) {
                    int p2;
                    for(p2 = 0; p2 < this.columns.length; ++p2) {
                        // Any column whose name contains "xgsx", case-sensitively, is cleared
                        // first, so a newly chosen record never keeps attributes picked for the
                        // previous one.
                        if (this.columns[p2].itemName.indexOf("xgsx") >= 0) {
                            js = js + " \r\n                           document.getElementsByName('_subarea_" + this.areaId + "_" + this.columns[p2].itemName + "_'+ my_maxcount_i )[0].value=\"\";";
                        }
                    }

                    for(p2 = 0; p2 < arrPopFieldNames.length; ++p2) {
                        // Result entry 0 is skipped. With targets "a,b", field a gets
                        // mySubDialog[0][1] and b gets mySubDialog[0][2].
                        js = js + " \r\n                           " + "document.getElementsByName('_subarea_" + this.areaId + "_" + arrPopFieldNames[p2] + "_'+ my_maxcount_i )[0].value=mySubDialog[0][" + Integer.toString(p2 + 1) + "];";
                    }

                    js = js + " \r\n  document.getElementsByName('_subarea_" + this.areaId + "_" + arrPopFieldNames[0] + "_'+ my_maxcount_i)[0].focus();";
                }

                TableDefinition RealTable = TableMetaUtil.getTableInfo(this.tableName);
                // && binds tighter than ||, so either "win_ck_chda_wpc" or "win_chda" triggers the
                // xgsx dialog, provided splitCount is "1" in both cases.
                if (this.columns[i].popupSourceId.equalsIgnoreCase("win_ck_chda_wpc") && RealTable.splitCount.equalsIgnoreCase("1") || this.columns[i].popupSourceId.equalsIgnoreCase("win_chda") && RealTable.splitCount.equalsIgnoreCase("1")) {
                    isNeedXgsx = true;
                    js = js + " \r\n                           " + "_doSelect_subarea_" + this.areaId + "_xgsx(my_maxcount_i);";
                }

                // The account popup chains the xgsx dialog with no splitCount check, and its
                // function body comes from buildCwkmXgsxScript.
                if (this.columns[i].popupSourceId.equalsIgnoreCase("win_cw_kjkm_with_hl")) {
                    isNeedHl = true;
                    js = js + " \r\n                           " + "_doSelect_subarea_" + this.areaId + "_xgsx(my_maxcount_i);";
                }

                // Main-area totals and the totals row are refreshed after the new values land in
                // the row.
                js = js + "  \r\n " + this.buildSumUpdateCalls();
                js = js + "  \r\n _recountSumRow() ";
                js = js + " \r\n                 } ";
                js = js + " \r\n} ";
                js = js + "\r\n\r\n";
            }
        }

        // The xgsx function is appended once, after all popup functions, since both kinds of xgsx
        // function are named per area, not per column.
        if (isNeedXgsx) {
            js = js + this.buildXgsxDialogScript();
        }

        // If both flags are set, two functions with the same name are emitted, and in JavaScript
        // the later declaration, from buildCwkmXgsxScript, is the one called.
        if (isNeedHl) {
            js = js + this.buildCwkmXgsxScript();
        }

        return js;
    }

    /**
     * Produces one call per column whose params carry a sumtomaincol key. A column with
     * sumtomaincol=je in area A yields " _count_subarea_A_subUpdateMainItem_je();", matching the
     * function name buildSumScripts defines.
     */
    private String buildSumUpdateCalls() throws Exception {
        String js = "";

        String count_scripts;
        for(int i = 0; i < this.columns.length; ++i) {
            if (!WebUtil.isBlank(count_scripts = WebUtil.getKeyValue(this.columns[i].params, "sumtomaincol"))) {
                js = js + " _count_subarea_" + this.areaId + "_subUpdateMainItem_" + count_scripts + "();";
            }
        }

        return js;
    }

    /**
     * Emits two kinds of function per column. A sumtomaincol key gives a function that totals this
     * column over all rows into the named main-area field. A non-empty countTemplate gives a
     * per-row function that evaluates the template from the row's other fields and rounds it to
     * decimalNum places.
     */
    private String buildSumScripts() throws Exception {
        String js = "";
        String nl = " \r\n ";
        String count_scripts = "";

        int i;
        int r;
        int indexCol;
        String CName;
        for(i = 0; i < this.columns.length; ++i) {
            if (!WebUtil.isBlank(CName = WebUtil.getKeyValue(this.columns[i].params, "sumtomaincol"))) {
                js = js + "\r\nfunction  _count_subarea_" + this.areaId + "_subUpdateMainItem_" + CName + "()" + nl;
                js = js + "{" + nl;
                // The row counter bounds the loop, so rows numbered up to the last one ever added
                // are visited.
                js = js + "var  max_sub_line = document.getElementsByName('_subarea_" + this.areaId + "_maxcount')[0].value; " + nl;
                js = js + " var  sum_sub_to_main = 0; " + nl;
                js = js + " if (max_sub_line==null)" + nl;
                js = js + "\t\treturn;" + nl;
                js = js + " for (i=0;i< max_sub_line ;i++)" + nl;
                js = js + "{" + nl;
                // Deleted rows no longer have a field with that name, so the length check skips
                // them instead of failing.
                js = js + "\tif ( document.getElementsByName('_subarea_" + this.areaId + "_" + this.columns[i].itemName + "_'" + " + i).length>0 )" + nl;
                js = js + "\t{" + nl;
                js = js + "\t\tif ( document.getElementsByName('_subarea_" + this.areaId + "_" + this.columns[i].itemName + "_'" + " + i)[0].value" + "!=null)" + nl;
                js = js + "\t\t{" + nl;
                js = js + "\t\t\tsum_sub_to_main +=  parseFloat (document.getElementsByName('_subarea_" + this.areaId + "_" + this.columns[i].itemName + "_'" + " + i)[0].value);" + nl;
                js = js + "\t\t}" + nl;
                js = js + "\t}" + nl;
                js = js + "}" + nl;
                js = js + " document.getElementsByName('" + CName + "')[0].value = sum_sub_to_main; " + nl;
                js = js + "}" + nl;
            }

            if (this.columns[i].countTemplate != null && this.columns[i].countTemplate.length() > 0) {
                r = 0;
                count_scripts = "";
                count_scripts = "\r\nfunction _count_subarea_" + this.areaId + "_" + this.columns[i].itemName + "(my_maxcount_i) { ";
                count_scripts = count_scripts + " \r\n                document.getElementsByName('_subarea_" + this.areaId + "_" + this.columns[i].itemName + "_' + my_maxcount_i )[0].value=Math.round((";

                // each [column] in the formula becomes a lookup of that column's field in the same row
                while ((indexCol = this.columns[i].countTemplate.indexOf("[", r)) != -1) {
                    if (indexCol > r) {
                        // r is 0 before the first bracket and points at the previous "]"
                        // afterwards. The literal text therefore starts at r on the first pass and
                        // at r + 1 later.
                        if (r > 0) {
                            count_scripts = count_scripts + this.columns[i].countTemplate.substring(r + 1, indexCol);
                        } else {
                            count_scripts = count_scripts + this.columns[i].countTemplate.substring(r, indexCol);
                        }
                    }

                    r = this.columns[i].countTemplate.indexOf("]", indexCol);
                    if (r == -1) {
                        // A "[" without a closing "]" makes the whole render fail with an
                        // exception naming the template.
                        throw new Exception("非法的计算列公式：" + this.columns[i].countTemplate);
                    }

                    String subColName = "'_subarea_" + this.areaId + "_" + this.columns[i].countTemplate.substring(indexCol + 1, r) + "_' + my_maxcount_i";
                    count_scripts = count_scripts + "parseFloat(document.getElementsByName(" + subColName + ")[0].value)";
                }

                // Whatever follows the last "]", such as "/100" in "[a]/100", is appended before
                // the rounding multiplier.
                CName = this.columns[i].countTemplate.substring(r + 1, this.columns[i].countTemplate.length());
                // Rounding multiplies by the string from powerOfTen(decimalNum), applies
                // Math.round and divides by the same string. The result therefore keeps at most
                // the decimals implied by that multiplier.
                String baseNum = WebUtil.powerOfTen(this.columns[i].decimalNum);
                count_scripts = count_scripts + CName + " )*" + baseNum + ")/" + baseNum + "\r\n ";
                // A result that is not a number, for example from an empty input field, is cleared
                // rather than shown as NaN.
                count_scripts = count_scripts + " if ( isNaN(   document.getElementsByName('_subarea_" + this.areaId + "_" + this.columns[i].itemName + "_' + my_maxcount_i )[0].value))";
                count_scripts = count_scripts + "document.getElementsByName('_subarea_" + this.areaId + "_" + this.columns[i].itemName + "_' + my_maxcount_i )[0].value =\"\" ";
                count_scripts = count_scripts + " \r\n                currentTable = document.getElementsByName('_subarea_" + this.areaId + "')[0];";
                count_scripts = count_scripts + " \r\n                 _recountSumRow()";
                js = js + count_scripts;
                js = js + "\r\n}";
            }
        }

        return js;
    }

    /**
     * Counts columns that are neither type "070" nor hidden "1", the same test used for header
     * cells, so row_html sizes match the header. The first result is cached in cachedColumnCount.
     */
    private int countVisibleColumns() throws Exception {
        int m = 0;
        if (this.cachedColumnCount != -1) {
            return this.cachedColumnCount;
        } else {
            for(int i = 0; i < this.columns.length; ++i) {
                if (!this.columns[i].itemType.equalsIgnoreCase("070") && !this.columns[i].isHidden.equalsIgnoreCase("1")) {
                    ++m;
                }
            }

            this.cachedColumnCount = m;
            return m;
        }
    }
}
