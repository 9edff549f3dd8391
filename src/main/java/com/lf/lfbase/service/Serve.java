/*
 * Static entry points that page code calls to serve the business platform, each passing the
 * servlet request, or values taken from it, to a helper and returning its HTML, URL, ids or
 * nothing. The main exception is commonGetSheetForModify. It takes a cached form template for the
 * current module, pre-fills it for a few module ids from database queries and a stored procedure,
 * and returns rendered buttons plus form HTML. The URL methods combine the next module from
 * ModuleCache with request parameters to build redirect targets. Most configuration writes, such
 * as templates, option groups, permissions, menus and table rebuilds, end with reloadAll so the
 * shared caches see the change.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.ObjectCache;
import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.common.CountReportBuilder;
import com.lf.lfbase.common.BillService;
import com.lf.lfbase.common.BatchOperations;
import com.lf.lfbase.common.FormDefinition;
import com.lf.lfbase.common.RelatedBill;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.common.PermissionCheck;
import com.lf.lfbase.common.SystemPreference;
import com.lf.lfbase.common.BillTemplate;
import com.lf.lfbase.common.ModuleCache;
import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.common.FavoriteSchemeHelper;
import com.lf.lfbase.common.FilterSetItem;
import com.lf.lfbase.common.OptionService2;
import com.lf.lfbase.common.WarnConditionHandler;
import com.lf.lfbase.common.FilterPanelRenderer;
import com.lf.lfbase.common.UserBillService;
import com.lf.lfbase.common.ErrorHelper;
import com.lf.lfbase.common.DebugSwitch;
import com.lf.lfbase.common.PostDataPermission;
import com.lf.lfbase.common.DeptPermissions;
import com.lf.lfbase.common.RoleMenuTreeBuilder;
import com.lf.lfbase.common.YwzdViewBuilder;
import com.lf.lfbase.common.WarnRuleRunner;
import com.lf.lfbase.common.CacheRefresher;
import com.lf.lfbase.common.UserLogin;
import com.lf.lfbase.common.MainRecordRef;
import com.lf.lfbase.common.Popup;
import com.lf.lfbase.common.AllBusinessSearch;
import com.lf.lfbase.common.DeptTreeBuilder;
import com.lf.lfbase.common.OptionTreeBuilder;
import com.lf.lfbase.common.CustomExcelService;
import com.lf.lfbase.common.ProcedureRunner;
import com.lf.lfbase.common.DeptAuthManager;
import com.lf.lfbase.common.YwzdTemplate;
import com.lf.lfbase.common.PopupBuilder;
import com.lf.lfbase.common.BillTemplateUtil;
import com.lf.lfbase.common.MenuItem;
import com.lf.lfbase.common.BillRules;
import com.lf.lfbase.common.PermissionHelper;
import com.lf.lfbase.common.BillArea;
import com.lf.lfbase.common.WordDefine;
import com.lf.lfbase.common.ItemDefineCache;
import com.lf.lfbase.common.FileUploadHelper;
import com.lf.lfbase.common.TodoSummary;
import com.lf.lfbase.common.ListExporter;
import com.lf.lfbase.common.ChartRenderer;
import com.lf.lfbase.create.BillAreaKeywordUpdater;
import com.lf.lfbase.create.CountSettingsManager;
import com.lf.lfbase.create.SubTableUploadConfigurer;
import com.lf.lfbase.create.BillFormBuilder;
import com.lf.lfbase.create.ColumnNameFiller;
import com.lf.lfbase.create.BillScriptGenerator;
import com.lf.lfbase.create.SpecialCountCreator;
import com.lf.lfbase.create.ListFilterHandler;
import com.lf.lfbase.create.BatchBillSqlBuilder;
import com.lf.lfbase.create.TableTypeHelper;
import com.lf.lfbase.create.ListTableSqlBuilder;
import com.lf.lfbase.create.TableCopy;
import com.lf.lfbase.create.SpecialDbScripts;
import com.lf.lfbase.create.TableBuilder;
import com.lf.lfbase.create.CountScriptWriter;
import com.lf.lfbase.create.SubTableBuilder;
import com.lf.lfbase.create.BillCopyGenerator;
import com.lf.lfbase.create.RedBillCreator;
import com.lf.lfbase.create.SampleDataInserter;
import com.lf.lfbase.create.BillTableDropper;
import com.lf.lfbase.product.AttendanceHtml;
import com.lf.lfbase.product.StockWarehouse;
import com.lf.lfbase.product.BankJournalReport;
import com.lf.lfbase.sql.SqlRunner;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no fields, so the only state its methods share lives in the helper classes and caches they
 * call. The methods can be called concurrently from different requests.
 */
public class Serve {

    /**
     * Returns the select-box HTML that AttendanceHtml builds from the request unchanged. No
     * parameter is checked here.
     */
    public static String getNdYfResult(HttpServletRequest request) throws Exception {
        return AttendanceHtml.buildYearMonthSelects(request);
    }

    /**
     * Returns a two-element array: element 0 is the button bar and element 1 is the form body.
     * Both come from the same template after any module-specific pre-filling. The modul_id
     * parameter must be present, because a null value makes the equalsIgnoreCase test throw
     * NullPointerException before any branch runs.
     */
    public static String[] commonGetSheetForModify(HttpServletRequest request) throws Exception {
        BillTemplate billTemplate = null;
        String path, modul_id, id;
        String[] ids;
        String No, No2;
        path = ModuleCache.getModuleName(request);
        // The template is looked up by the module name derived from the request. All pre-filling
        // below writes into the object this lookup returns.
        billTemplate = ObjectCache.get(path, request);
        id = request.getParameter("id");
        // The cw_jzpz_addModul branch expects id to hold two values joined by the separator
        // fgfgfg. For example, "12fgfgfg34" gives the pieces 12 and 34, which select the record
        // whose values are copied into the template. A blank id, or any split that does not give
        // exactly two pieces, leaves the template as cached.
        if ((modul_id = request.getParameter("modul_id")).equalsIgnoreCase("cw_jzpz_addModul")) {
            if (!WebUtil.isBlank(id)) {
                ids = WebUtil.splitTrimmed(id, "fgfgfg");

                if (ids.length == 2) {
                    // The returned two-dimensional array of row values is handed straight to
                    // fillFromRows. This branch does no checking of its shape.
                    String[][] objs = YwzdViewBuilder.queryRecordValues(billTemplate, ids[0], ids[1]);

                    billTemplate.fillFromRows(objs);
                }
            }
        }

        else if (modul_id.equalsIgnoreCase("qd_qdxsd_addModul")) {
            // 单据界面自动带出汇率

            No = "select top 1 gbhl from qd_qdxsd where gbsk>0 or gbzh>0 order by djrq desc";
            // Looks up the gbhl value of the newest row by djrq, counting only rows where gbsk or
            // gbzh is positive. "top 1" is SQL Server syntax. Only the first returned element is
            // used, and a null or empty result leaves the field at its template default.
            String[] hl = SqlQuery.queryRows(No);
            if (null != hl && hl.length > 0) {
                billTemplate.mainArea.setColumnValue("gbhl", hl[0]);
            }
            // Same lookup for myhl, filtered on mysk or myzh instead. Each rate is set
            // independently, so one can be filled while the other keeps its default.
            No2 = "select top 1 myhl from qd_qdxsd where mysk>0 or myzh>0 order by djrq desc";
            String[] myhl = SqlQuery.queryRows(No2);
            if (null != myhl && myhl.length > 0) {
                billTemplate.mainArea.setColumnValue("myhl", myhl[0]);
            }

            // 单据界面自动带出产品信息

            BillArea sub = billTemplate.subAreas[0];
            // Builds the select list from the first sub-area's column names in their defined
            // order, so the returned values line up with the columns applyValues fills. For
            // example, columns cpbh and sl give " select  cpbh,sl from
            // view_qd_qdxsd_sub_defaultvalue order by row_index ".
            String sql = " select  ";
            for (int i = 0; i < sub.columns.length; i++) {
                sql += sub.columns[i].tableColName + ",";
            }
            // Drops the trailing comma added after the last column name.
            sql = sql.substring(0, sql.length() - 1);
            // Ordering by row_index keeps the default rows in a stable order from one page load to
            // the next.
            sql += " from view_qd_qdxsd_sub_defaultvalue order by row_index ";
            String[] raws = SqlQuery.queryRows(sql);
            // Passes the raw result array to the first sub-area. subAreas must hold at least one
            // element, or indexing [0] throws ArrayIndexOutOfBoundsException.
            billTemplate.subAreas[0].applyValues(raws);

        }

        else if (modul_id.equalsIgnoreCase("qd_qdlsd_addModul")) {
            // The qd_qdlsd_addModul form carries the same two rates. They are read from the
            // qd_qdxsd table exactly as in the branch above, but no sub-area defaults are loaded
            // here.
            No = "select top 1 gbhl from qd_qdxsd where gbsk>0 or gbzh>0 order by djrq desc";
            String[] hl = SqlQuery.queryRows(No);
            if (null != hl && hl.length > 0) {
                billTemplate.mainArea.setColumnValue("gbhl", hl[0]);
            }
            No2 = "select top 1 myhl from qd_qdxsd where mysk>0 or myzh>0 order by djrq desc";
            String[] myhl = SqlQuery.queryRows(No2);
            if (null != myhl && myhl.length > 0) {
                billTemplate.mainArea.setColumnValue("myhl", myhl[0]);
            }
        }

        else if (modul_id.equalsIgnoreCase("qd_qdjsd_addModul")) {

            // 单据界面带出领退发货信息
            String mainID = "";
            // The _mainID request parameter is required. When it is blank, an exception is thrown
            // and no template or HTML is produced.
            if (WebUtil.isBlank(mainID = request.getParameter("_mainID"))) {
                throw new Exception("团号不存在！");
            }

            // Single quotes in mainID are doubled before it is placed in the call text, so the
            // value stays inside its string literal. For example, ab'c becomes 'ab''c'.
            String sp = "{call qd_ltjs  '" + mainID.replace("'", "''") + "'}";
            String[] sp_rs = SqlRunner.query(sp);

            // Reads the procedure result as name/value pairs. For example, [je, 100, sl, 5] sets
            // column je to 100 and sl to 5. Integer division by 2 drops an odd trailing element,
            // and a null result skips the loop.
            for (int i = 0; sp_rs != null && i < sp_rs.length / 2; i++) {
                billTemplate.mainArea.setColumnValue(sp_rs[2*i], sp_rs[2 * i + 1]);
            }

            // 查询结果为空，需勾上页面
            String sql = "select sqr,sqnr from qd_jssq where th_id = '" + mainID.replace("'", "''") + "'";
            // The same quote doubling guards mainID here.
            String[] sql_rs = SqlQuery.queryRows(sql);
            // Elements 0 and 1 are taken as sqr and sqnr. A result with only one element would
            // make the [1] access throw.
            if (sql_rs != null && sql_rs.length > 0) {
                billTemplate.mainArea.setColumnValue("sqr", sql_rs[0]);
                billTemplate.mainArea.setColumnValue("sqnr", sql_rs[1]);
            } else {
                // When no qd_jssq row exists, the system preference qdsqhckclzd is read as a
                // comma-separated list of column names.
                String field = SystemPreference.getPreference("qdsqhckclzd");
                String[] fields = WebUtil.splitTrimmed(field, ",");

                // Each main-area column whose tableColName matches a listed name, ignoring case,
                // is set read-only with "1". For example, "SQR,sqnr" marks both the sqr and sqnr
                // columns. A name listed twice just sets the same flag again.
                for (int i = 0; i < fields.length; i++) {
                    for (int j = 0; j < billTemplate.mainArea.columns.length; j++) {
                        if (billTemplate.mainArea.columns[j].tableColName.equalsIgnoreCase(fields[i])) {
                            billTemplate.mainArea.columns[j].isReadonly = "1";
                        }
                    }
                }
            }

        }



        // Every modul_id reaches this point. Modules matching none of the branches render the
        // cached template without pre-filling.
        String[] result = new String[2];
        // The buttons are rendered with the template's own status-field description, so they
        // reflect the record state held in the template.
        result[0] = billTemplate.renderButtons(request, billTemplate.describeStatusField());
        result[1] = billTemplate.buildFormHtml(request);
        return result;
    }

    public static String xtWarnDefineSetGetEditTemplate(HttpServletRequest request) throws Exception {
        return WarnConditionHandler.buildWarnAddPage(request);
    }

    /**
     * Returns PermissionCheck's verdict for the request. Callers use the boolean directly, since
     * this method does not throw on denial itself.
     */
    public static boolean checkMkQx(HttpServletRequest request) throws Exception {
        return PermissionCheck.isRequestAllowed(request);
    }

    public static String getModulUrlStr(HttpServletRequest request, String id) throws Exception {
        return PermissionCheck.getModuleUrl(request, id);
    }

    public static String createOtherCountTemplate(HttpServletRequest request) throws Exception {
        return SpecialCountCreator.buildFormHtml(request);
    }

    public static String createSpecialListTemplate(HttpServletRequest request) throws Exception {
        return com.lf.lfbase.create.SpecialListCreator.buildCreatePage(request);
    }

    public static String createTableDefineCopyTemplate(HttpServletRequest request) throws Exception {
        return TableCopy.renderCopyPage(request);
    }

    public static String getAllSysItemOutput() throws Exception {
        return ItemDefineCache.buildDeleteSql();
    }

    public static String createSpecialUpdateTemplate(HttpServletRequest request) throws Exception {
        return BillFormBuilder.buildCreateForm(request);
    }

    /**
     * Falls back to _control_modul_id when modul_id is blank. It returns the cached menu item's
     * title, or an empty string when neither parameter names a cached module.
     */
    public static String getModulName(HttpServletRequest request) throws Exception {
        String modul_id;
        if (WebUtil.isBlank(modul_id = request.getParameter("modul_id"))) {
            modul_id = request.getParameter("_control_modul_id");
        }
        MenuItem menuItem = ModuleCache.getModule(modul_id);
        if (menuItem != null) {
            return menuItem.title;
        }
        return "";
    }

    public static String warnDefineSetGetWarnCondition(HttpServletRequest request) throws Exception {
        return WarnConditionHandler.buildWarnConditionForm(request);
    }

    public static String warnDefineSetSaveWarnCondition(HttpServletRequest request) throws Exception {
        return WarnConditionHandler.saveWarnCondition(request);
    }

    /**
     * Returns BillService's result string unchanged. The URL builders below read the same id and
     * next-module parameters that the save flow uses.
     */
    public static String billActionInsert(HttpServletRequest request) throws Exception {
        return BillService.saveBill(request);
    }

    public static void billDMBTYPEActionInsert(HttpServletRequest request) throws Exception {
        OptionService2.addOptionGroup(request);
    }

    /**
     * Returns only the next module id. getBmEditNextUrl and getDMBEditNextUrl build their redirect
     * targets from it.
     */
    public static String getNextModule(HttpServletRequest request) throws Exception {
        return ModuleCache.getReturnUrl(request);
    }

    /**
     * Returns the next page and module id as an array. Within this class, element 0 is used as the
     * page path and element 1 as the modul_id value.
     */
    public static String[] getNextPage(HttpServletRequest request) throws Exception {
        return ModuleCache.getModuleAndReturnUrl(request);
    }

    /**
     * Pairs with getErrorString: one call tests whether a returned message is an error code, and
     * the other turns it into display text.
     */
    public static boolean checkErrorString(String errormsg) {
        return ErrorHelper.isErrorCode(errormsg);
    }

    public static String getErrorString(String errormsg) {
        return ErrorHelper.getErrorText(errormsg);
    }

    /**
     * Tells the page whether an error should redirect to the system page. The decision lies
     * entirely with ErrorHelper.
     */
    public static boolean getPageSendRedirectSystem() {
        return ErrorHelper.isRedirectSystem();
    }

    public static void swithDebug() {
        DebugSwitch.toggle();
    }

    public static String XtBillListsActiongetTemplate(HttpServletRequest request) throws Exception {
        return FilterPanelRenderer.render(request);
    }

    /**
     * BillActionDelete and BillActionXtDelete route to different BillService methods, deleteBill
     * and deleteRecord. The two are not interchangeable.
     */
    public static void BillActionDelete(HttpServletRequest request) throws Exception {
        BillService.deleteBill(request);
    }

    public static void BillActionXtDelete(HttpServletRequest request) throws Exception {
        BillService.deleteRecord(request);
    }

    public static void saveYwItemAdd(HttpServletRequest request) throws Exception {
        BillTemplateUtil.addColumnDefine(request);
    }

    public static String getYwItemUpdateTemplate(HttpServletRequest request) throws Exception {
        return BillTemplateUtil.buildColumnEditHtml(request);
    }

    public static void saveYwItemUpdate(HttpServletRequest request) throws Exception {
        BillTemplateUtil.saveColumnDefines(request);
    }

    /**
     * The status setters from here to Billqishen come in pairs, each with a matching clear method.
     * Each one forwards the whole request, so record selection is decided inside BillService.
     */
    public static void Billjinyong(HttpServletRequest request) throws Exception {
        BillService.disableRecord(request);
    }

    public static void Billqiyong(HttpServletRequest request) throws Exception {
        BillService.enableRecord(request);
    }

    public static void Billjizhang(HttpServletRequest request) throws Exception {
        BillService.closePeriod(request);
    }

    public static void billHezhun(HttpServletRequest request) throws Exception {
        BillService.setHzStatus(request);
    }

    public static void billGuanBi(HttpServletRequest request) throws Exception {
        BillService.setGbStatus(request);
    }

    public static void Billshenhe(HttpServletRequest request) throws Exception {
        BillService.setShStatus(request);
    }

    public static void Billquxiaojizhang(HttpServletRequest request) throws Exception {
        BillService.clearClosePeriod(request);
    }

    public static void Billquxiaohezhun(HttpServletRequest request) throws Exception {
        BillService.clearHzStatus(request);
    }

    public static void Billquxiaoguanbi(HttpServletRequest request) throws Exception {
        BillService.clearGbStatus(request);
    }

    public static void Billqishen(HttpServletRequest request) throws Exception {
        BillService.clearShStatus(request);
    }

    /**
     * Joins the two HTML parts of getBillHtml into one string, while getBillDetailTemplate returns
     * them separately. The helper must return at least two elements.
     */
    public static String getBillDetailTemplate_Old(HttpServletRequest request) throws Exception {
        String rs[] = BillService.getBillHtml(request);
        return rs[0] + rs[1];
    }

    public static String[] getBillDetailTemplate(HttpServletRequest request) throws Exception {
        return BillService.getBillHtml(request);
    }

    public static String[] getBillDetailResult(HttpServletRequest request) throws Exception {
        return BillService.getBillHtmlByModul(request);
    }

    public static String getBmQxResult(HttpServletRequest request) throws Exception {
        return DeptAuthManager.getDeptRoleRows(request);
    }

    public static String getYwItemDetailTemplate(HttpServletRequest request) throws Exception {
        return BillTemplateUtil.buildColumnListHtml(request);
    }

    public static void saveAddBillTemplate(HttpServletRequest request) throws Exception {
        BillTemplateUtil.updateAddBillTemplate(request);
    }

    public static void saveUpdateBillTemplate(HttpServletRequest request) throws Exception {
        BillTemplateUtil.updateUpdateBillTemplate(request);
    }

    public static void saveDetailBillTemplate(HttpServletRequest request) throws Exception {
        BillTemplateUtil.updateDetailBillTemplate(request);
    }

    /**
     * Despite its name, this calls updateAllBillTemplates rather than a print-only update.
     */
    public static void savePrintBillTemplate(HttpServletRequest request) throws Exception {
        BillTemplateUtil.updateAllBillTemplates(request);
    }

    public static String yhQxResult(HttpServletRequest request) throws Exception {
        return DeptAuthManager.getUserRoleRows(request);
    }

    public static String getChXgsxTemplate(HttpServletRequest request) throws Exception {
        return BillArea.buildBatchFields(request);
    }

    /**
     * Uses the filtertemplateid parameter to choose which filter table is rendered.
     */
    public static String getFilterSetTemplateJsp(HttpServletRequest request) throws Exception {
        return FilterSetItem.renderFilterTable(request.getParameter("filtertemplateid"), request);
    }

    public static String saveNewFilterSetTemplate(HttpServletRequest request) throws Exception {
        return FilterSetItem.saveFilterValues(request);
    }

    public static String getXtListFilterCollectionEditTemplate(HttpServletRequest request) throws Exception {
        return FavoriteSchemeHelper.buildFavoriteForm(request);
    }

    public static String xtListFilterCollectionEditSave(HttpServletRequest request) throws Exception {
        return FavoriteSchemeHelper.saveFavoriteScheme(request);
    }

    public static String getCwKmXgsxTemplate(HttpServletRequest request) throws Exception {
        return BillArea.buildHeaderHiddenFields(request);
    }

    public static String getBillEditTemplate(HttpServletRequest request) throws Exception {
        return BillService.getBillPrintHtml(request);
    }

    /**
     * Forwards all 27 arguments in the same order they are received, so a change to either
     * signature must keep the two lists aligned.
     */
    public static void creatYwzdTemplate(String mid,
            String sid,
            String billformtitle,
            String moduldetailbillname,
            String moduladdbillname,
            String moduleditbillname,
            String modulname,
            String modulhrefurl,
            String modulFlag,
            String tablename,
            String mainServiceClass,
            String column,
            String edtCodeHelpModule,
            String workFlowName,
            String perFix,
            String jiaTable,
            String mainKeyWord,
            String mainKeyWordArea,
            String statusdefine,
            String relatetable,
            String relatetableforeignkey,
            String relatetableprimarykey,
            String relatetablesearchcolumn,
            String specialCountByPeriod, String CopyBusinessName,String TemplateName,
            String TemplateType) throws Exception {
        YwzdTemplate.createBillTemplate(mid,
                sid,
                billformtitle,
                moduldetailbillname,
                moduladdbillname,
                moduleditbillname,
                modulname,
                modulhrefurl,
                modulFlag,
                tablename,
                mainServiceClass,
                column,
                edtCodeHelpModule,
                workFlowName,
                perFix,
                jiaTable,
                mainKeyWord,
                mainKeyWordArea,
                statusdefine,
                relatetable,
                relatetableforeignkey,
                relatetableprimarykey,
                relatetablesearchcolumn,
                specialCountByPeriod, CopyBusinessName,TemplateName,
                TemplateType);
        // Refreshes every cache after the template is created, so the new module is seen without a
        // restart.
        reloadAll();
    }

    public static void saveCreateAddOtherCount(HttpServletRequest request) throws Exception {
        SpecialCountCreator.createSpecialCount(request);
    }

    public static void saveSpecialList(HttpServletRequest request) throws Exception {
        com.lf.lfbase.create.SpecialListCreator.saveList(request);
    }

    public static void saveTableDefineCopy(HttpServletRequest request) throws Exception {
        TableCopy.copyTable(request);
    }

    public static void XtBusinessSpecialDBScriptExecuteAll(HttpServletRequest request) throws Exception {
        SpecialDbScripts.runAllScripts();
    }

    /**
     * Chooses the form by modul_id: independModulAttatch_Mod gives the menu-module form and
     * billmodulattach_modul gives the bill-module form. Any other id returns an empty string. A
     * missing modul_id throws NullPointerException.
     */
    public static String getSpecialBusinessTreatTemplate(HttpServletRequest request) throws Exception {
        String modul_id;
        if ((modul_id = request.getParameter("modul_id")).equalsIgnoreCase("independModulAttatch_Mod")) {
            return com.lf.lfbase.create.ModuleFormBuilder.menuModuleForm(request);
        } else if (modul_id.equalsIgnoreCase("billmodulattach_modul")) {
            return com.lf.lfbase.create.ModuleFormBuilder.billModuleForm(request);
        }

        return "";
    }

    public static String getModulAttatchBill(HttpServletRequest request) throws Exception {
        return com.lf.lfbase.create.ModuleFormBuilder.billModuleForm(request);
    }

    /**
     * Performs the same binding as the billmodulattach_modul branch of specialBusinessTreatExec.
     */
    public static void modulAttatchBillExec(HttpServletRequest request) throws Exception {
        com.lf.lfbase.create.ModuleFormBuilder.bindBillsToModule(request);
    }

    /**
     * Saves for the same two modul_id values that getSpecialBusinessTreatTemplate renders. Any
     * other id does nothing.
     */
    public static void specialBusinessTreatExec(HttpServletRequest request) throws Exception {
        String modul_id;
        if ((modul_id = request.getParameter("modul_id")).equalsIgnoreCase("independModulAttatch_Mod")) {
            com.lf.lfbase.create.ModuleFormBuilder.addMenuModule(request);
        } else if (modul_id.equalsIgnoreCase("billmodulattach_modul")) {
            com.lf.lfbase.create.ModuleFormBuilder.bindBillsToModule(request);
        }
    }

    /**
     * Runs request scripts for specalbussinessexecute_modul and applies a bill template for
     * billsavepermanent_modul. Other ids are silently ignored.
     */
    public static void XtBusinessSpecialDBScriptExecute(HttpServletRequest request) throws Exception {
        String modul_id;
        if ((modul_id = request.getParameter("modul_id")).equalsIgnoreCase("specalbussinessexecute_modul")) {
            SpecialDbScripts.runScriptsFromRequest(request);
        } else if (modul_id.equalsIgnoreCase("billsavepermanent_modul")) {
            SpecialDbScripts.applyBillTemplateFromRequest(request);
        }
    }

    public static String getExcelDefineSet(HttpServletRequest request) throws Exception {
        return CustomExcelService.buildColumnTable(request);
    }

    public static void saveExcelDefineSet(HttpServletRequest request) throws Exception {
        CustomExcelService.saveDefine(request);
    }

    public static void getBatchTableDefineScriptOuputBySql(String sql) throws Exception {
        TableCopy.exportBatch(sql);
    }

    public static void XtBusinessSpecialDBScriptDelete(HttpServletRequest request) throws Exception {
        SpecialDbScripts.runDeleteScriptFromRequest(request);
    }

    public static String getTableDefineScriptOuput(HttpServletRequest request) throws Exception {
        return TableCopy.exportTableSql(request);
    }

    public static void saveSpecialUpdate(HttpServletRequest request) throws Exception {
        BillFormBuilder.createBillAndModul(request);
    }

    public static String getAllBusinessTemplate(HttpServletRequest request) throws Exception {
        return AllBusinessSearch.renderSearchResults(request);
    }

    public static String getPopControlParameter(HttpServletRequest request) throws Exception {
        return PopupBuilder.buildExtraParams(request);
    }

    public static String billActionUpdate(HttpServletRequest request) throws Exception {
        return BillService.updateBill(request);
    }

    /**
     * Despite the method's name, this calls fireDeleteWarns for the given id.
     */
    public static void doSingleDsWarn(String id) throws Exception {
        WarnRuleRunner.fireDeleteWarns(id);
    }

    public static void doAllDsWarn() throws Exception {
        WarnRuleRunner.fireAllWarns();
    }

    /**
     * A blank month count is rejected with an exception before anything is deleted. Otherwise the
     * text is parsed by parseIntSafe, and the resulting number is passed on as the age of results
     * to remove.
     */
    public static void cleanNMonthAgoWarnResult(String monthAgo) throws Exception {
        if (WebUtil.isBlank(monthAgo)) {
            throw new Exception("月份信息没有录入!");
        }
        WarnRuleRunner.deleteWarnResults(WebUtil.parseIntSafe(monthAgo));
    }

    /**
     * The checks run in order. An invalid template returns error103 without the permission check
     * being made, and a disallowed one returns error104. Only when both pass does the ordinary
     * bill update run and its result get returned.
     */
    public static String billDMBTYPEActionUpdate(HttpServletRequest request) throws Exception {
        if (!OptionService2.isValidTemplate(request)) {
            return "error103";
        }
        if (!OptionService2.isTemplateAllowed(request)) {
            return "error104";
        }
        return BillService.updateBill(request);
    }

    public static String getListTemplate(HttpServletRequest request) throws Exception {
        return PermissionHelper.buildHtmlForm(request);
    }

    public static String[] getListResult(HttpServletRequest request) throws Exception {
        return PermissionHelper.getExportSql(request);
    }

    /**
     * Builds option tags for a select control, always starting with an empty-value placeholder
     * option. The option source, the control's table column, its current value and its type are
     * all taken from request parameters.
     */
    public static String getSelectContent(HttpServletRequest request) throws Exception {
        String returnString = "";
        String controlvalue = request.getParameter("controlvalue");
        // The result is read as flat value/text pairs. For example, ["1","Red","2","Blue"] gives
        // two options, value 1 showing Red and value 2 showing Blue. The array must have an even
        // length, or the [i + 1] access throws.
        String[] result = OptionService.searchOptions(request.getParameter("optionsourceid"), request, request.getParameter("controltablecol"), controlvalue, request.getParameter("controltype"));
        returnString += "      <option value=''>请选择</option>";
        for (int i = 0; result != null && result.length > 0 && i < result.length; i += 2) {
            // Both the value and the text are escaped before they go into the markup. A null
            // element comes back as null, and string concatenation then writes the text "null".
            returnString += "      <option value='" + escapeHtml(result[i]) + "'";
            returnString += ">" + escapeHtml(result[i + 1]) + "</option>";
        }
        return returnString;
    }

    /**
     * Replaces the five characters that are significant in HTML text and single- or double-quoted
     * attributes. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. A null input returns
     * null rather than an empty string.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // Sized to the input length as a starting capacity; the builder grows when escapes
        // lengthen the text.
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

    public static String getBillRelateTemplate(HttpServletRequest request) throws Exception {
        return RelatedBill.renderRelatedHtml(request);
    }

    public static String[] getBatchListResult(HttpServletRequest request) throws Exception {
        return BatchOperations.batchRender(request);
    }

    public static void batchSave(HttpServletRequest request) throws Exception {
        BatchOperations.batchExecute(request);
    }

    /**
     * Returns the selected ids as one string built by BatchOperations. batchSave and saveKhYj
     * consume the same request shape.
     */
    public static String getbatchIds(HttpServletRequest request) throws Exception, SQLException {
        return BatchOperations.collectSelectedIds(request);
    }

    public static void saveKhYj(HttpServletRequest request) throws Exception, SQLException {
        BatchOperations.transferCustomers(request);
    }

    public static void saveListDefaultItems(HttpServletRequest request) throws Exception {
        ListFilterHandler.saveDefaultItems(request);
    }

    public static void saveListSystemFilter(HttpServletRequest request) throws Exception {
        ListFilterHandler.saveListFilter(request);
    }

    public static String getListDefaultItems(HttpServletRequest request) throws Exception {
        return ListFilterHandler.getDefaultItems(request);
    }

    public static void saveCountDefaultItems(HttpServletRequest request) throws Exception {
        CountSettingsManager.saveCountDefaults(request);
    }

    public static String getCountDefaultItems(HttpServletRequest request) throws Exception {
        return CountSettingsManager.buildCountReport(request);
    }

    public static String getDaiBanShiXiangResult(HttpServletRequest request) throws Exception {
        return TodoSummary.buildSummaryHtml(request);
    }

    public static void execSpForCkMonthEndTreat(HttpServletRequest request) throws Exception {
        ProcedureRunner.runCheckProcedure(request);
    }

    public static void execSpForCkQxMonthEndTreat(HttpServletRequest request) throws Exception {
        ProcedureRunner.runCancelCheckProcedure(request);
    }

    /**
     * Despite the method's name, this runs ProcedureRunner.runDailyJobs, and the request is not
     * passed on.
     */
    public static void MonthTransfer(HttpServletRequest request) throws Exception {
        ProcedureRunner.runDailyJobs();
    }

    /**
     * Calls cancelSystemWarnings without passing the request.
     */
    public static void ConcelMonthTransfer(HttpServletRequest request) throws Exception {
        ProcedureRunner.cancelSystemWarnings();
    }

    public static String getListModulOfCountList(HttpServletRequest request) throws Exception {
        return CountReportBuilder.findDisplayModulId(request);
    }

    public static String getCountListToNormalListUrl(HttpServletRequest request) throws Exception {
        return CountReportBuilder.buildListLink(request);
    }

    /**
     * Needs the response as well, because the count helper may write to it directly besides
     * returning its array.
     */
    public static String[] getCountResult(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return CountReportBuilder.buildCountResult(request, response);
    }

    public static String getPrintListIndexResult(HttpServletRequest request) throws Exception {
        return ListExporter.buildPrintLinks(request);
    }

    public static String getListExportExcelIndexResult(HttpServletRequest request) throws Exception {
        return ListExporter.buildExportLinks(request);
    }

    /**
     * The response is handed to the exporter, which writes the file content itself. Nothing is
     * returned.
     */
    public static void currentExportExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ListExporter.exportExcel(request, response);
    }

    public static String currentListPrint(HttpServletRequest request) throws Exception {
        return ListExporter.buildPrintHtml(request);
    }

    public static String allListPrint(HttpServletRequest request) throws Exception {
        return ListExporter.buildPagedPrintHtml(request);
    }

    public static void AllExportExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ListExporter.exportSqlExcel(request, response);
    }

    public static String[] getCopyListResult(HttpServletRequest request) throws Exception {
        return PermissionHelper.getCopySql(request);
    }

    /**
     * An explicit url parameter takes precedence. Otherwise the target is built from getNextPage;
     * for example, ["detail.jsp","m1"] with id 7 gives detail.jsp?modul_id=m1&id=7. If id is
     * absent, concatenation writes id=null.
     */
    public static String getEditNextUrl(HttpServletRequest request) throws Exception {
        String[] NextModuleAndPage = Serve.getNextPage(request);
        String id = request.getParameter("id");
        String retUrl = request.getParameter("url");
        if (WebUtil.isBlank(retUrl)) {
            retUrl = NextModuleAndPage[0] + "?modul_id=" + NextModuleAndPage[1] + "&id=" + id;
        }

        // The main-record query string is appended even when the url parameter was used. It is
        // computed twice: once to test it and once to append it.
        if (!WebUtil.isBlank(MainRecordRef.queryStringFor(request, ""))) {
            retUrl += ("&" + MainRecordRef.queryStringFor(request, ""));
        }

        return retUrl.trim();
    }

    /**
     * Unlike getEditNextUrl, this always starts from the next module's page and adds an incoming
     * url as url=... at the end. For example, page list.jsp, module m2, id 3 and url back.jsp give
     * list.jsp?modul_id=m2&id=3&url=back.jsp.
     */
    public static String getNextUrl(HttpServletRequest request) throws Exception {
        String[] NextModuleAndPage = Serve.getNextPage(request);
        String id = request.getParameter("id");
        String url = NextModuleAndPage[0] + "?modul_id=" + NextModuleAndPage[1] + "&id=" + id;

        String listRetId;

        // The listretid value itself is appended after &, without a listretid= prefix.
        // getDMBEditNextUrl, by contrast, adds the prefix.
        if (!WebUtil.isBlank((listRetId = request.getParameter("listretid")))) {
            url += ("&" + listRetId);
        }

        if (!WebUtil.isBlank(MainRecordRef.queryStringFor(request, ""))) {
            url += ("&" + MainRecordRef.queryStringFor(request, ""));
        }
        // The return page is appended as given. It is not URL-encoded here.
        String rtnPage = request.getParameter("url");
        if (!WebUtil.isBlank(rtnPage)) {
            url += "&url=" + rtnPage;
        }

        return url.trim();

    }

    /**
     * Saves the department permissions and refreshes every cache before returning the saved id, so
     * the next request sees the new rights.
     */
    public static String bMBillActionInsert(HttpServletRequest request) throws Exception {
        String id = DeptAuthManager.saveDeptPermissions(request);
        reloadAll();
        return id;
    }

    public static String bMgetSheetForModify(HttpServletRequest request) throws Exception {
        return DeptAuthManager.getDeptAuthForm(request);
    }

    public static String bMgetBillEditTemplate(HttpServletRequest request) throws Exception {
        return DeptAuthManager.getDeptAuthPage(request);
    }

    /**
     * Follows the same save, reload and return-id order as bMBillActionInsert.
     */
    public static String BMBillActionupdate(HttpServletRequest request) throws Exception {
        String id = DeptAuthManager.saveDeptAuth(request);
        reloadAll();
        return id;
    }

    /**
     * Without a url parameter, the target is detail.jsp with rf=1, the request's id and the next
     * module. For example, id 4 and module m3 give detail.jsp?rf=1&id=4&modul_id=m3.
     */
    public static String getBmEditNextUrl(HttpServletRequest request) throws Exception {
        String modul_id = getNextModule(request),
                retUrl = request.getParameter("url");

        if (WebUtil.isBlank(retUrl)) {
            retUrl = "detail.jsp?rf=1&" +
                "id=" + request.getParameter("id") + "&modul_id=" + modul_id;

        }

        return retUrl.trim();
    }

    //取得部门树
    public static String getBmTreeleft(HttpServletRequest request) throws Exception {
        DeptTreeBuilder builder = new DeptTreeBuilder();
        // The arguments are positional. This tree and the one in getYhBmTreeleft differ only in
        // the link page and the last two arguments.
        builder.configure(
            "xt_bm", //table
            "id", //idColumn
            "name", //nameColumn
            "detail.jsp", //hrefUrl
            "部门树", //rootName
            "id",
            "xt_bm_detailModul"
        );
        return builder.buildFolderTree(request);
    }

    /**
     * Rebuilds the auto keywords without any request input. It does not call reloadAll afterwards.
     */
    public static void XtRefreshAutoKeyWords() throws Exception, LFException {
        BillAreaKeywordUpdater.updateAutoKeywords();
    }

    /**
     * Adds the option from the request, then refreshes the caches so the new option is offered at
     * once. It returns the helper's result string.
     */
    public static String DMBBillActioninsertDmb(HttpServletRequest request) throws Exception, LFException {
        String str = OptionService2.addOption(request);
        reloadAll();
        return str;
    }

    /**
     * Resolves the parent id from the first non-blank source among the father_id parameter, the id
     * parameter and the main record id. With none of them set, the result is the main record's
     * mainId, which may itself be blank.
     */
    public static String getDMBFatherId(HttpServletRequest request) throws
        Exception {
        String father_id;
        if (WebUtil.isBlank(father_id = request.getParameter("father_id"))) {
            father_id = request.getParameter("id");
        }
        if (WebUtil.isBlank(father_id)) {
            MainRecordRef mainRecordRef = MainRecordRef.fromRequest(request, "");
            father_id = mainRecordRef.mainId;
        }
        return father_id;
    }

    public static String getDMBSheetForEdit(HttpServletRequest request) throws Exception {
        BillTemplate billTemplate = null;
        String path, father_id;
        father_id = getDMBFatherId(request);
        path = ModuleCache.getModuleName(request);

        billTemplate = ObjectCache.get(path, request);
        // fillAutoCode must succeed before the form is rendered. When it reports false, an
        // exception is thrown and no HTML is returned.
        if (!OptionService2.fillAutoCode(father_id, billTemplate)) {
            throw new Exception("代码表的模板不正确！");
        }
        return billTemplate.buildFormHtml(request);
    }

    public static String DMBBillActionUpdateDMB(HttpServletRequest request) throws Exception {
        String str = OptionService2.updateOption(request);
        reloadAll();
        return str;
    }

    /**
     * Keeps the url parameter only when it is non-blank and contains "modul_id". Otherwise the
     * target is the module's hrefUrl with modul_id, or the shared message page when the module is
     * not cached. For example, hrefUrl list.jsp and module m5 give list.jsp?modul_id=m5.
     */
    public static String getDMBEditNextUrl(HttpServletRequest request) throws Exception {
        String modul_id = getNextModule(request),
                retUrl = request.getParameter("url");
        MenuItem menuItem = ModuleCache.getModule(modul_id);
        if (WebUtil.isBlank(retUrl) ||
            retUrl.indexOf("modul_id") < 0) {
            if (menuItem != null) {
                retUrl = menuItem.hrefUrl + "?modul_id=" + modul_id;
            } else {
                retUrl = "/emadmin/shared/message.jsp";
            }
        }
        // The main-record query string and listretid=... are appended in that order, including to
        // a url supplied by the caller.
        if (!WebUtil.isBlank(MainRecordRef.queryStringFor(request, ""))) {
            retUrl += ("&" + MainRecordRef.queryStringFor(request, ""));
        }
        if (!WebUtil.isBlank(request.getParameter("listretid"))) {
            retUrl += ("&listretid=" + request.getParameter("listretid"));
        }

        return retUrl.trim();
    }

    public static String getDmTreeleft() throws Exception {
        // init must run before buildTree on the new builder.
        OptionTreeBuilder builder = new OptionTreeBuilder();
        builder.init();
        return builder.buildTree();
    }

    public static String getQxzTreeleft(HttpServletRequest request) throws Exception {

        // initDefaults configures the builder before the request-dependent tree is built.
        RoleMenuTreeBuilder builder = new RoleMenuTreeBuilder();
        builder.initDefaults();
        return builder.buildMenuTree(request);
    }

    public static String getDmListTemplate(HttpServletRequest request) throws Exception {
        return OptionService2.buildOptionTreeHtml(request);
    }

    /**
     * Copies the option group for the given id, then reloads the caches. afterDMLXUpdate and
     * deleteDMLX end with the same reload.
     */
    public static void afterDMLXInsert(String destination_id) throws Exception {

        OptionService2.copyOptionGroup(destination_id);
        reloadAll();
    }

    public static void afterDMLXUpdate(String destination_id) throws Exception {
        OptionService2.updateOptionSourceTemplate(destination_id);
        reloadAll();
    }

    public static void deleteDMLX(String destination_id) throws Exception {
        OptionService2.deleteOptionGroup(destination_id);
        reloadAll();
    }

    /**
     * Grants the default permissions to the new group before the caches are reloaded, so the
     * reload picks them up.
     */
    public static void afterInsertQxz(String qxz_id) throws Exception {
        BillService.grantDefaultPermission(qxz_id);
        reloadAll();
    }

    public static String getQxzBmResult(String qxz_id, HttpServletRequest request) throws Exception {
        return DeptPermissions.buildDeptTreeHtml(qxz_id);
    }

    public static void updateQxzBmResult(String qxz_id, HttpServletRequest request) throws Exception {
        DeptPermissions.saveDeptPermissions(qxz_id, request);
    }

    /**
     * Saves the post data permissions and refreshes the caches.
     */
    public static void xtQxzfpUpdate(HttpServletRequest request) throws Exception {
        PostDataPermission.savePermissions(request);
        reloadAll();
    }

    /**
     * Configures subtable upload from the request, then reloads the caches.
     */
    public static void autoCreatSubAttachMain(HttpServletRequest request) throws Exception {
        SubTableUploadConfigurer.configureUploadFromRequest(request);
        reloadAll();
    }

    public static String getMulityModulDeleteTemplate(HttpServletRequest request) throws Exception {
        return TableTypeHelper.buildTableCheckboxRows(request);
    }

    public static String getMulityModulDeleteLine() throws Exception {
        return TableTypeHelper.countTableTypes();
    }

    /**
     * Applies the selected module ids and reloads the caches, so removed modules stop appearing
     * from cached menus.
     */
    public static void MultyModulDelete(HttpServletRequest request) throws Exception {
        TableTypeHelper.applySelectedMids(request);
        reloadAll();
    }

    //维护权限组分配
    public static String getXtQxzfpTemplate(String colid, String modustype, HttpServletRequest request) throws Exception {
        return PostDataPermission.buildPermissionRows(colid,modustype,request);
    }

    /**
     * Returns the post name for the given group id.
     */
    public static String getQxzNameById(String groupid) throws Exception {
        return PostDataPermission.getPostName(groupid);
    }

    public static String getXtQxzfpLine(String tabletype) throws Exception {
        return PostDataPermission.countModules();
    }

    public static String YhBillActionInsert(HttpServletRequest request) throws Exception {
        return UserBillService.insertBill(request);
    }

    public static String YhBillActionGetSheetForModify(HttpServletRequest request) throws Exception {
        return UserBillService.getSheetForModify(request);
    }

    //权限组字段权限设置
    public static String getQxzForbidItemDefine(HttpServletRequest request) throws Exception {
        return PostDataPermission.buildPermissionForm(request);
    }

    public static void saveQxzForbidItemDefine(HttpServletRequest request) throws Exception {
        PostDataPermission.saveForbidItems(request);
    }

    public static String YhBillActionUpdate(HttpServletRequest request) throws Exception {
        return UserBillService.updateBill(request);
    }

    public static String getYhBillEditTemplate(HttpServletRequest request) throws Exception {
        return UserBillService.getEditTemplate(request);
    }

    ////
    // 用户登陆密码重置
    ////
    public static void Userhfmm(HttpServletRequest request) throws Exception {
        UserLogin.resetPassword(request);
    }

    public static void createOtherRelateToMainTable() throws Exception {
        ListTableSqlBuilder.rebuildAllListTables();

    }

    //取得部门树
    public static String getYhBmTreeleft(HttpServletRequest request) throws Exception {
        DeptTreeBuilder builder = new DeptTreeBuilder();
        builder.configure(
            "xt_bm", //table
            "id", //idColumn
            "name", //nameColumn
            "list.jsp", //hrefUrl
            "部门树", //rootName
            "bm_id",
            "xt_yh_listModul"
        );
        return builder.buildFolderTree(request);
    }

    /**
     * Returns the integer outcome from UserLogin.changePassword as is. Its meaning is defined
     * there.
     */
    public static int changPassword(HttpServletRequest request) throws Exception {
        return UserLogin.changePassword(request);
    }

    public static String[] getUserQxz(String yhId) throws Exception, SQLException {
        return UserLogin.getUserRoleIds(yhId);
    }

    public static String[] getUserInfo(String DlGh, String DlId) throws Exception, SQLException {
        return UserLogin.loadUserRow(DlGh, DlId);
    }

    /**
     * Passes the response along so the login helper can act on it directly. The returned string is
     * the helper's result.
     */
    public static String userVerify(HttpServletRequest request, HttpServletResponse response) throws Exception,
        SQLException {
        return UserLogin.login(request, response);
    }

    public static String getUserBm(String bmId) throws Exception, SQLException {
        return UserLogin.getDeptName(bmId);
    }

    public static String getErrorMessage(String id) throws Exception {
        return ErrorHelper.getErrorMessage(id);
    }

    public static String popGetTitle(String returnName) throws Exception {
        return Popup.findPopupTitle(returnName);
    }

    /**
     * Builds a new MenuTreeBuilder rooted at root_value on every call, so no tree is reused
     * between calls.
     */
    public static String getXtMenuString(String root_value) throws Exception,
        SQLException {
        MenuTreeBuilder menuBuilder = new MenuTreeBuilder(root_value);
        return menuBuilder.buildTree();

    }

    public static String[] getPopResult(HttpServletRequest request) throws
        Exception {
        return PopupBuilder.buildPopupHtml(request);
    }

    public static String[] getMultiPopResult(HttpServletRequest request) throws
        Exception {
        return PopupBuilder.buildMultiPopupHtml(request);
    }

    // 建立jsp模板
    public static void creatBillFromJsp(String tablename,
        String relationId, String preName) throws Exception {
        // The arguments are passed in a different order: table name, then prefix, then relation
        // id.
        new BillScriptGenerator().exportTemplateScript(tablename, preName,
            relationId);
    }

    public static String getOptionScriptOuput(HttpServletRequest request) throws Exception {
        return OptionService.exportOptions(request);
    }

    /**
     * Each option flag is true when its parameter has any non-blank value; for example,
     * create_count_template=on enables the count template. The generator's fifth argument is
     * always false here.
     */
    public static void autoCreatBill(HttpServletRequest request) throws Exception {
        String tableName = request.getParameter("tableName");
        boolean createProcedure = false;
        if (!WebUtil.isBlank(request.getParameter("create_update_template"))) {
            createProcedure = true;
        }
        boolean createCount = false;
        if (!WebUtil.isBlank(request.getParameter("create_count_template"))) {
            createCount = true;
        }

        String menu_id = request.getParameter("menu_id");

        BillScriptGenerator generator = new BillScriptGenerator();
        generator.generate(tableName,
            menu_id,
            createProcedure,
            createCount,
            false
        );

        // Runs the database scripts stored under the table's name, after the generator has
        // finished.
        SpecialDbScripts.runScriptsByKeyword(tableName);
    }

    public static void autoReCreatBill(HttpServletRequest request) throws Exception {
        // The table-metadata cache is cleared before the build, and all caches are refreshed once
        // it is done. autoReCreatMultiBill follows the same order.
        TableMetaUtil.clearCache();
        TableBuilder.createFromRequest(request);
        reloadAll();

    }

    public static String getUserWordDefineSet(HttpServletRequest request) throws Exception {
        String id = null;
        // A blank id returns an empty string without loading anything.
        if (WebUtil.isBlank(id = request.getParameter("id"))) {
            return "";
        }
        com.lf.lfbase.common.WordDefine wordDefine = com.lf.lfbase.common.WordDefine.load(id);
        return wordDefine.buildColumnTableHtml();
    }

    public static void buildUserWordDefine(HttpServletRequest request) throws Exception {
        WordDefine.loadAndSave(request);
    }

    public static void userWordDefineClear(HttpServletRequest request) throws Exception {
        com.lf.lfbase.common.WordDefine.deleteColumnsAndOptions(request);
    }

    public static void userWordDefineDelete(HttpServletRequest request) throws Exception {
        WordDefine.delete(request);
    }

    /**
     * Takes the module ids as one string and builds every table in it in a single call, wrapped by
     * the same cache clear and reload as autoReCreatBill.
     */
    public static void autoReCreatMultiBill(String mids) throws Exception {
        TableMetaUtil.clearCache();
        TableBuilder.createTables(mids);
        reloadAll();

    }

    public static void creatAllBatchShenPiAndJiZhang() throws Exception {
        BatchBillSqlBuilder.createAllBatchModules();
        reloadAll();

    }

    /**
     * The common cache refresh used after configuration writes throughout this class. It declares
     * no checked exception.
     */
    public static void reloadAll() {
        CacheRefresher.refreshAllCaches();
    }

    /**
     * Refreshes only what CacheRefresher derives from the request, as opposed to reloadAll, which
     * refreshes everything.
     */
    public static void reload(HttpServletRequest request) throws Exception {
        CacheRefresher.refreshByRequest(request);
    }

    public static void creatCount(String tableName,
        String dateColumeName,
        String defaultTargetColumeNames,
        String defaultHeadGroupColumeName,
        String defaultLeftGroupColumeNames,
        String isAllowUserGroup,
        String codeNameSuffix,
        String countMenuCode) throws Exception {
        // All eight arguments are forwarded in the order they are received.
        CountScriptWriter.writeCountScript(tableName,
            dateColumeName,
            defaultTargetColumeNames,
            defaultHeadGroupColumeName,
            defaultLeftGroupColumeNames,
            isAllowUserGroup,
            codeNameSuffix,
            countMenuCode);
    }

    public static void autoCreatSubBill(HttpServletRequest request) throws Exception {
        String subTableName = request.getParameter("subTableName");

        // Creates the subtable linked to its parent table by the foreignKey parameter. It then
        // runs the scripts stored under the subtable's name and reloads the caches.
        SubTableBuilder.createSubTable(subTableName,
            request.getParameter("tableName"),
            request.getParameter("foreignKey"));

        SpecialDbScripts.runScriptsByKeyword(subTableName);

        reloadAll();
    }

    public static String[] getCopySheetForModify(HttpServletRequest request) throws Exception {
        return BillRules.buildBillView(request);
    }

    /**
     * Looks up the copy rule by the current module name and returns an empty string when none
     * exists. When a rule is found, the template is taken from the rule's ownerField rather than
     * from the current module, and the request is saved against it.
     */
    public static String billCopyActionInsert(HttpServletRequest request) throws Exception {
        BillTemplate billTemplate = null;
        FormDefinition billRule = null;
        String path;

        path = ModuleCache.getModuleName(request);
        if ((billRule = BillRules.getBillByKey(path)) == null) {
            return "";
        }

        path = billRule.ownerField;
        billTemplate = ObjectCache.get(path, request);

        return BillService.saveBillData(billTemplate, request);
    }

    public static void creatBillCopy(String srcTableName,
        String srcColumn,
        String subSourceTableName,
        String subSourceColumn,
        String srcKey,
        String destTableName,
        String destColumn,
        String subDestTableName,
        String subDestColumn,
        String destKey) throws Exception {

        // The parameter order changes here: source and destination values are interleaved (tables,
        // then columns, then subtables, subcolumns and keys). The two lists must be kept in step
        // when either signature changes.
        BillCopyGenerator.copyBillConfig(srcTableName,
            destTableName,
            srcColumn,
            destColumn,
            subSourceTableName,
            subDestTableName,
            subSourceColumn,
            subDestColumn,
            srcKey,
            destKey);

    }

    public static void creatBillRed(String srcTableName,
        String srcColumn,
        String subSourceTableName,
        String subSourceColumn,
        String redColumn,
        String subRedColumn) throws Exception {
        // Passes redColumn right after srcColumn, before the subtable arguments, which differs
        // from this method's own parameter order.
        RedBillCreator.createRedBill(srcTableName,
            srcColumn,
            redColumn,
            subSourceTableName,
            subSourceColumn,
            subRedColumn);
    }

    public static String[] uploadFile(HttpServletRequest request) throws Exception {
        return FileUploadHelper.saveUploadedFiles(request);
    }

    /**
     * Inserts recordCount sample rows for each table named in tableNames.
     */
    public static void createMultiDamoDate(String tableNames, int recordCount) throws Exception {
        SampleDataInserter.insertForEachTable(tableNames, recordCount);
    }

    public static void creatDemoDate(String tableName, int recordCount) throws Exception {
        SampleDataInserter.insertSampleRows(tableName, recordCount);
    }

    /**
     * Clears the system date through ProcedureRunner. The request is not used by this call.
     */
    public static void systemInit(HttpServletRequest request) throws Exception {
        ProcedureRunner.clearSysDate();

    }

    public static void autoDeleteBill(HttpServletRequest request) throws Exception {
        // Drops the table named by the request, passing false as the helper's second argument.
        BillTableDropper.dropTableFromRequest(request, false);
    }

    public static void excelDefineClear(HttpServletRequest request) throws Exception {
        CustomExcelService.deleteDefine(request);
    }

    public static void excelDefineDoImport(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        CustomExcelService.importUpload(request);
    }

    public static void excelDefineDoDeleteBatch(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        CustomExcelService.deleteBatch(request);
    }

    public static void excelDefineCurrentExportExcel(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        // The current-page export and the full export differ only in the helper method called,
        // exportDataPaged or exportData.
        CustomExcelService.exportDataPaged(request, response);
    }

    public static void excelDefineAllExportExcel(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        CustomExcelService.exportData(request, response);
    }

    /**
     * Fills in the column names, then reloads the caches so the new names appear in cached
     * templates.
     */
    public static void createTableColumeName() throws Exception {
        ColumnNameFiller.fillColumnNames();
        reloadAll();
    }

    public static void deleteCount(String mid) throws Exception {
        BillTableDropper.deleteCountsForTables(mid);
    }

    public static void show(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ChartRenderer.renderChart(request, response);
    }

    public static void testGetParameter(HttpServletRequest request) {
        String isstandardlist = request.getParameter("isstandardlist");
        // Prints the isstandardlist parameter only when Api.debug equals "1", ignoring case.
        // Nothing is printed otherwise, and no line break is added.
        if (Api.debug.equalsIgnoreCase("1")) {
            System.out.print(isstandardlist);
        }
    }

    /**
     * The warehouse screens come in load and save pairs: each getter builds the HTML array and the
     * matching update method stores the submitted form.
     */
    public static String[] getCkChResult(HttpServletRequest request) throws Exception {
        return StockWarehouse.buildStockSelectHtml(request);
    }

    public static void updateCkChResult(HttpServletRequest request) throws Exception {
        StockWarehouse.saveWarehouseChannels(request);

    }

    public static String[] getKcspzInit(HttpServletRequest request) throws Exception {
        return StockWarehouse.buildInitStockTableHtml(request);
    }

    public static void updateKcspzInit(HttpServletRequest request) throws Exception {
        StockWarehouse.saveInitStock(request);
    }

    public static String[] getAQKC(HttpServletRequest request) throws Exception {
        return StockWarehouse.buildStockLimitHtml(request);
    }

    public static void updateAQKC(HttpServletRequest request) throws Exception {
        StockWarehouse.saveStockLimits(request);
    }

    /**
     * Each balance report below uses three calls: a query form, a URL built from the submitted
     * query, and the result HTML.
     */
    public static String getKmyeQryTemplate(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildPeriodQueryForm(request);
    }

    public static String getKmyeResultUrl(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildSubjectBalanceUrl(request);
    }

    public static String getKmyeResult(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildSubjectBalanceHtml(request);
    }

    public static String getKmBmyeQryTemplate(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildSubjectDeptQueryForm(request);
    }

    public static String getBm_KmyeResultUrl(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildDeptBalanceUrl(request);
    }

    public static String getKm_bmyeResult(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildDeptBalanceTable(request);
    }

    public static String getKm_GysyeQryTemplate(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildSupplierQueryHtml(request);
    }

    public static String getBm_GysyeResultUrl(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildSupplierBalanceUrl(request);
    }

    public static String getKm_GysyeResult(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildSupplierBalanceTable(request);
    }

    public static String getKm_KhyeQryTemplate(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildCustomerQueryHtml(request);
    }

    public static String getBm_KhyeResultUrl(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildCustomerBalanceUrl(request);
    }

    public static String getKm_KhyeResult(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildCustomerBalanceTable(request);
    }

    public static String getKm_GryeQryTemplate(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildPersonalQueryHtml(request);
    }

    public static String getBm_GryeResultUrl(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildPersonalBalanceUrl(request);
    }

    public static String getKm_GryeResult(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildPersonalBalanceTable(request);
    }

    public static String getKm_XmyeQryTemplate(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildBalanceQueryForm(request);
    }

    public static String getBm_XmyeResultUrl(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildProjectBalanceUrl(request);
    }

    /**
     * This project-balance result calls buildSubjectBalanceTable, while getKmyeResult calls
     * buildSubjectBalanceHtml.
     */
    public static String getKm_XmyeResult(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildSubjectBalanceTable(request);
    }

    public static String getKm_WbyeQryTemplate(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildSubjectQueryForm(request);
    }

    /**
     * This result URL calls buildSubjectBalanceUrl2, not the buildSubjectBalanceUrl used by
     * getKmyeResultUrl.
     */
    public static String getBm_WbyeResultUrl(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildSubjectBalanceUrl2(request);
    }

    public static String getKm_WbyeResult(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildForeignCurrencyTable(request);
    }

    public static String getKm_RjzQryTemplate(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildQueryForm(request);
    }

    public static String getBm_RjzResultUrl(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildReportUrl(request);
    }

    public static String getKm_RjzResult(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildReportPage(request);
    }

    public static String getKm_YhzQryTemplate(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildQueryForm2(request);
    }

    public static String getBm_YhzResultUrl(HttpServletRequest request) throws Exception {
        return BankJournalReport.buildReportUrl2(request);
    }

    /**
     * The bank-journal result page is chosen by chooseReportPage, while the daily-journal result
     * above uses buildReportPage.
     */
    public static String getKm_YhzResult(HttpServletRequest request) throws Exception {
        return BankJournalReport.chooseReportPage(request);
    }

}
