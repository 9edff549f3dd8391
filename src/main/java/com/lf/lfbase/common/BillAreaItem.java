/*
 * Holds one configured field of a bill form area and turns it into database text, HTML form markup
 * and display text. loadFromRow fills the definition from a flat query row, then runs a second
 * query for its popup controls; toInsertSql writes the definition back as a delete-then-insert
 * script, and copy clones it. At request time computeValue fills value from a default keyword,
 * renderHtml dispatches on itemType to one render method, readRequestValue reads the posted form
 * back, and toSqlValue turns that text into a quoted or numeric SQL fragment. The mutable value
 * field is the state all of these share. The renderers call equalsIgnoreCase or trim on isHidden,
 * isRequired, isReadonly, dateFormat and itemType, so these must be non-null, as loadFromRow
 * leaves them, before rendering.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * Flag fields such as isHidden, isReadonly, isRequired, isRequiredSum and isTotalLine hold the
 * strings "1" or "0", and itemType and dateFormat hold short code strings that the methods below
 * compare case-insensitively.
 */
public final class BillAreaItem
{
    /**
     * Sort position of the item. loadFromRow leaves it unchanged when its cell is blank, and
     * toInsertSql writes it quoted like the string columns.
     */
    public int rowIndex;
    public String tableColName;
    public String areaId;
    public String itemName;
    public String itemTitle;
    public String itemType;
    public String otherProperty;
    public String isHidden;
    public String isReadonly;
    public String isRequired;
    public String isRequiredSum;
    public String dateFormat;
    public String itemNoSourceId;
    public String optionSourceId;
    public String popupSourceId;
    public String popupValueItemIds;
    public String popupValueIndexs;
    public String countRelatedItemId;
    public String countTemplate;
    public String isUnique;
    public String multicolumnUnique;
    public String itemNoReferOptionCol;
    public String itemNoReferBmCol;
    public String params;
    public String defaultValue;
    public String uploadMainColName;
    public String uploadMainColTitle;
    public String uploadMainColType;
    public String popupCtrlChkItemName;
    public String popupCtrlChkDispItemName;
    public String changeTargetName;
    public String changeParamOne;
    public String changeParamTwo;
    public String popupInputType;
    /**
     * Number of fraction digits passed to WebUtil.plainDecimalPattern when renderTextInput shows a
     * dateFormat "03" value. loadFromRow fills it with parseIntSafe.
     */
    public int decimalNum;
    public String itemLevelSourceId;
    /**
     * Set by loadFromRow only when popupSourceId is not blank, so it may stay null. copy and
     * toInsertSql both check for null before using it.
     */
    public BillAreaPopCtrl[] popupControls;
    public String itemId;
    /**
     * Runtime value shared by every method. computeValue fills it only while it is blank, the
     * renderers print it, and displayValue formats it for reading. Multi-value types keep it as
     * ",a,b,", and uploads keep it as "file|display".
     */
    public String value = "";
    /**
     * Set by computeValue only for the lrbm and lrr items when their defaults are getuserbm and
     * getuserid.
     */
    public boolean userSourced = false;
    /**
     * Passed as the third argument of the getNewSelectContent call that renderDropdown emits for
     * main-area selects with a change target.
     */
    public String selectSourceKey = "";
    /**
     * Package-private switch that defaults to false. When it is true and the item is not readonly,
     * renderDropdown and renderMultiSelect fetch their options through
     * OptionService.searchOptions, passing popupArgTwo before popupArgOne.
     */
    boolean usePopupSource = false;
    public String popupArgOne = "";
    public String popupArgTwo = "";
    public String popupArgThree = "0";
    /**
     * isTotalLine is "1" for items that span the whole line. colLine is their width, used as the
     * input size or the textarea row count; loadFromRow supplies a default when it is zero.
     */
    public String isTotalLine = "0";
    public int colLine = 0;
    /**
     * Forwarded to OptionService.buildSelectHtml and stored in the sf_yx_option_zjje column.
     */
    public String optionAmountFlag = "0";

    /**
     * Builds a field-by-field copy. String fields share their immutable instances, while popup
     * controls are copied one by one. selectSourceKey, usePopupSource and the three popupArg
     * fields are not carried over, so the copy starts with their initial values.
     */
    public final BillAreaItem copy() {
        final BillAreaItem itemCpy = new BillAreaItem();
        itemCpy.itemId = this.itemId;
        itemCpy.rowIndex = this.rowIndex;
        itemCpy.tableColName = this.tableColName;
        itemCpy.areaId = this.areaId;
        itemCpy.itemName = this.itemName;
        itemCpy.itemTitle = this.itemTitle;
        itemCpy.itemType = this.itemType;
        itemCpy.otherProperty = this.otherProperty;
        itemCpy.isHidden = this.isHidden;
        itemCpy.isReadonly = this.isReadonly;
        itemCpy.isRequired = this.isRequired;
        itemCpy.isRequiredSum = this.isRequiredSum;
        itemCpy.dateFormat = this.dateFormat;
        itemCpy.itemNoSourceId = this.itemNoSourceId;
        itemCpy.optionSourceId = this.optionSourceId;
        itemCpy.popupSourceId = this.popupSourceId;
        itemCpy.popupValueItemIds = this.popupValueItemIds;
        itemCpy.popupValueIndexs = this.popupValueIndexs;
        itemCpy.countRelatedItemId = this.countRelatedItemId;
        itemCpy.countTemplate = this.countTemplate;
        itemCpy.value = this.value;
        itemCpy.multicolumnUnique = this.multicolumnUnique;
        itemCpy.isUnique = this.isUnique;
        itemCpy.itemNoReferOptionCol = this.itemNoReferOptionCol;
        itemCpy.itemNoReferBmCol = this.itemNoReferBmCol;
        itemCpy.params = this.params;
        itemCpy.defaultValue = this.defaultValue;
        itemCpy.uploadMainColName = this.uploadMainColName;
        itemCpy.uploadMainColTitle = this.uploadMainColTitle;
        itemCpy.uploadMainColType = this.uploadMainColType;
        itemCpy.userSourced = this.userSourced;
        itemCpy.popupCtrlChkItemName = this.popupCtrlChkItemName;
        itemCpy.popupCtrlChkDispItemName = this.popupCtrlChkDispItemName;
        itemCpy.changeTargetName = this.changeTargetName;
        itemCpy.changeParamOne = this.changeParamOne;
        itemCpy.changeParamTwo = this.changeParamTwo;
        itemCpy.popupInputType = this.popupInputType;
        itemCpy.decimalNum = this.decimalNum;
        itemCpy.itemLevelSourceId = this.itemLevelSourceId;
        itemCpy.isTotalLine = this.isTotalLine;
        itemCpy.colLine = this.colLine;
        itemCpy.optionAmountFlag = this.optionAmountFlag;
        // An empty control array is not copied, so the copy holds null instead of a zero-length
        // array.
        if (this.popupControls != null && this.popupControls.length > 0) {
            itemCpy.popupControls = new BillAreaPopCtrl[this.popupControls.length];
            for (int i = 0; i < this.popupControls.length; ++i) {
                itemCpy.popupControls[i] = this.popupControls[i].copy();
            }
        }
        return itemCpy;
    }

    /**
     * Returns a script whose statements are separated by CRLF: first a delete of any row with this
     * item's id, then an insert of the whole definition, then one statement block per popup
     * control taken from its toSql. The runtime value is not written.
     */
    public final String toInsertSql() {
        String resutSql = "";
        final String strCr = "\r\n";
        // Deleting first lets the script be re-run for an existing id without a duplicate-key
        // failure.
        resutSql = resutSql + "delete xt_bill_area_item where id = '" + WebUtil.escapeSqlQuote(this.itemId) + "'" + strCr;
        // Column order must match value order exactly, so any new column has to be added to both
        // lists at the same position. Every string goes through escapeSqlQuote, and the int fields
        // rowIndex, decimalNum and colLine are written as quoted text.
        resutSql += "insert into xt_bill_area_item (id                                   ,row_index                            ,table_col_name                       ,area_id                              ,item_name                            ,item_title                           ,item_type                            ,other_property                       ,is_hidden                            ,is_readonly                          ,is_required                          ,is_required_sum                      ,item_date_format                     ,item_no_source_id                    ,item_option_source_id                ,item_popup_source_id                 ,item_popup_value_item_ids          ,item_popup_value_indexs              ,count_related_item_id                ,count_template                       ,default_value                        ,is_unique                            ,multicolumn_unique                   ,item_no_refer_option_col             ,item_no_refer_bm_col                 ,params                               ,upload_main_col_name\t               ,upload_main_col_title\t               ,upload_main_col_type\t               ,item_popup_ctrl_chk_item_name        ,item_popup_ctrl_chk_disp_item_name   ,item_popup_input_type   ,decimal_num   ,item_level_source_id,is_total_line,col_line,sf_yx_option_zjje)values(" + "'" + WebUtil.escapeSqlQuote(this.itemId) + "'," + "'" + this.rowIndex + "'," + "'" + WebUtil.escapeSqlQuote(this.tableColName) + "'," + "'" + WebUtil.escapeSqlQuote(this.areaId) + "'," + "'" + WebUtil.escapeSqlQuote(this.itemName) + "'," + "'" + WebUtil.escapeSqlQuote(this.itemTitle) + "'," + "'" + WebUtil.escapeSqlQuote(this.itemType) + "'," + "'" + WebUtil.escapeSqlQuote(this.otherProperty) + "'," + "'" + WebUtil.escapeSqlQuote(this.isHidden) + "'," + "'" + WebUtil.escapeSqlQuote(this.isReadonly) + "'," + "'" + WebUtil.escapeSqlQuote(this.isRequired) + "'," + "'" + WebUtil.escapeSqlQuote(this.isRequiredSum) + "'," + "'" + WebUtil.escapeSqlQuote(this.dateFormat) + "'," + "'" + WebUtil.escapeSqlQuote(this.itemNoSourceId) + "'," + "'" + WebUtil.escapeSqlQuote(this.optionSourceId) + "'," + "'" + WebUtil.escapeSqlQuote(this.popupSourceId) + "'," + "'" + WebUtil.escapeSqlQuote(this.popupValueItemIds) + "'," + "'" + WebUtil.escapeSqlQuote(this.popupValueIndexs) + "'," + "'" + WebUtil.escapeSqlQuote(this.countRelatedItemId) + "'," + "'" + WebUtil.escapeSqlQuote(this.countTemplate) + "'," + "'" + WebUtil.escapeSqlQuote(this.defaultValue) + "'," + "'" + WebUtil.escapeSqlQuote(this.isUnique) + "'," + "'" + WebUtil.escapeSqlQuote(this.multicolumnUnique) + "'," + "'" + WebUtil.escapeSqlQuote(this.itemNoReferOptionCol) + "'," + "'" + WebUtil.escapeSqlQuote(this.itemNoReferBmCol) + "'," + "'" + WebUtil.escapeSqlQuote(this.params) + "'," + "'" + WebUtil.escapeSqlQuote(this.uploadMainColName) + "'," + "'" + WebUtil.escapeSqlQuote(this.uploadMainColTitle) + "'," + "'" + WebUtil.escapeSqlQuote(this.uploadMainColType) + "'," + "'" + WebUtil.escapeSqlQuote(this.popupCtrlChkItemName) + "'," + "'" + WebUtil.escapeSqlQuote(this.popupCtrlChkDispItemName) + "'," + "'" + WebUtil.escapeSqlQuote(this.popupInputType) + "'," + "'" + this.decimalNum + "'," + "'" + WebUtil.escapeSqlQuote(this.itemLevelSourceId) + "'," + "'" + WebUtil.escapeSqlQuote(this.isTotalLine) + "'," + "'" + this.colLine + "'," + "'" + WebUtil.escapeSqlQuote(this.optionAmountFlag) + "'" + ")";
        resutSql += strCr;
        // Controls follow the item's insert, so the whole script reproduces the item together with
        // its popup controls.
        for (int i = 0; this.popupControls != null && i < this.popupControls.length; ++i) {
            resutSql += this.popupControls[i].toSql();
        }
        return resutSql;
    }

    /**
     * Fills value from defaultValue, or from a row count for table definitions, but only when
     * value is still blank. Keywords are compared trimmed and case-insensitively, the first match
     * wins, and any other default text is copied as it is.
     */
    public final void computeValue(final UserLogin loginReq, final String strTableName, final MainRecordRef mainRef) throws Exception {
        // A value already present, for instance one read back from a request, is never
        // overwritten.
        if (!WebUtil.isBlank(this.value)) {
            return;
        }
        // row_index of a new table definition follows the existing rows in steps of 10
        if (WebUtil.isBlank(this.value) && mainRef != null && !WebUtil.isBlank(strTableName) && strTableName.equalsIgnoreCase("xt_tables_define") && this.tableColName.equalsIgnoreCase("row_index")) {
            // Counts existing definitions of the referenced table. For example, three existing
            // rows give (3 + 1) * 10 = 40.
            String querySql = "select count(*) from xt_tables_define where table_name = '" + WebUtil.escapeSqlQuote(mainRef.mainId) + "'";
            final String[] retRows = SqlQuery.queryRows(querySql);
            // A count query yields a single cell. Any other result falls through to the ordinary
            // default handling.
            if (retRows != null && retRows.length == 1) {
                this.value = Integer.toString((WebUtil.parseIntSafe(retRows[0])+1)*10);
                return;
            }
        }
        // A blank default leaves value blank. Renderers then print an empty value attribute.
        if (WebUtil.isBlank(this.defaultValue)) {
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getyearmonth")) {
            // Takes the first seven characters of WebUtil.today(), and getmonth below takes
            // characters five and six of the same string.
            this.value = WebUtil.today().substring(0, 7);
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getmonth")) {
            this.value = WebUtil.today().substring(5, 7);
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getuserbm")) {
            // Only the item named lrbm is flagged as user-sourced. Any other item with this
            // default just receives the user name.
            if (this.itemName.equalsIgnoreCase("lrbm")) {
                this.userSourced = true;
            }
            this.value = loginReq.userName;
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getuserid")) {
            if (this.itemName.equalsIgnoreCase("lrr")) {
                this.userSourced = true;
            }
            this.value = loginReq.userId;
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getuserip")) {
            this.value = loginReq.ip;
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getuserbmmc")) {
            // Both name keywords resolve text through OptionService, from the user name here and
            // from the user id for getusermc.
            this.value = OptionService.getTopLevelText(loginReq.userName);
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getusermc")) {
            this.value = OptionService.getSecondLevelText(loginReq.userId);
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getdate")) {
            this.value = WebUtil.today();
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("gettime")) {
            // The time keyword takes characters 11 to 15 of nowDateTime, and getdatetime takes its
            // first sixteen characters.
            this.value = WebUtil.nowDateTime().substring(11, 16);
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getdatetime")) {
            this.value = WebUtil.nowDateTime().substring(0, 16);
            return;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getyear")) {
            this.value = WebUtil.currentYear();
            return;
        }
        this.value = this.defaultValue;
    }

    /**
     * Copies one stored definition out of a flat row and then applies per-type overrides. Every
     * cell read with trim must be non-null. The row needs at least 40 cells after the offset, or
     * an ArrayIndexOutOfBoundsException is thrown.
     */
    public final void loadFromRow(final String[] itemRow) throws Exception {
        // column offset of the item fields within the row
        int indOffset = WebUtil.parseIntSafe(BillSettings.zeroCountY);
        // With an offset of 1, for example, the id comes from cell 1 and the last field,
        // optionAmountFlag, from cell 40.
        this.itemId = itemRow[0 + indOffset].trim();
        if (!WebUtil.isBlank(itemRow[1 + indOffset])) {
            this.rowIndex = WebUtil.parseIntSafe(itemRow[1 + indOffset]);
        }
        this.tableColName = itemRow[2 + indOffset].trim();
        this.areaId = itemRow[3 + indOffset].trim();
        this.itemName = itemRow[4 + indOffset].trim();
        this.itemTitle = itemRow[5 + indOffset].trim();
        this.itemType = itemRow[6 + indOffset].trim();
        this.otherProperty = itemRow[7 + indOffset].trim();
        this.isHidden = itemRow[8 + indOffset].trim();
        this.isReadonly = itemRow[9 + indOffset].trim();
        this.isRequired = itemRow[10 + indOffset].trim();
        this.isRequiredSum = itemRow[11 + indOffset].trim();
        this.dateFormat = itemRow[12 + indOffset].trim();
        this.itemNoSourceId = itemRow[13 + indOffset].trim();
        this.optionSourceId = itemRow[14 + indOffset].trim();
        this.popupSourceId = itemRow[15 + indOffset].trim();
        this.popupValueItemIds = itemRow[16 + indOffset].trim();
        this.popupValueIndexs = itemRow[17 + indOffset].trim();
        this.countRelatedItemId = itemRow[18 + indOffset].trim();
        this.countTemplate = itemRow[19 + indOffset].trim();
        this.defaultValue = itemRow[20 + indOffset].trim();
        this.isUnique = itemRow[21 + indOffset].trim();
        this.multicolumnUnique = itemRow[22 + indOffset].trim();
        this.itemNoReferOptionCol = itemRow[23 + indOffset].trim();
        this.itemNoReferBmCol = itemRow[24 + indOffset].trim();
        this.params = itemRow[25 + indOffset].trim();
        this.uploadMainColName = itemRow[26 + indOffset].trim();
        this.uploadMainColTitle = itemRow[27 + indOffset].trim();
        this.uploadMainColType = itemRow[28 + indOffset].trim();
        this.popupCtrlChkItemName = itemRow[29 + indOffset].trim();
        this.popupCtrlChkDispItemName = itemRow[30 + indOffset].trim();
        this.changeTargetName = itemRow[31 + indOffset].trim();
        this.changeParamOne = itemRow[32 + indOffset].trim();
        this.changeParamTwo = itemRow[33 + indOffset].trim();
        this.popupInputType = itemRow[34 + indOffset].trim();
        // Numeric cells go through parseIntSafe, unlike the string cells, which are trimmed.
        this.decimalNum = WebUtil.parseIntSafe(itemRow[35 + indOffset]);
        this.itemLevelSourceId = itemRow[36 + indOffset];
        this.isTotalLine = itemRow[37 + indOffset];
        this.colLine = WebUtil.parseIntSafe(itemRow[38 + indOffset]);
        this.optionAmountFlag = itemRow[39 + indOffset].trim();
        // Items of type 090, which renderHtml draws as a textarea, always span the full line
        // whatever the stored flag says.
        if (this.itemType.equalsIgnoreCase("090")) {
            this.isTotalLine = "1";
        }
        // Supplies a width only when none is stored: 5 rows for textareas, otherwise the
        // bill_all_line_size system preference.
        if (this.isTotalLine.equalsIgnoreCase("1") && this.colLine == 0) {
            if (this.itemType.equalsIgnoreCase("090")) {
                this.colLine = 5;
            } else {
                this.colLine = WebUtil.parseIntSafe(SystemPreference.getPreference("bill_all_line_size"));
            }
        }
        // Type 010 is forced to a plain, optional, read-only field with no uniqueness checks,
        // whatever the stored columns say.
        if (this.itemType.equalsIgnoreCase("010")) {
            this.isReadonly = "1";
            this.dateFormat = "01";
            this.isUnique = "0";
            this.multicolumnUnique = "";
            this.isRequired = "0";
        }
        // Popup controls are read only for items that have a popup source, keyed by this item's
        // id.
        if (!WebUtil.isBlank(this.popupSourceId)) {
            String querySql = "select * from xt_bill_area_item_popctrl where bill_area_item_id='" + WebUtil.escapeSqlQuote(this.itemId) + "'";
            String[] retRows = SqlQuery.queryRows(querySql);
            // rows come back flattened, five columns per popup control
            if (retRows.length > 1) {
                // Ten returned cells build two controls. Leftover cells that do not fill a group
                // of five are ignored, and a single cell builds none. The same pctrl array is
                // refilled for each control before parse is called.
                int i = 0;
                this.popupControls = new BillAreaPopCtrl[retRows.length / 5];
                String[] pctrl = new String[5];
                for (i = 0; i < retRows.length / 5; ++i) {
                    int j = 0;
                    while (j < 5) {
                        pctrl[j] = retRows[i * 5 + j];
                        ++j;
                    }
                    this.popupControls[i] = new BillAreaPopCtrl();
                    this.popupControls[i].parse(pctrl);
                }
            }
        }
    }

    /**
     * Turns one input value into a SQL fragment that ends with a comma, ready to be appended to a
     * value list. Numeric formats "02" and "03" are written unquoted, and every other value is
     * escaped and wrapped in single quotes.
     */
    public final String toSqlValue(final String strInput) {
        String strReturn = strInput;
        // Blank input gets a per-type default. The numeric-format check comes last, so it wins: a
        // type 050 item with format "02" gives "0", and a blank type 090 item with no numeric
        // format gives two spaces.
        if (WebUtil.isBlank(strInput)) {
            if (this.itemType.trim().equalsIgnoreCase("050")) {
                strReturn = "0";
            }
            if (this.itemType.trim().equalsIgnoreCase("090")) {
                strReturn = "  ";
            }
            if (this.dateFormat.trim().equalsIgnoreCase("02") || this.dateFormat.trim().equalsIgnoreCase("03")) {
                strReturn = "0";
            }
        }
        // A NaN posted from client-side arithmetic is stored as zero, not passed on as text.
        if ((this.dateFormat.trim().equalsIgnoreCase("02") || this.dateFormat.trim().equalsIgnoreCase("03")) && strReturn.equalsIgnoreCase("NaN")) {
            strReturn = "0";
        }
        // For example, "1,234.5" gives "1234.5," and "abc" gives "0,", because numericSqlText
        // turns anything non-numeric into zero.
        if (this.dateFormat.trim().equalsIgnoreCase("02") || this.dateFormat.trim().equalsIgnoreCase("03")) {
            strReturn = numericSqlText(strReturn) + ",";
        } else {
            // Non-numeric values such as "O'Neil" are escaped by escapeSqlQuote before the
            // surrounding quotes are added.
            final String strEscaped = WebUtil.escapeSqlQuote(strReturn);
            strReturn = "'" + strEscaped + "',";
        }
        return strReturn;
    }

    /**
     * Reads this item's posted value in the same encoding that the render methods and toSqlValue
     * expect. It may return null when the parameter is absent, for example an unchecked single
     * checkbox.
     */
    public final String readRequestValue(final HttpServletRequest request) throws Exception {
        String value;
        // Uploads come back from the hidden _old_file input that renderFileUpload writes, which
        // carries the stored file part.
        if (this.itemType.equalsIgnoreCase("080")) {
            value = request.getParameter(this.itemName + "_old_file");
        } else if (this.itemType.equalsIgnoreCase("131")) {
            final String strDate = request.getParameter(this.itemName);
            final String strTime = request.getParameter(this.itemName + "_time");
            if (WebUtil.isBlank(strDate)) {
                value = "";
            } else if (WebUtil.isBlank(strTime)) {
                value = strDate;
            } else {
                value = strDate + " " + strTime;
            }
        } else {
            value = request.getParameter(this.itemName);
            // Multi-select values are wrapped in commas, such as ",A,C,", which is the form
            // renderMultiSelect matches with indexOf. Nothing selected gives "".
            if (this.itemType.equalsIgnoreCase("031")) {
                final String[] valueCol = request.getParameterValues(this.itemName);
                if (valueCol != null && valueCol.length != 0) {
                    value = ",";
                    for (int mm = 0; mm < valueCol.length; ++mm) {
                        value = value + valueCol[mm] + ",";
                    }
                } else {
                    value = "";
                }
            }
            // Thousand separators are dropped from numeric formats, so "1,200" is read as "1200".
            if (value != null && (this.dateFormat.trim().equalsIgnoreCase("02") || this.dateFormat.trim().equalsIgnoreCase("03"))) {
                value = value.replaceAll(",", "");
            }
            // Type 051 replaces the plain parameter with the checkbox values gathered by
            // collectSubareaValues and returns at once.
            if (this.itemType.equalsIgnoreCase("051")) {
                final String sValue = this.collectSubareaValues(request);
                value = sValue;
                return value;
            }
        }
        return value;
    }

    /**
     * Builds exactly the same fragment as toSqlValue, with the same defaults, NaN handling and
     * quoting, for every input.
     */
    public final String formatValue(final String strInput) {
        String strReturn = strInput;
        if (WebUtil.isBlank(strInput)) {
            if (this.itemType.trim().equalsIgnoreCase("050")) {
                strReturn = "0";
            }
            if (this.itemType.trim().equalsIgnoreCase("090")) {
                strReturn = "  ";
            }
            if (this.dateFormat.trim().equalsIgnoreCase("02") || this.dateFormat.trim().equalsIgnoreCase("03")) {
                strReturn = "0";
            }
        }
        if ((this.dateFormat.trim().equalsIgnoreCase("02") || this.dateFormat.trim().equalsIgnoreCase("03")) && strReturn.equalsIgnoreCase("NaN")) {
            strReturn = "0";
        }
        if (this.dateFormat.trim().equalsIgnoreCase("02") || this.dateFormat.trim().equalsIgnoreCase("03")) {
            strReturn = numericSqlText(strReturn) + ",";
        } else {
            final String strEscaped = WebUtil.escapeSqlQuote(strReturn);
            strReturn = "'" + strEscaped + "',";
        }
        return strReturn;
    }
    
    /**
     * Sum cell for a subarea column: a read-only input named _sum_subarea_<areaId>_<itemName> when
     * sums are required, otherwise a non-breaking space.
     */
    public final String sumHtml() {
        String strHtml = "";
        if (this.isRequiredSum.equalsIgnoreCase("1")) {
            strHtml = "<INPUT type=\"text\" name=\"_sum_subarea_" + this.areaId + "_" + this.itemName + "\" " + this.otherProperty + " readonly=\"true\">";        }
        else {
            strHtml = "&nbsp;";
        }

        return strHtml;
    }
    
    /**
     * Builds the form control for this item by dispatching on itemType. Hidden items short-circuit
     * to a hidden input, and a null or unknown type falls back to a plain text input. inSubarea
     * switches to the repeated-row naming scheme, and optionPairs, when not null, replaces the
     * configured option source for option-based types.
     */
    public final String renderHtml(final boolean inSubarea, final String[] optionPairs, final String dispType, final HttpServletRequest request) throws Exception {
        String html = "";
        // The hidden check runs before the type switch, so a hidden item of any type becomes a
        // hidden input plus a non-breaking space.
        if (this.isHidden.equalsIgnoreCase("1")) {
            String varValue;
            if (WebUtil.isBlank(this.value)) {
                varValue = "";
            }
            else {
                varValue = this.value;
            }
            if (inSubarea) {
                // In subarea rows the name closes and reopens a single-quoted script string around
                // maxcount_i. This markup must therefore be placed inside such a string, and the
                // row counter is appended when the script runs.
                html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\" value= \"" + WebUtil.escapeHtmlQuote(varValue)+ "\" type=hidden>&nbsp;";
            }
            else {
                html = html + "<input name=\"" + this.itemName + "\" value= \"" + WebUtil.escapeHtmlQuote(varValue) + "\" type=hidden>&nbsp;";
            }
            return html;
        }
        if (this.itemType == null) {
            html = this.renderTextInput(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("010")) {
            html = this.renderTextField(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("020")) {
            html = this.renderTextInput(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("030")) {
            html = this.renderDropdown(inSubarea, optionPairs, request);
        }
        else if (this.itemType.equalsIgnoreCase("031")) {
            html = this.renderMultiSelect(inSubarea, optionPairs, request);
        }
        else if (this.itemType.equalsIgnoreCase("040")) {
            html = this.renderRadios(inSubarea, optionPairs, request);
        }
        else if (this.itemType.equalsIgnoreCase("050")) {
            html = this.renderCheckbox(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("051")) {
            html = this.renderCheckboxTable(optionPairs, request);
        }
        else if (this.itemType.equalsIgnoreCase("052")) {
            html = this.renderCheckboxList(optionPairs, request);
        }
        else if (this.itemType.equalsIgnoreCase("060")) {
            html = this.renderPassword(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("070")) {
            html = this.renderHidden(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("080")) {
            html = this.renderFileUpload(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("090")) {
            html = this.renderTextarea(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("100")) {
            html = this.renderSimpleInput(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("110")) {
            html = this.renderInputText(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("120")) {
            // For the win_yh_detail popup, when PermissionCheck.hasLoginAccess passes, the item is
            // rendered as a read-only text input. isReadonly stays "1" on this object afterwards,
            // so later calls also see it as read-only.
            if (this.popupSourceId.equalsIgnoreCase("win_yh_detail") && PermissionCheck.hasLoginAccess(request)) {
                this.isReadonly = "1";
                html = this.renderTextInput(inSubarea);
            }
            else {
                html = this.renderPopupInput(inSubarea);
            }
        }
        else if (this.itemType.equalsIgnoreCase("130")) {
            html = this.renderDateInput(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("131")) {
            html = this.renderDateTimeInput(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("132")) {
            html = this.renderSizedInput(inSubarea);
        }
        else if (this.itemType.equalsIgnoreCase("140")) {
            html = this.renderRichEditor(inSubarea);
        }
        else {
            html = this.renderTextInput(inSubarea);
        }
        return html;
    }
    
    /**
     * Text input for type 010 items. The value is HTML-escaped, no size is set, and no onChange
     * handler is added.
     */
    private String renderTextField(final boolean inSubarea) {
        String html = "";
        String regValid = "";
        final String lineCss = "input_normal";
        if (inSubarea) {
            html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=\"text\"";
        }
        else {
            html = html + "<input name=\"" + this.itemName + "\"  type=\"text\"";
        }
        // regName is emitted whenever any validation applies, presumably so that the client-side
        // validator can show the field title in its messages.
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html += " regName =\"" + this.itemTitle + "\" ";
        }
        String lineCss2 = lineCss;
        // The reg attribute is built as "_r_" when required, followed by the getRegType token. For
        // example, a required item with format "03" gets reg="_r__real_".
        if (this.isRequired.equalsIgnoreCase("1")) {
            regValid += "_r_";
            lineCss2 = "input_required";
        }
        if (this.dateFormat.trim().length() > 0) {
            regValid += this.getRegType();
        }
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.value != null) {
            if (inSubarea) {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
            else {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
        }
        // The read-only check comes after the required check, so a field that is both required and
        // read-only uses the input_readonly class.
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = \"1\" ";
            lineCss2 = "input_readonly";
        }
        html = html + " class=\"" + lineCss2 + "\"";
        html += ">";
        // Appends the red asterisk when the item is required.
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Default text input, used for type 020, for types with no specific renderer and for a null
     * type. It adds selection on focus, a size taken from colLine and numeric display formatting.
     */
    private String renderTextInput(final boolean inSubarea) throws Exception {
        String html = "";
        String regValid = "";
        final String lineCss = "input_normal";
        if (inSubarea) {
            html = html + "<input onFocus=\"this.select()\" name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=\"text\"";
        }
        else {
            html = html + "<input onFocus=\"this.select()\"  name=\"" + this.itemName + "\"  type=\"text\"";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        // colLine doubles as the input width here. Zero or negative omits the size attribute.
        if (this.colLine > 0) {
            html = html + " size=\"" + this.colLine + "\"";
        }
        String lineCss2 = lineCss;
        if (this.isRequired.equalsIgnoreCase("1")) {
            regValid += "_r_";
            lineCss2 = "input_required";
        }
        if (this.dateFormat.trim().length() > 0) {
            regValid += this.getRegType();
        }
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.value != null) {
            String dispValue = WebUtil.escapeHtmlQuote(this.value);
            // Format "02" shows a whole number using DecimalFormat's default half-even rounding,
            // so "1234.6" shows as "1235" and "2.5" as "2".
            if (this.dateFormat.equalsIgnoreCase("02")) {
                final double dValue = WebUtil.parseDoubleSafe(dispValue);
                final DecimalFormat formatDb = new DecimalFormat("###0");
                dispValue = formatDb.format(dValue);
            }
            // Format "03" shows decimalNum fraction digits using the pattern from
            // WebUtil.plainDecimalPattern.
            if (this.dateFormat.equalsIgnoreCase("03")) {
                final double dValue = WebUtil.parseDoubleSafe(dispValue);
                final DecimalFormat formatDb = new DecimalFormat(WebUtil.plainDecimalPattern(this.decimalNum));
                dispValue = formatDb.format(dValue);
            }
            if (inSubarea) {
                html = html + " value=\"" + dispValue + "\"";
            }
            else {
                html = html + " value=\"" + dispValue + "\"";
            }
        }
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = \"1\" ";
            lineCss2 = "input_readonly";
        }
        // onChange attaches the count or sum handlers built by buildOnChange before the class and
        // the closing bracket.
        html += this.buildOnChange(inSubarea);
        html = html + " class=\"" + lineCss2 + "\"";
        html += ">";
        // When a level source is configured, its template segments are listed after the input as a
        // format hint.
        if (!WebUtil.isBlank(this.itemLevelSourceId)) {
            final OptionSource optionSource = OptionService.getOptionSource(this.itemLevelSourceId);
            html+=" 格式：（"+ WebUtil.joinWithPrefix(optionSource.template,",")+"）";
        }
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Select list with one of three option sources, in priority order: the caller's flat
     * value/label pairs, a popup search when usePopupSource is on and the item is editable, or
     * HTML generated by OptionService.buildSelectHtml. The current value is marked selected by
     * case-insensitive comparison.
     */
    private String renderDropdown(final boolean inSubarea, final String[] optionPairs, final HttpServletRequest request) throws Exception {
        String html = "";
        String regValid = "";
        String strOptions = null;
        final String lineCss = "select_normal";
        if (inSubarea) {
            html = html + "<select name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\" ";
        }
        else {
            html = html + "<select name=\"" + this.itemName + "\"";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        String lineCss2 = lineCss;
        if (this.isRequired.equalsIgnoreCase("1")) {
            // Required selects use the "_rs_" token instead of "_r_".
            regValid += "_rs_";
            lineCss2 = "select_required";
        }
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += "";
            lineCss2 = "select_readonly";
        }
        if (this.dateFormat.trim().length() > 0) {
            regValid += this.getRegType();
        }
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        html = html + " class=\"" + lineCss2 + "\"";
        // Only main-area selects with a change target reload that target through
        // getNewSelectContent. Subarea selects, and selects without a target, get the usual count
        // and sum handler.
        if (!inSubarea && !WebUtil.isBlank(this.changeTargetName)) {
            html = html + "onChange=\"getNewSelectContent(document.form1." + this.itemName + ",document.form1." + this.changeTargetName + ",\'" + this.selectSourceKey + "\'," + "\'" + this.changeParamOne + "\'" + "," + "\'" + this.changeParamTwo + "\'" + ")\"";
        } else {
            html += buildOnChange(inSubarea);
        }
        html += " >";
        // Pairs are flat: an even index holds the value and the next index holds the label. For
        // example, {"A","Alpha","B","Beta"} gives two options after the empty-valued first option.
        if (optionPairs != null) {
            html = html + "<option value=''>请选择</option>";
            for (int pp = 0; optionPairs != null && optionPairs.length > 0 && pp < optionPairs.length; pp += 2) {
                html = html + "      <option value=" + optionPairs[pp];
                if (this.value != null && this.value.equalsIgnoreCase(optionPairs[pp])) {
                    html += " selected";
                }
                html = html + ">" + optionPairs[pp + 1] + "</option>";
            }
        } else if (this.usePopupSource && !this.isReadonly.equalsIgnoreCase("1")) {
            String[] popOptions = OptionService.searchOptions(this.optionSourceId, request, this.popupArgTwo, this.popupArgOne, this.popupArgThree);
            html = html + "<option value=''>请选择</option>";
            for (int pp = 0; popOptions != null && popOptions.length > 0 && pp < popOptions.length; pp += 2) {
                html = html + "      <option value=" + popOptions[pp];
                if (this.value != null && this.value.equalsIgnoreCase(popOptions[pp])) {
                    html += " selected";
                }
                html = html + ">" + popOptions[pp + 1] + "</option>";
            }
        } else {
            // This branch builds the whole option list, including selection, inside OptionService,
            // so nothing is added here but the list itself.
            strOptions = OptionService.buildSelectHtml(this.tableColName, this.optionSourceId, request, this.value, this.isReadonly,this.optionAmountFlag);
            html += strOptions;
        }
        html += "</select>";
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Multi-select list of four visible rows. Selection is matched against the comma-wrapped value
     * stored by readRequestValue. The option source's definition is looked up even when the caller
     * supplies the pairs, because its optionType decides indentation.
     */
    private String renderMultiSelect(final boolean inSubarea, final String[] optionPairs, final HttpServletRequest request) throws Exception {
        final String lineCss = "select_normal";
        String[] options = null;
        if (optionPairs != null) {
            options = optionPairs;
        }
        else {
            options = OptionService.getOptionsForUser(this.optionSourceId, request);
        }
        // The emitted options come from the caller's pairs when given, but the option type always
        // comes from the configured source.
        final OptionSource optionSource = OptionService.getOptionSource(this.optionSourceId);
        final String emOptType = optionSource.optionType;
        String html = "";
        String regValid = "";
        if (inSubarea) {
            html = html + "<select name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\" ";
        }
        else {
            html = html + "<select name=\"" + this.itemName + "\"";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        String lineCss2 = lineCss;
        if (this.isRequired.equalsIgnoreCase("1")) {
            regValid += "_rms_";
            lineCss2 = "select_required";
        }
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly ";
            lineCss2 = "select_readonly";
        }
        if (this.dateFormat.trim().length() > 0) {
            regValid += this.getRegType();
        }
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        html = html + " class=\"" + lineCss2 + "\"";
        // An empty-valued first option is always emitted, whichever source supplies the remaining
        // options.
        html += " size=4 multiple>";
        html = html + "      <option value=\"\">请选择</option>";
        // Wrapping the value in commas makes matching exact. With value ",A,C,", option A is
        // selected but option "AC" is not.
        if (this.usePopupSource && !this.isReadonly.equalsIgnoreCase("1")) {
            final String[] popOptions = OptionService.searchOptions(this.optionSourceId, request, this.popupArgTwo, this.popupArgOne, this.popupArgThree);
            for (int pp = 0; popOptions != null && popOptions.length > 0 && pp < popOptions.length; pp += 2) {
                html = html + "      <option value=" + popOptions[pp];
                if (this.value != null && this.value.indexOf("," + popOptions[pp] + ",") >= 0) {
                    html += " selected";
                }
                html = html + ">" + popOptions[pp + 1] + "</option>";
            }
        } else {
            for (int pp = 0; options != null && options.length > 0 && pp < options.length; pp += 2) {
                html = html + "      <option value=\"" + WebUtil.escapeHtmlQuote(options[pp]) + "\"";
                // Type "2" sources are indented with non-breaking spaces according to the number
                // of segments that countSegments finds in the option value.
                if (emOptType.equalsIgnoreCase("2")) {
                    if (this.value != null && this.value.indexOf("," + options[pp] + ",") >= 0) {
                        html += " selected";
                    }
                    final String strIndent = WebUtil.nbspIndentForLength(optionSource.countSegments(options[pp]));
                    html = html + ">" + strIndent + options[pp + 1] + "</option>";
                } else {
                    if (this.value != null && this.value.indexOf("," + options[pp] + ",") >= 0) {
                        html += " selected";
                    }
                    html = html + ">" + options[pp + 1] + "</option>";
                }
            }
        }
        html += "</select>";
        html += this.requiredMark();
        return html;
    }

    /**
     * One radio per pair, all sharing the item's name. Pairs come from the caller or from the
     * user-filtered option source, and the option whose value equals value, compared
     * case-insensitively, is checked.
     */
    private String renderRadios(final boolean inSubarea, final String[] optionPairs, final HttpServletRequest request) throws Exception {
        final String lineCss = "radio_normal";
        String[] options = null;
        if (optionPairs != null) {
            options = optionPairs;
        }
        else {
            options = OptionService.getOptionsForUser(this.optionSourceId, request);
        }
        // Only even slots of strOptions are filled, one per radio, each later appended to html.
        final String[] strOptions = new String[options.length];
        String html = "";
        for (int pp = 0; options != null && options.length > 0 && pp < options.length; pp += 2) {
            if (inSubarea) {
                strOptions[pp] = "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'"+"\"  type=\"radio\"";
            }
            else {
                strOptions[pp] = "<input name=\"" + this.itemName + "\"  type=\"radio\"";
            }
            String lineCss2 = lineCss;
            if (this.isRequired.equalsIgnoreCase("1")) {
                lineCss2 = "radio_required";
            }
            if (this.isReadonly.equalsIgnoreCase("1")) {
                strOptions[pp] += " readonly ";
                lineCss2 = "radio_readonly";
            }
            if (this.otherProperty != null && this.otherProperty.length() > 0) {
                strOptions[pp] = strOptions[pp] + " " + this.otherProperty;
            }
            // Checking by case-insensitive match means a stored "a" still selects an option whose
            // value is "A".
            if (this.value != null && this.value.equalsIgnoreCase(options[pp])) {
                strOptions[pp] += " checked";
            }
            strOptions[pp] = strOptions[pp] + " value=\"" + WebUtil.escapeHtmlQuote(options[pp]) + "\"";
            strOptions[pp] = strOptions[pp] + " class=\"" + lineCss2 + "\"";
            strOptions[pp] = strOptions[pp] + ">" + options[pp + 1];
            html += strOptions[pp];
        }
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Single checkbox that always posts "1" and is checked when value is "1". An unchecked box
     * posts nothing, so readRequestValue gets null from getParameter for it.
     */
    private String renderCheckbox(final boolean inSubarea) {
        String html = "";
        final String lineCss = "checkbox_normal";
        if (inSubarea) {
            html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=\"checkbox\" value=\"1\"";
        }
        else {
            html = html + "<input name=\"" + this.itemName + "\"  type=\"checkbox\"  value=\"1\"";
        }
        if (this.value != null && this.value.equalsIgnoreCase("1")) {
            html += " checked";
        }
        String lineCss2 = lineCss;
        if (this.isRequired.equalsIgnoreCase("1")) {
            lineCss2 = "checkbox_required";
        }
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly ";
            lineCss2 = "checkbox_readonly";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        html = html + " class=\"" + lineCss2 + "\"";
        html += ">";
        html += this.requiredMark();
        return html;
    }


    /**
     * Returns the display name for a stored code. Type 130 returns its input as it is, and a
     * configured option source takes priority. A few item names map to fixed source ids, and any
     * other item gives an empty string.
     */
    public final String lookupDisplay(final String strInput) throws Exception {
        if (this.itemType.equalsIgnoreCase("130")) {
            return strInput;
        }
        if (!WebUtil.isBlank(this.optionSourceId)) {
            return OptionService.getValueWithName(this.optionSourceId, strInput);
        }
        // These fixed source ids apply only when optionSourceId is blank, and they are chosen
        // purely by item name.
        if (this.itemName.equalsIgnoreCase("kh_id")) {
            return OptionService.getValueWithName("252", strInput);
        }
        if (this.itemName.equalsIgnoreCase("gys_id")) {
            return OptionService.getValueWithName("253", strInput);
        }
        if (this.itemName.equalsIgnoreCase("ch_id")) {
            return OptionService.getValueWithName("251", strInput);
        }
        if (this.itemName.equalsIgnoreCase("ywbm_id")) {
            return OptionService.getValueWithName("000", strInput);
        }
        if (this.itemName.equalsIgnoreCase("ywy_id")) {
            return OptionService.getValueWithName("001", strInput);
        }
        return "";
    }
    
    /**
     * Gathers the checkboxes written by renderCheckboxTable and renderCheckboxList. The loop reads
     * only even suffixes because those renderers name each box after its even pair index. A hidden
     * _MaxLen input supplies the bound.
     */
    public final String collectSubareaValues(final HttpServletRequest request) throws Exception {
        int count = WebUtil.parseIntSafe(request.getParameter("_subarea_" + this.areaId + "_" + this.itemName + "_MaxLen"));
        String returnValue = ",";
        // For example, with _MaxLen 6 the parameters _0, _2 and _4 are read. Ticking the first and
        // third gives ",A,C,", and ticking nothing gives ",", not an empty string.
        for (int i = 0; i < count; i+=2) {
        	String tempVal = request.getParameter("_subarea_" + this.areaId + "_" + this.itemName + "_" + Integer.toString(i));
            if (!WebUtil.isBlank(tempVal)) {
                returnValue = returnValue+tempVal+",";
            }
        }
        return returnValue;
    }
    
    /**
     * Checkbox grid for type 051. It uses columnlen columns, or one column for type "2" sources,
     * and marks the options found in the comma-separated value. Labels of type "2" options without
     * the tick mark are shown as indented text cells with no checkbox.
     */
    private String renderCheckboxTable(final String[] optionPairs, final HttpServletRequest request) throws Exception {
        final String lineCss = "checkbox_normal";
        String[] options = null;
        if (optionPairs != null) {
            options = optionPairs;
        }
        else {
            options = OptionService.getOptionsForUser(this.optionSourceId, request);
        }
        final OptionSource optionSource = OptionService.getOptionSource(this.optionSourceId);
        final String crLf = "\r\n";
        String html = "";
        String strCol = null;
        int col = 0;
        // A missing, non-numeric, zero or negative columnlen falls back to a single column.
        if (WebUtil.isBlank(strCol = WebUtil.getKeyValue(this.params, "columnlen")) || (col = WebUtil.parseIntSafe(strCol)) <= 0) {
            col = 1;
        }
        // Type "2" sources always use a single column, whatever columnlen says.
        if (optionSource.optionType.equalsIgnoreCase("2")) {
            col = 1;
        }
        html = html + crLf + "<table>";
        // The hidden _MaxLen holds the array length, which is twice the option count, and
        // collectSubareaValues uses it as its loop bound.
        html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_MaxLen\"  type=\"hidden\" "+ "  value=\"" + Integer.toString(options.length) + "\" >" + crLf;
        
        // Splitting the stored value on commas gives the values that are checked. List membership
        // compares whole values, so "A" does not match "AB".
        final String[] vals = WebUtil.splitTrimmed(this.value, ",");
        List valList = new ArrayList(); 
        int vv = 0;
        for (vv = 0; vv < vals.length; ++vv) {
            valList.add(vals[vv]);
        }
        for (int pp = 0; options != null && options.length > 0 && pp < options.length; pp += 2) {
            // A new row starts every col options. With three columns and seven options, rows start
            // at options 0, 3 and 6.
            if (pp / 2 % col == 0) {
                if (pp != 0) {
                    html = html + "   </tr>" + crLf;
                }
                html = html + "   <tr>" + crLf;
            }
            // option type "1", or type "2" labels containing "√", get a checkbox; the rest are plain text cells
            if (optionSource.optionType.equalsIgnoreCase("1") || (optionSource.optionType.equalsIgnoreCase("2") && (options[pp + 1].indexOf("√") > 0))) {
                html = html + "<td align=left>";
                // A tick mark after the first character also indents the checkbox by the option
                // value's length.
                if(options[pp + 1].indexOf("√") > 0){
                	final String strIndent = WebUtil.nbspIndentForLength(options[pp]);
                	html+=strIndent;
                }
                html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_" + Integer.toString(pp) + "\" ";
                html += this.otherProperty;
                html += " type=\"checkbox\" ";
                html = html + "  value=\"" + WebUtil.escapeHtmlQuote(options[pp]) + "\" ";
                if (valList.contains(options[pp])) {
                    html += " checked";
                }
                String lineCss2 = lineCss;
                if (this.isRequired.equalsIgnoreCase("1")) {
                    lineCss2 = "checkbox_required";
                }
                if (this.isReadonly.equalsIgnoreCase("1")) {
                    html += " readonly ";
                    lineCss2 = "checkbox_readonly";
                }
                html = html + " class=\"" + lineCss2 + "\"";
                html += "></td>";
                // The first tick mark is removed from the label. This also changes the options
                // array, so a caller's optionPairs array is modified as well.
                options[pp + 1] = options[pp + 1].replaceFirst("√","");
                html = html + "<td align=left nowrap>" + options[pp + 1];
                html = html + "</td>" + crLf;
            }
            else {
            	// Option values without a checkbox become indented text that spans both the
            	// checkbox and label cells.
            	String strIndent = "<td colspan='2' nowrap>";
                options[pp+1]=WebUtil.nbspIndentForLength(options[pp])+options[pp + 1];
            	html = html + strIndent + options[pp + 1] + "</td>" + crLf;
            }
        }
        // The last row is padded to full width. Seven options in three columns leave 7 % 3 = 1, so
        // 3 - 1 = 2 empty cells are added.
        if (options.length/2 % col > 0) {
            for (int mm = 0; mm < col - options.length/2 % col; ++mm) {
                html = html + "<td colspan='2'>&nbsp;</td>" + crLf;
            }
        }
        html = html + "   </tr>" + crLf;
        html = html + "</table>" + crLf;
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Simpler checkbox grid for type 052 with no option-type handling. It shares the _MaxLen and
     * even-index naming with renderCheckboxTable, so collectSubareaValues reads it the same way.
     */
    private String renderCheckboxList(final String[] optionPairs, final HttpServletRequest request) throws Exception {
        String[] options = null;
        if (optionPairs != null) {
            options = optionPairs;
        }
        else {
            options = OptionService.getOptionsForUser(this.optionSourceId, request);
        }
        final String crLf = "\r\n";
        String html = "";
        String strCol = null;
        int col = 0;
        if (WebUtil.isBlank(strCol = WebUtil.getKeyValue(this.params, "columnlen")) || (col = WebUtil.parseIntSafe(strCol)) <= 0) {
            col = 1;
        }
        html = html + crLf + "<table>";
        html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_MaxLen\"  type=\"hidden\" "+ "  value=\"" + Integer.toString(options.length) + "\" >" + crLf;
        final String[] vals = WebUtil.splitTrimmed(this.value, ",");
        List valList = new ArrayList(); 
        int vv = 0;
        for (vv = 0; vv < vals.length; ++vv) {
            valList.add(vals[vv]);
        }
        for (int pp = 0; options != null && options.length > 0 && pp < options.length; pp += 2) {
            if (pp / 2 % col == 0) {
                if (pp != 0) {
                    html = html + "   </tr>" + crLf;
                }
                html = html + "   <tr>" + crLf;
            }
            html = html + "      <td>";
            html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_" + Integer.toString(pp) + "\"  type=\"checkbox\" ";
            html = html + "  value=\"" + WebUtil.escapeHtmlQuote(options[pp]) + "\" ";
            // The option value is trimmed before the membership test, so stored values match
            // options that carry surrounding spaces.
            if (valList.contains(options[pp].trim())) {
            	html += " checked";
            }
            html = html + "> " + options[pp + 1];
            html = html + "      </td>" + crLf;
        }
        // No required mark is appended for this type.
        html = html + "   </tr>" + crLf;
        html = html + "</table>" + crLf;
        return html;
    }
    
    /**
     * Password input that follows the same validation and class rules as renderTextField, with the
     * stored value escaped into the value attribute.
     */
    private String renderPassword(final boolean inSubarea) {
        String html = "";
        String regValid = "";
        final String lineCss = "input_normal";
        if (inSubarea) {
            html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=\"password\"";
        }
        else {
            html = html + "<input name=\"" + this.itemName + "\"  type=\"password\"";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        String lineCss2 = lineCss;
        if (this.isRequired.equalsIgnoreCase("1")) {
            regValid += "_r_";
            lineCss2 = "input_required";
        }
        if (this.dateFormat.trim().length() > 0) {
            regValid += this.getRegType();
        }
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.value != null) {
            if (inSubarea) {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
            else {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
        }
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = \"1\" ";
            lineCss2 = "input_readonly";
        }
        html = html + " class=\"" + lineCss2 + "\"";
        html += ">";
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Hidden input for type 070. It has no class or required mark, but does carry validation
     * attributes and the count or sum onChange handlers.
     */
    private String renderHidden(final boolean inSubarea) {
        String html = "";
        String regValid = "";
        if (inSubarea) {
            html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=\"hidden\"";
        }
        else {
            html = html + "<input name=\"" + this.itemName + "\"  type=\"hidden\"";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        if (this.dateFormat.trim().length() > 0) {
            regValid += this.getRegType();
        }
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.value != null) {
            if (inSubarea) {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
            else {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
        }
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = 1 ";
        }
        // The handler text is appended before the tag is closed.
        html = (html += this.buildOnChange(inSubarea)) + ">";
        return html;
    }
    
    /**
     * Upload widget: a hidden display-name input, an upload button, a preview or link panel and a
     * hidden _old_file input carrying the stored file part.
     */
    private String renderFileUpload(final boolean inSubarea) {
        // the stored value has the form "file|display name"
        final String[] upload = WebUtil.splitTrimmed(this.value, "|");
        String display = "";
        String url = "";
        // Only a value with exactly two parts is used. Any other shape leaves both the display
        // name and the file path empty, which hides the panel.
        if (upload.length == 2) {
            display = upload[1];
            url = upload[0];
        }
        String downLoadPanel = "";
        // The extension is taken after the first dot, so "a.jpg" gives "jpg" and previews as an
        // image, while "a.b.jpg" gives "b.jpg" and falls back to a plain link.
        final int pos = url.indexOf(".");
        String uploadControlName;
        if (inSubarea) {
            uploadControlName = "_subarea_" + this.areaId + "_" + this.itemName + "_\' + maxcount_i+ \'";
        }
        else {
            uploadControlName = this.itemName;
        }
        // A file path with no dot, or one starting with a dot, gets no panel and no cancel button.
        if (pos > 0) {
            final String postfix = url.substring(pos + 1).toLowerCase();
            if (postfix.equalsIgnoreCase("swf")) {
                downLoadPanel = "<a href='/upload/" + url + "' target=_blank>" + display + "</a>";
                downLoadPanel += "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" width=\"30\" height=\"30\">";
                downLoadPanel = downLoadPanel + "<param name=\"movie\" value=\"/upload/" + url + "\" />";
                downLoadPanel += "<param name=\"quality\" value=\"high\" />";
                downLoadPanel = downLoadPanel + "<embed src=\"/upload/" + url + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" width=\"30\" height=\"30\"></embed>";
                downLoadPanel += "</object>";
            }
            else if (postfix.equalsIgnoreCase("gif") || postfix.equalsIgnoreCase("jpg") || postfix.equalsIgnoreCase("bmp") || postfix.equalsIgnoreCase("tif")) {
                downLoadPanel = "<a href='/upload/" + url + "' target=_blank><img src='/upload/" + url + "' width=30 height=30 border=0/></a>";
            }
            else {
                downLoadPanel = "<a href='/upload/" + url + "' target=_blank>" + display + "</a>";
            }
            // The cancel button passes the control name to pop_upload_cancel, so the client script
            // can clear the matching inputs.
            downLoadPanel += "<img src=\"" + BillSettings.emadminPath + "images/quxiao.jpg\" onclick=\"pop_upload_cancel('" + uploadControlName + "')\"> ";
        }
        String html = "";
        // Posting this hidden input sends the display part of the value, not the file path.
        html = html + "<input name=\"" + uploadControlName + "\"  type=\"hidden\"   value=\"" + WebUtil.escapeHtmlQuote(display) + "\" readonly>";
        html = html + "<img src=\"" + BillSettings.emadminPath + "images/shangchuan.jpg\" onclick=\"do_upload(\'" + uploadControlName + "\')\"> ";
        html = html + " <span id=\"" + uploadControlName + "_div\"> " + downLoadPanel + " </span>";
        // readRequestValue reads this input back for type 080, so an unchanged upload keeps its
        // stored file part.
        html = html + "<input type=\"hidden\" name=\"" + uploadControlName + "_old_file\" value=\"" + WebUtil.escapeHtmlQuote(url) + "\"></br>";
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Textarea for type 090. colLine sets the row count with a fixed width of 70 columns. The
     * value is written as element content rather than as an attribute.
     */
    private String renderTextarea(final boolean inSubarea) {
        String html = "";
        String regValid = "";
        final String lineCss = "text_normal";
        if (inSubarea) {
            html = html + "<textarea name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  ";
        }
        else {
            html = html + "<textarea name=\"" + this.itemName + "\"  ";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        String lineCss2 = lineCss;
        if (this.isRequired.equalsIgnoreCase("1")) {
            regValid += "_r_";
            // Required textareas get an empty class attribute, unless read-only replaces it below.
            lineCss2 = "";
        }
        if (this.dateFormat.trim().length() > 0) {
            regValid += this.getRegType();
        }
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        // When colLine is set, otherProperty is not emitted, so a row count overrides any extra
        // attributes.
        if (this.colLine != 0) {
            html = html + " rows=\"" + this.colLine + "\"  cols=\"70\"";
        }
        else if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = \"1\" ";
            lineCss2 = "text_readonly";
        }
        html = html + " class=\"" + lineCss2 + "\"";
        if (this.value != null) {
            // The ampersand is escaped before the angle-bracket pass. Doing it afterwards would
            // also rewrite the ampersand of any entity that pass writes.
            html = html + ">" + WebUtil.escapeAngleBrackets(this.value.replace("&", "&amp;")) + "</textarea>";
        }
        else {
            html += "></textarea>";
        }
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Bare text input for type 100, with no validation attributes, no onChange handler and no
     * required mark.
     */
    private String renderSimpleInput(final boolean inSubarea) {
        String html = "";
        final String lineCss = "input_normal";
        if (inSubarea) {
            html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=\"text\"";
        }
        else {
            html = html + "<input name=\"" + this.itemName + "\"  type=\"text\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.value != null) {
            if (inSubarea) {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
            else {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
        }
        String lineCss2 = lineCss;
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = \"1\" ";
            lineCss2 = "input_readonly";
        }
        html = html + " class=\"" + lineCss2 + "\"";
        html += ">";
        return html;
    }
    
    /**
     * Text input for type 110 with validation and onChange handlers but no size and no required
     * mark. Here the class attribute comes before the handler.
     */
    private String renderInputText(final boolean inSubarea) {
        String html = "";
        String regValid = "";
        final String lineCss = "input_normal";
        if (inSubarea) {
            html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=\"text\"";
        }
        else {
            html = html + "<input name=\"" + this.itemName + "\"  type=\"text\"";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        String lineCss2 = lineCss;
        if (this.isRequired.equalsIgnoreCase("1")) {
            regValid += "_r_";
            lineCss2 = "input_required";
        }
        if (this.dateFormat.trim().length() > 0) {
            regValid += this.getRegType();
        }
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.value != null) {
            if (inSubarea) {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
            else {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
        }
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = \"1\" ";
            lineCss2 = "input_readonly";
        }
        html = html + " class=\"" + lineCss2 + "\"";
        html += this.buildOnChange(inSubarea);
        html += ">";
        return html;
    }

    /**
     * Popup-select input for type 120. Unless popupInputType is "1", typing is blocked by a
     * readonly attribute while the class stays normal, so the value is meant to come from the
     * chooser link.
     */
    private String renderPopupInput(final boolean inSubarea) {
        String html = "";
        String regValid = "";
        if (inSubarea) {
            html = html + "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=text";
        }
        else {
            html = html + "<input name=\"" + this.itemName + "\"  type=text";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        if (this.isRequired.equalsIgnoreCase("1")) {
            regValid += "_r_";
        }
        if (this.dateFormat.trim().length() > 0) {
            regValid += this.getRegType();
        }
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.value != null) {
            if (inSubarea) {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
            else {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
        }
        // Readonly items show the readonly class. Type "1" popups can be typed into, and all
        // others are readonly with the normal class.
        String lineCss2;
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly  ";
            lineCss2 = "input_readonly";
        }
        else if (this.popupInputType.equalsIgnoreCase("1")) {
            html += "     ";
            lineCss2 = "input_normal";
        }
        else {
            html += "  readonly   ";
            lineCss2 = "input_normal";
        }
        html = html + " class=\"" + lineCss2 + "\"";
        html += this.buildOnChange(inSubarea);
        html += ">";
        // The chooser link needs isReadonly to be exactly "0". A blank flag shows no link.
        if (this.isReadonly.equalsIgnoreCase("0")) {
            if (inSubarea) {
                html = html + " <a href=\"#\" onClick=\"_doSelect_subarea_" + this.areaId + "_" + this.itemName + "("+"\' + maxcount_i + \')\">选择</a>";
            }
            else {
                html = html + " <a href=\"#\" onClick=\"_doSelect_mainarea_" + this.itemName + "()\">选择</a>";
            }
        }
        html += this.requiredMark();
        return html;
    }

    /**
     * Date input for type 130 with a calendar link. Required items get the "_r_" token but keep
     * the normal class.
     */
    private String renderDateInput(final boolean inSubarea) {
        // The subarea name is built first and replaced for main-area items.
        String html = "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=\"text\" ";
        String regValid = "";
        final String lineCss = "input_normal";
        if (!inSubarea) {
            html = "<input name=\"" + this.itemName + "\"  type=\"text\" ";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        String lineCss2 = lineCss;
        if (this.isRequired.equalsIgnoreCase("1")) {
            regValid += "_r_";
        }
        if (this.dateFormat.trim().length() > 0) {
            regValid += this.getRegType();
        }
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.value != null) {
            if (inSubarea) {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
            else {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
        }
        String lineCss3;
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = \"1\" ";
            lineCss3 = "input_readonly";
        }
        else {
            html += "  ";
            lineCss3 = lineCss2;
        }
        html += " class=\"" + lineCss3 + "\">";
        if (this.isReadonly.equalsIgnoreCase("0")) {
            if (!inSubarea) {
                html = html + " <a href=\"#\" onclick=\"doSelectCalendar(\'" + this.itemName + "\')\">选择</a>";
            }
            else {
                // The backslash-quote pairs reach the page as \', so once the surrounding script
                // string is evaluated the field name is quoted for doSelectCalendar.
                html = html + " <a href=\"#\" onclick=\"doSelectCalendar(\\\'_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\\\')\">选择</a>";
            }
        }
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Date-and-time input for type 131, split into a ten-character date box and a time box named
     * with a _time suffix. readRequestValue joins the two with a space.
     */
    private String renderDateTimeInput(final boolean inSubarea) {
        String html = "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=\"text\"  size=\"10\" ";
        String regValid = "";
        if (!inSubarea) {
            html = "<input name=\"" + this.itemName + "\"  type=\"text\"  size=\"10\" ";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        if (this.isRequired.equalsIgnoreCase("1")) {
            regValid = "_r_";
        }
        // The date box is always validated as a date. Required adds "_r_", giving "_r__date_".
        html = html + "  reg = \"" + regValid + "_date_\"";
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        // A value of the form "YYYY-MM-DD hh:mm" fills the date box from characters 0 to 9. Values
        // shorter than ten characters leave it empty.
        if (this.value != null && this.value.length() >= 10) {
            if (inSubarea) {
                html = html + " value=\"" + this.value.substring(0, 10) + "\"";
            }
            else {
                html = html + " value=\"" + this.value.substring(0, 10) + "\"";
            }
        }
        String lineCss;
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = \"1\" ";
            lineCss = "input_readonly";
        }
        else {
            html += "  ";
            lineCss = "input_normal";
        }
        html += " class=\"" + lineCss + "\">";
        if (!inSubarea) {
            html += "<input name=\"" + this.itemName + "_time\"  type=\"text\"  size=\"6\" ";
        }
        else {
            html += "<input name=\"_subarea_" + this.areaId + "_" + this.itemName + "_time_"+"\' + maxcount_i + \'" + "\"  type=\"text\" size=\"6\" ";
        }
        html = html + "  reg = \"" + regValid + "_time_\"";
        // The time box gets characters 11 to 15 only when the value is at least sixteen characters
        // long.
        if (this.value != null && this.value.length() >= 16) {
            if (inSubarea) {
                html = html + " value=\"" + this.value.substring(11, 16) + "\"";
            }
            else {
                html = html + " value=\"" + this.value.substring(11, 16) + "\"";
            }
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        html = html + " class=\"" + lineCss + "\">";
        if (this.isReadonly.equalsIgnoreCase("0")) {
            if (!inSubarea) {
                html = html + " <a href=\"#\" onclick=\"doSelectCalendarAndTime(\'" + this.itemName + "\')\">选择</a>";
            }
            else {
                html = html + " <a href=\"#\" onclick=\"doSelectCalendarAndTime(\\\'_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\\\')\">选择</a>";
            }
        }
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Type 132 is a text input like renderTextInput, but it is always validated with the "_time_"
     * token and has no numeric display formatting or level hint.
     */
    private String renderSizedInput(final boolean inSubarea) throws Exception {
        String html = "";
        String regValid = "";
        final String lineCss = "input_normal";
        if (inSubarea) {
            html = html + "<input onFocus=\"this.select()\" name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  type=\"text\"";
        }
        else {
            html = html + "<input onFocus=\"this.select()\"  name=\"" + this.itemName + "\"  type=\"text\"";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        if (this.colLine > 0) {
            html = html + " size=\"" + this.colLine + "\"";
        }
        String lineCss2 = lineCss;
        if (this.isRequired.equalsIgnoreCase("1")) {
            regValid += "_r_";
            lineCss2 = "input_required";
        }
        // Because "_time_" is always added, the reg attribute is always written.
        regValid += "_time_";
        if (regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.value != null) {
            if (inSubarea) {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
            else {
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(this.value) + "\"";
            }
        }
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = \"1\" ";
            lineCss2 = "input_readonly";
        }
        html += this.buildOnChange(inSubarea);
        html = html + " class=\"" + lineCss2 + "\"";
        html += ">";
        html += this.requiredMark();
        return html;
    }
    
    /**
     * Rich text for type 140. A hidden textarea holds the value, and an iframe loads the editor
     * page under emadminPath, using the item name as the id that links the two.
     */
    private String renderRichEditor(final boolean inSubarea) {
        String html = "";
        String regValid = "";
        final String lineCss = "text_normal";
        if (inSubarea) {
            html = html + "<textarea name=\"_subarea_" + this.areaId + "_" + this.itemName + "_"+"\' + maxcount_i + \'" + "\"  ";
        }
        else {
            html = html + "<textarea name=\"" + this.itemName + "\"  ";
        }
        if (this.dateFormat.trim().length() > 0 || this.isRequired.equalsIgnoreCase("1")) {
            html = html + " regName =\"" + this.itemTitle + "\"";
        }
        String lineCss2 = lineCss;
        if (this.isRequired.equalsIgnoreCase("1")) {
            lineCss2 = "text_required";
        }
        // regValid is never filled here, so this check never emits a reg attribute.
        if (this.dateFormat.trim().length() > 0 && regValid.length() > 0) {
            html = html + "  reg = \"" + regValid + "\"";
        }
        if (this.otherProperty != null && this.otherProperty.length() > 0) {
            html = html + " " + this.otherProperty;
        }
        if (this.isReadonly.equalsIgnoreCase("1")) {
            html += " readonly = \"1\" ";
            lineCss2 = "text_readonly";
        }
        html = html + " class=\"" + lineCss2 + "\"";
        if (this.value != null) {
            html = html + ">" + this.value + "</textarea>";
        }
        else {
            html += "></textarea>";
        }
        // the textarea stays hidden; editing happens in the embedded editor frame
        if (this.isReadonly.equalsIgnoreCase("1")) {
            // Read-only items show the stored value directly after the hidden textarea, with no
            // editor frame and no required mark.
            return "<div style=\" display:none \">" + html + "</div>" + this.value;
        }
        return "<div style=\" display:none \">" + html + "</div>" + "<IFRAME ID=\"ewebeditor" + this.itemName + "\" src=\"" + BillSettings.emadminPath + "shared/webeditor/ewebeditor.htm?id=" + this.itemName + "&style=coolblue\" frameborder=\"0\" scrolling=\"no\" width=\"600\" height=\"400\"></IFRAME>" + this.requiredMark();
    }
    
    /**
     * Maps a dateFormat code to the client validation token that is appended to reg. For example,
     * "02" gives "_int_" and "03" gives "_real_". Blank, "01" and unknown codes add nothing.
     */
    private String getRegType() {
        final String retType = this.dateFormat;
        if (retType == null || retType.length() == 0) {
            return "";
        }
        if (retType.equalsIgnoreCase("01")) {
            return "";
        }
        if (retType.equalsIgnoreCase("02")) {
            return "_int_";
        }
        if (retType.equalsIgnoreCase("03")) {
            return "_real_";
        }
        if (retType.equalsIgnoreCase("04")) {
            return "_date_";
        }
        if (retType.equalsIgnoreCase("05")) {
            return "_password_";
        }
        if (retType.equalsIgnoreCase("06")) {
            return "_email_";
        }
        if (retType.equalsIgnoreCase("07")) {
            return "_r_fatreeid_";
        }
        if (retType.equalsIgnoreCase("08")) {
            return "_r_treeid_";
        }
        if (retType.equalsIgnoreCase("09")) {
            return "_r_chltreeid_";
        }
        if (retType.equalsIgnoreCase("10")) {
            return "_month_";
        }
        if (retType.equalsIgnoreCase("11")) {
            return "_time_";
        }
        return "";
    }
    
    /**
     * Builds the onChange attribute that recalculates dependent items. Without related items or a
     * sumtomaincol parameter it falls back to buildSumOnChange.
     */
    private String buildOnChange(final boolean inSubarea) {
        final String sumParam = WebUtil.getKeyValue(this.params, "sumtomaincol");
        if (WebUtil.isBlank(this.countRelatedItemId) && WebUtil.isBlank(sumParam)) {
            return  this.buildSumOnChange(inSubarea);
        }
        
        String tds = " onChange=\"";
        if (!WebUtil.isBlank(sumParam)) {
            tds = tds + "_count_subarea_" + this.areaId + "_subUpdateMainItem_" + sumParam + "();";
        }
        // Each comma-separated related id adds its own call. In the main area, "a,b" gives
        // _count_mainarea_a();_count_mainarea_b();. Subarea calls also pass the row counter
        // spliced in through maxcount_i.
        final StringTokenizer strToken = new StringTokenizer(this.countRelatedItemId, ",");
        while (strToken.hasMoreElements()) {
            if (inSubarea) {
                tds = tds + "_count_subarea_" + this.areaId + "_" + (String)strToken.nextElement() + "("+"\'+ maxcount_i +\'"+");";
            }
            else {
                tds = tds + "_count_mainarea_" + (String)strToken.nextElement() + "();";
            }
        }
        return tds + "\"";
    }
    
    /**
     * Only subarea items with required sums get a handler, and it recounts the sum row. Main-area
     * items and items without sums get nothing.
     */
    private String buildSumOnChange(final boolean inSubarea) {
        if (!this.isRequiredSum.equalsIgnoreCase("1")) {
            return "";
        }
        if (inSubarea) {
            return " onchange = _recountSumRow()";
        }
        return "";
    }

    /**
     * Builds the read-only display text. Uploads become a media tag or link, coded values are
     * translated through the option source, and text is angle-bracket escaped. Blank, type 070 and
     * hidden items all become a non-breaking space.
     */
    public final String displayValue() throws Exception {
        String displayValue = this.value;
        if (this.itemType.equalsIgnoreCase("080") && !WebUtil.isBlank(displayValue)) {
            final String[] fileFields = WebUtil.splitTrimmed(displayValue, "|");
            if (fileFields.length < 1) {
                displayValue = "";
            }
            else if (WebUtil.isFlashFile(fileFields[0])) {
                displayValue = "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" ";
                displayValue += this.otherProperty;
            	displayValue += ">\r\n  <param name=\"movie\" value=\"flash/index.swf\">\r\n";
            	displayValue += "  <param name=\"quality\" value=\"high\">\r\n";
            	displayValue = displayValue + "  <embed src=\"" + fileFields[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" ";
            	displayValue += this.otherProperty;
            	displayValue += "></embed>\r\n";
            	displayValue += "</object>";
            }
            else if (WebUtil.isImageFile(fileFields[0])) {
                displayValue = "<img src=\"/upload/" + fileFields[0] + "\" " + this.otherProperty + ">";
            }
            else if (!WebUtil.isBlank(fileFields[0])) {
                // The link label is everything after the first bar of the raw value, or the whole
                // value when there is no bar.
                int iPos = value.indexOf("|");
                String sDisplay=null;
                if(iPos < 0) sDisplay = value;
                else sDisplay = value.substring(iPos + 1);
                displayValue = "<a href='/upload/" + fileFields[0] + "' target='_blank'>" + WebUtil.escapeAngleBrackets(sDisplay) + "</a>";
            }
        }
        // Code translation is applied to any item with an option source, after the file handling.
        if (!WebUtil.isBlank(this.optionSourceId) && !WebUtil.isBlank(displayValue)) {
            displayValue = OptionService.translateCodes(this.optionSourceId, displayValue);
        }
        // Types 140 and 080 skip the bracket escape, because their text is already markup.
        if (!this.itemType.equalsIgnoreCase("140") && !this.itemType.equalsIgnoreCase("080")) {
            displayValue = WebUtil.escapeAngleBrackets(displayValue);
        }
        if (WebUtil.isBlank(displayValue)) {
            displayValue = "&nbsp;";
        }
        // Type 070 and hidden items are checked last, so they never show content even when a value
        // exists.
        if (this.itemType.equalsIgnoreCase("070")) {
            displayValue = "&nbsp;";
        }
        if (this.isHidden.trim().equalsIgnoreCase("1")) {
            displayValue = "&nbsp;";
        }
        return displayValue;
    }
    
    /**
     * Looks up the key and display columns of the main record referenced by mainRef. It prints the
     * display text, unless the item is hidden, and always adds a hidden input with the key. The
     * lookup updates mainRef.mainId and mainRef.mainValue in place for the caller.
     */
    public final String renderLookupHidden(final MainRecordRef mainRef) throws Exception {
        String html = "";
        if (mainRef != null && !WebUtil.isBlank(mainRef.mainTable) && !WebUtil.isBlank(mainRef.keyColumn) && !WebUtil.isBlank(mainRef.valueColumn)) {
            String querySql = "";
            // The item's own value is the key when present. Otherwise the record is found by
            // mainRef.mainId.
            if (!WebUtil.isBlank(this.value)) {
                querySql = " select " + mainRef.keyColumn + "," + mainRef.valueColumn + " from " + mainRef.mainTable + " where " + mainRef.keyColumn + " =\'" + WebUtil.escapeSqlQuote(this.value) + "\' ";
            }
            else {
                querySql = " select " + mainRef.keyColumn + "," + mainRef.valueColumn + " from " + mainRef.mainTable + " where " + mainRef.keyColumn + " =\'" + WebUtil.escapeSqlQuote(mainRef.mainId) + "\' ";
            }
            final String[] retRows = SqlQuery.queryRows(querySql);
            // Exactly one row of two cells is expected. No match, or several matches, produce no
            // markup.
            if (retRows != null && retRows.length == 2) {
                mainRef.mainId = retRows[0];
                mainRef.mainValue = retRows[1];
                if (!this.isHidden.equalsIgnoreCase("1")) {
                    html = html + WebUtil.escapeHtmlQuote(mainRef.mainValue);
                }
                html = html + "<input name=\"" + this.itemName + "\"  ";
                html = html + " value=\"" + WebUtil.escapeHtmlQuote(mainRef.mainId) + "\"";
                html += " type=hidden>";
            }
            else {
                html = "";
            }
            return html;
        }
        return html;
    }

    /**
     * For the getuserbm and getuserid defaults, shows the name that belongs to the stored id in a
     * read-only _mc text box and keeps the id itself in a hidden input under the item name. Any
     * other default yields an empty string.
     */
    public final String renderUserLookup() throws Exception {
        String sql = null;
        String html = "";
        String id = null;
        String[] retRows = null;
        if (this.defaultValue.trim().equalsIgnoreCase("getuserbm")) {
            id = this.value;
            sql = "select name from xt_bm where id = \'" + WebUtil.escapeSqlQuote(id) + "\'";
            retRows = SqlQuery.queryRows(sql);
            String mcv;
            if (retRows != null && retRows.length == 1) {
                mcv = retRows[0];
            }
            else {
                mcv = "";
            }
            // A missing name row leaves the text box empty, but the hidden id is still posted.
            html = html + "<input name=\"" + this.itemName + "___mc\"  type=\"text\"";
            if (this.otherProperty != null && this.otherProperty.length() > 0) {
                html = html + " " + this.otherProperty;
            }
            html = html + " value=\"" + WebUtil.escapeHtmlQuote(mcv) + "\"";
            html += " readonly = \"1\" >";
            html = html + "<input name=\"" + this.itemName + "\"  ";
            html = html + " value=\"" + WebUtil.escapeHtmlQuote(id) + "\"";
            html += " type=hidden>";
            return html;
        }
        if (this.defaultValue.trim().equalsIgnoreCase("getuserid")) {
            id = this.value;
            sql = "select name from xt_yh where id = \'" + WebUtil.escapeSqlQuote(id) + "\'";
            retRows = SqlQuery.queryRows(sql);
            String mcv;
            if (retRows != null && retRows.length == 1) {
                mcv = retRows[0];
            }
            else {
                mcv = "";
            }
            html = html + "<input name=\"" + this.itemName + "___mc\"  type=\"text\"";
            if (this.otherProperty != null && this.otherProperty.length() > 0) {
                html = html + " " + this.otherProperty;
            }
            html = html + " value=\"" + WebUtil.escapeHtmlQuote(mcv) + "\"";
            html += " readonly = \"1\" >";
            html = html + "<input name=\"" + this.itemName + "\"  ";
            html = html + " value=\"" + WebUtil.escapeHtmlQuote(id) + "\"";
            html += " type=hidden>";
            return html;
        }
        return "";
    }
    
    /**
     * Commas are stripped and the text is checked against a plain decimal or exponent pattern.
     * Anything that fails becomes "0".
     */
    private static String numericSqlText(final String strInput) {
        final String strNum = strInput.replaceAll(",", "").trim();
        // For example, "-1,000" gives "-1000", while ".5", "5." and "1e3" pass unchanged. "12abc"
        // and the empty string give "0".
        if (strNum.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            return strNum;
        }
        return "0";
    }

    /**
     * Returns the red asterisk shown after required controls, or an empty string when the item is
     * optional.
     */
    private String requiredMark() {
        if (this.isRequired.equalsIgnoreCase("1")) {
            return "<span style=\"color:red;\">&nbsp;*</span>";
        }
        return "";
    }
}
