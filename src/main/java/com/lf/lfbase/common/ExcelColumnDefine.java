/*
 * Describes one column of a user-defined Excel business and moves such definitions to and from the
 * xt_excel_define_colume table. setup fills a new definition from a display name. loadColumns
 * rebuilds definitions from twelve-value rows in row_index order, and buildInsertSql writes a list
 * back as one batch of statements. buildModulSql builds paired delete and insert scripts that
 * attach export, import and batch-delete modules and their permissions to a business, and stores
 * them as a named special script. generatePh issues dated batch numbers by probing
 * xt_excel_define_ph for the first free serial and then recording it.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.create.SpecialDbScripts;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Excel 业务定义的列定义类
 */
public final class ExcelColumnDefine {

    /** 列序号 */
    public String rowIndex;

    /** 字段名称 */
    public String columnName;

    /** 显示名称 */
    public String displayName;

    /** 字段类型 */
    public String columnType = "1";

    /** 小数位数 */
    public String decimalNum = "2";

    /** 项目类型 */
    public String itemType = "";

    /** 是否必填 */
    public String isRequired = "0";

    /** 是否唯一 */
    public String isUnique = "0";

    /** 是否选项字段 */
    public String isOption = "0";

    /** 是否合计字段 */
    public String isRequiredSum = "0";

    public LowerCaseMap options = new LowerCaseMap();

    /** 唯一ID */
    public String id;

    /** 父级ID */
    public String parentId;

    public String remark = "";

    // ========== 基础方法 ==========

    /**
     * 初始化列定义（生成ID、行号、列名）
     */
    public final void setup(String name, String parentNum, int rowNum) throws Exception, SQLException {
        // A freshly generated serial becomes this definition's id; parentNum is stored as the
        // parent id without any check.
        String serialId = WebUtil.generateSerialId();
        this.id = serialId;
        this.parentId = parentNum;
        // Row indexes are ten apart, so rowNum 3 gives "30"; loadColumns later orders definitions
        // by this value.
        this.rowIndex = String.valueOf(rowNum * 10);
        PinyinInitials pinyin = new PinyinInitials();
        // The column name is built from the display name's pinyin initials, lowercased and
        // prefixed with exb_.
        this.columnName = pinyin.convertToInitials(name);
        this.columnName = "exb_" + this.columnName.toLowerCase();
        // The name is cut to ten characters, which leaves room for six initials after the
        // four-character prefix. For example, exb_abcdefgh becomes exb_abcdef, so names that share
        // their first six initials end up with the same column name.
        if (this.columnName.length() > 10) {
            this.columnName = this.columnName.substring(0, 10);
        }
        this.displayName = name;
    }

    /**
     * 从数据库加载列定义
     */
    public static ArrayList loadColumns(String templateId) throws Exception {
        String sql = null;
        // The template id is quote-escaped before it is embedded, and rows come back ordered by
        // row_index.
        sql = "select * from xt_excel_define_colume where fid = '" + WebUtil.escapeSqlQuote(templateId) + "' order by row_index ";
        String[] result = SqlQuery.queryRows(sql);
        ArrayList resultList = new ArrayList();
        ExcelColumnDefine define = null;
        // Results are read as a flat array of twelve values per row, so select * must return
        // exactly these twelve columns in this order. Integer division drops any trailing partial
        // row: 25 values give 2 definitions.
        int r = result.length / 12;

        for (int i = 0; i < r; i++) {
            define = new ExcelColumnDefine();
            // Offsets 0 to 11 map to id, fid, row_index, colume_name, display_name, colume_type,
            // decimal_num, item_type, is_required, is_unique, is_option and is_required_sum, the
            // same column order buildInsertSql writes.
            define.id = result[i * 12 + 0];
            define.parentId = result[i * 12 + 1];
            define.rowIndex = result[i * 12 + 2];
            define.columnName = result[i * 12 + 3];
            define.displayName = result[i * 12 + 4];
            define.columnType = result[i * 12 + 5];
            define.decimalNum = result[i * 12 + 6];
            define.itemType = result[i * 12 + 7];
            define.isRequired = result[i * 12 + 8];
            define.isUnique = result[i * 12 + 9];
            define.isOption = result[i * 12 + 10];
            define.isRequiredSum = result[i * 12 + 11];
            resultList.add(define);
        }
        return resultList;
    }

    /**
     * 检查显示名称是否存在于列定义列表中
     */
    public static boolean containsDisplayName(String name, ArrayList columns) throws Exception, SQLException {
        // A linear scan that ignores case when comparing display names; an empty list returns
        // false, and every element must be an ExcelColumnDefine with a non-null displayName.
        for (int i = 0; i < columns.size(); i++) {
            ExcelColumnDefine define = (ExcelColumnDefine) columns.get(i);
            if (define.displayName.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * 批量插入列定义
     */
    public static void buildInsertSql(ArrayList columns) throws Exception, SQLException {
        String sql = "";

        // One insert statement per definition is appended to a single string, and the whole batch
        // goes to the database in one executeUpdate call; an empty list still makes that call with
        // an empty string.
        for (int i = 0; i < columns.size(); i++) {
            sql = sql + "\tinsert xt_excel_define_colume\t(";
            sql = sql + "\tid             ,                 ";
            sql = sql + "\tfid            ,                 ";
            sql = sql + "\trow_index      ,                 ";
            sql = sql + "\tcolume_name    ,                 ";
            sql = sql + "\tdisplay_name   ,                 ";
            sql = sql + "\tcolume_type    ,                 ";
            sql = sql + "\tdecimal_num    ,                 ";
            sql = sql + "\titem_type      ,                 ";
            sql = sql + "\tis_required    ,                 ";
            sql = sql + "\tis_unique      ,                 ";
            sql = sql + "        is_option      ,           ";
            sql = sql + "\tis_required_sum )                ";
            sql = sql + "\tvalues (\t                 ";
            sql = sql + "\t'" + ((ExcelColumnDefine) columns.get(i)).id + "',\t         ";
            sql = sql + "\t'" + ((ExcelColumnDefine) columns.get(i)).parentId + "',\t         ";
            sql = sql + "\t'" + ((ExcelColumnDefine) columns.get(i)).rowIndex + "',               ";
            sql = sql + "\t'" + ((ExcelColumnDefine) columns.get(i)).columnName + "',               ";
            sql = sql + "\t'" + WebUtil.escapeSqlQuote(((ExcelColumnDefine) columns.get(i)).displayName) + "',               ";
            sql = sql + "\t'" + ((ExcelColumnDefine) columns.get(i)).columnType + "',               ";
            sql = sql + "\t'" + ((ExcelColumnDefine) columns.get(i)).decimalNum + "',               ";
            sql = sql + "\t'" + ((ExcelColumnDefine) columns.get(i)).itemType + "',               ";
            sql = sql + "\t'" + ((ExcelColumnDefine) columns.get(i)).isRequired + "',               ";
            sql = sql + "\t'" + ((ExcelColumnDefine) columns.get(i)).isUnique + "',               ";
            sql = sql + "        '" + ((ExcelColumnDefine) columns.get(i)).isOption + "',         ";
            // Each statement ends with CRLF, which separates it from the next one in the batch.
            sql = sql + "\t'" + ((ExcelColumnDefine) columns.get(i)).isRequiredSum + "' ) \r\n";
        }
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 生成 Excel 业务模块的权限及挂接 SQL（[0] 为删除语句，[1] 为插入语句），并保存为特殊脚本
     */
    public static String[] buildModulSql(String modulMId, String gridMId) throws Exception {
        // sqls[0] collects every delete and sqls[1] every insert. The deletes target the same ids
        // the inserts create, so running sqls[0] before sqls[1] lets the pair be applied again
        // without duplicate rows.
        String[] sqls = new String[2];
        String authSql = "";
        String delSql = "";
        // Every generated statement ends with CR so that each script holds one statement per line.
        String CR = "\r\n";
        // Both lists start with one fixed quoted entry, so each later id is appended with a
        // leading comma and the IN list is never empty.
        String gridProcessQx = "'111111'";
        String gridProcessInfo = "'111111'";
        String[] modul_group_results = null;
        String[] modul_results = null;

        // Module ids are modulMId plus a suffix, so M01 gives 'M01_addModul'; gridProcessQx gets
        // the add, delete and modify ids, and gridProcessInfo gets the count, detail, list and
        // print ids.
        gridProcessQx = gridProcessQx + ",'" + modulMId + "_addModul'";
        gridProcessQx = gridProcessQx + ",'" + modulMId + "_deleteModul'";
        gridProcessQx = gridProcessQx + ",'" + modulMId + "_modifyModul'";
        gridProcessInfo += ",'" + modulMId + "_countModul'";
        gridProcessInfo += ",'" + modulMId + "_detailModul'";
        gridProcessInfo += ",'" + modulMId + "_listModul'";
        gridProcessInfo += ",'" + modulMId + "_printBillModul'";
        // This combined list is used only as the base of new_modul_id_names1 below.
        String new_modul_id_names = gridProcessQx + "," + gridProcessInfo;

        String gridMIdText = WebUtil.escapeSqlQuote(gridMId);
        // Selects permission groups whose id occurs inside the business's cxgw text but not inside
        // its sjwhgw text; because the test is a substring LIKE, a short id also matches when it
        // appears within a longer one.
        String sql = "select id from xt_qxz where (select cxgw from xt_excel_define  where id = '" + gridMIdText + "') like '%'+id +'%' " +
                     "and id not in (select id from xt_qxz where  (select sjwhgw from xt_excel_define where id = '" + gridMIdText + "') like '%'+id +'%')";
        modul_group_results = SqlQuery.queryRows(sql);
        String modul_group_id_names = "'111111111'";

        // A null result leaves only the fixed first entry in the list.
        for (int i = 0; (modul_group_results != null) && (i < modul_group_results.length); i++) {
            modul_group_id_names += ",'" + modul_group_results[i] + "'";
        }

        // Selects groups whose id occurs in sjwhgw. These groups receive every module (the add,
        // delete and modify ids, the info ids and the four Excel ids), while the cxgw-only groups
        // receive just the info ids.
        sql = "select id from xt_qxz where (select sjwhgw from xt_excel_define where id = '" + gridMIdText + "') like '%'+id +'%'";
        modul_results = SqlQuery.queryRows(sql);
        String grid_modul_group_id_names = "'111111111'";

        for (int i = 0; (modul_results != null) && (i < modul_results.length); i++) {
            grid_modul_group_id_names += ",'" + modul_results[i] + "'";
        }

        // Group permissions are written only when the query found groups. Each row's id is the
        // group id concatenated with the module id, data_qx is '4' and the other two data columns
        // are empty.
        if ((modul_group_results != null) && (modul_group_results.length > 0)) {
            delSql = delSql + " delete  xt_qxz_qx where id in (  select a.id+b.id from xt_qxz a,xt_modul b where a.id in  (" + modul_group_id_names + ") and b.id in (" + gridProcessInfo + ")) " + CR;
            authSql = authSql + " insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx)  select a.id+b.id,a.id,b.id,'4','','' from xt_qxz a,xt_modul b   where a.id in (" + modul_group_id_names + ") and b.id in (" + gridProcessInfo + ") " + CR;
        }

        // The four Excel module ids are modulMId plus fixed suffixes. The same ids are reused in
        // xt_modul, in xt_bill_modul_define with an XTBMD_ prefix, and in xt_qxz_qx with an _admin
        // suffix.
        String excel_modul_export_current_id = modulMId + "zdyywdcdqy_m";
        String excel_modul_export_all_id = modulMId + "zdyywdcqb_m";
        String excel_modul_import_id = modulMId + "zdyywdr_m";
        String excel_delete_batch_id = modulMId + "zdyywscp_m";
        String new_modul_id_names1 = new_modul_id_names + "," + "'" + excel_modul_export_current_id + "'";
        new_modul_id_names1 += ",'" + excel_modul_export_all_id + "'";
        new_modul_id_names1 += ",'" + excel_modul_import_id + "'";
        new_modul_id_names1 += ",'" + excel_delete_batch_id + "'";

        // Applies the same delete-then-insert pattern to the sjwhgw groups, over the full module
        // list.
        if ((modul_results != null) && (modul_results.length > 0)) {
            delSql = delSql + " delete  xt_qxz_qx where id in (  select a.id+b.id from xt_qxz a,xt_modul b where a.id in  (" + grid_modul_group_id_names + ") and b.id in (" + new_modul_id_names1 + ")) " + CR;
            authSql = authSql + "insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx)  select a.id+b.id,a.id,b.id,'4','','' from xt_qxz a,xt_modul b   where a.id in (" + grid_modul_group_id_names + ") and b.id in (" + new_modul_id_names1 + ") " + CR;
        }

        // Each Excel module is removed from xt_modul by id before the inserts below add it again.
        delSql += "delete xt_modul where id = '" + excel_modul_export_current_id + "' " + CR;
        delSql += "delete xt_modul where id = '" + excel_modul_export_all_id + "' " + CR;
        delSql += "delete xt_modul where id = '" + excel_modul_import_id + "' " + CR;
        delSql += "delete xt_modul where id = '" + excel_delete_batch_id + "' " + CR;

        // Each module row points to its page under /emadmin, stores its suffix as modul_type and
        // stores modulMId as table_name, with pk_index and display_bill_type set to '0'.
        authSql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index, ";
        authSql += "filter, display_bill_id,display_bill_type,modul_type ,next_modul_id, table_name)";
        authSql += " values ( ";
        authSql += "'" + excel_modul_export_current_id + "',";
        authSql += "'当前页导出EXCEL','', ";
        authSql += " '/emadmin/jsp/xtwh/excel_business_define/current_export_execel.jsp',";
        authSql += " '0','','','0','zdyywdcdqy',";
        authSql += "'','" + modulMId + "') " + CR;
        authSql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index, ";
        authSql += "filter, display_bill_id,display_bill_type,modul_type ,next_modul_id, table_name)";
        authSql += " values ( ";
        authSql += "'" + excel_modul_export_all_id + "',";
        authSql += "'全部导出EXCEL','', ";
        authSql += " '/emadmin/jsp/xtwh/excel_business_define/all_export_execel.jsp',";
        authSql += " '0','','','0','zdyywdcqb',";
        authSql += "'','" + modulMId + "') " + CR;
        authSql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index, ";
        authSql += "filter, display_bill_id,display_bill_type,modul_type ,next_modul_id, table_name)";
        authSql += " values ( ";
        authSql += "'" + excel_modul_import_id + "',";
        authSql += "'EXCEL导入','', ";
        authSql += " '/emadmin/jsp/xtwh/excel_business_define/import_excel.jsp',";
        authSql += " '0','','','0','zdyywdr',";
        authSql += "'','" + modulMId + "') " + CR;
        authSql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index, ";
        authSql += "filter, display_bill_id,display_bill_type,modul_type ,next_modul_id, table_name)";
        authSql += " values ( ";
        authSql += "'" + excel_delete_batch_id + "',";
        authSql += "'批删除','', ";
        authSql += " '/emadmin/jsp/xtwh/excel_business_define/delete_batch.jsp',";
        authSql += " '0','','','0','zdyywscp',";
        authSql += "'','" + modulMId + "') " + CR;

        delSql += "delete xt_bill_modul_define where id = 'XTBMD_" + excel_modul_export_current_id + "' " + CR;
        delSql += "delete xt_bill_modul_define where id = 'XTBMD_" + excel_modul_export_all_id + "' " + CR;
        delSql += "delete xt_bill_modul_define where id = 'XTBMD_" + excel_modul_import_id + "' " + CR;
        delSql += "delete xt_bill_modul_define where id = 'XTBMD_" + excel_delete_batch_id + "' " + CR;

        // Links each module to the bill modulMId + "_list" as type 1, with row_index 130, 132, 135
        // and 140 in turn.
        authSql += "insert into xt_bill_modul_define  (id,bill_id,type,modul_id,";
        authSql += "modul_display_name, is_pop_up,link_type,link_place,row_index)";
        authSql += "values  ('XTBMD_" + excel_modul_export_current_id + "',";
        authSql += " '" + modulMId + "_list','1','" + excel_modul_export_current_id + "',";
        authSql += " '当前页导出EXCEL','0','0','1','130') ";
        authSql += CR;
        authSql += "insert into xt_bill_modul_define  (id,bill_id,type,modul_id,";
        authSql += "modul_display_name, is_pop_up,link_type,link_place,row_index)";
        authSql += "values  ('XTBMD_" + excel_modul_export_all_id + "',";
        authSql += " '" + modulMId + "_list','1','" + excel_modul_export_all_id + "',";
        authSql += " '全部导出EXCEL','0','0','1','132') ";
        authSql += CR;
        authSql += "insert into xt_bill_modul_define  (id,bill_id,type,modul_id,";
        authSql += "modul_display_name, is_pop_up,link_type,link_place,row_index)";
        authSql += "values  ('XTBMD_" + excel_modul_import_id + "',";
        authSql += " '" + modulMId + "_list','1','" + excel_modul_import_id + "',";
        authSql += " 'EXCEL导入','0','0','1','135') ";
        authSql += CR;
        authSql += "insert into xt_bill_modul_define  (id,bill_id,type,modul_id,";
        authSql += "modul_display_name, is_pop_up,link_type,link_place,row_index)";
        authSql += "values  ('XTBMD_" + excel_delete_batch_id + "',";
        authSql += " '" + modulMId + "_list','1','" + excel_delete_batch_id + "',";
        authSql += " '批删除','0','0','1','140') ";
        authSql += CR;

        delSql += "delete xt_qxz_qx where id = '" + excel_modul_export_current_id + "_admin' " + CR;
        delSql += "delete xt_qxz_qx where id = '" + excel_modul_export_all_id + "_admin' " + CR;
        delSql += "delete xt_qxz_qx where id = '" + excel_modul_import_id + "_admin' " + CR;
        delSql += "delete xt_qxz_qx where id = '" + excel_delete_batch_id + "_admin' " + CR;

        // Grants the admin group data_qx '4' on each of the four Excel modules directly, whatever
        // the group queries above returned.
        authSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values(";
        authSql += "'" + excel_modul_export_current_id + "_admin','admin','" + excel_modul_export_current_id + "','4'" + ")" + CR;
        authSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values(";
        authSql += "'" + excel_modul_export_all_id + "_admin','admin','" + excel_modul_export_all_id + "','4'" + ")" + CR;
        authSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values(";
        authSql += "'" + excel_modul_import_id + "_admin','admin','" + excel_modul_import_id + "','4'" + ")" + CR;
        authSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values(";
        authSql += "'" + excel_delete_batch_id + "_admin','admin','" + excel_delete_batch_id + "','4'" + ")" + CR;

        sqls[0] = delSql;
        sqls[1] = authSql;

        // Any script already stored under this name is deleted before the new one is saved; the
        // name is the business id in brackets followed by a fixed label.
        SpecialDbScripts.deleteScriptByName("[" + modulMId + "]特殊挂接");
        SpecialDbScripts.saveScript("[" + modulMId + "]特殊挂接", "[" + modulMId + "]特殊挂接", delSql, authSql);

        return sqls;
    }

    /**
     * 生成批号（日期+两位起的序号，取第一个未被占用的序号并登记）
     */
    public static String generatePh(String groupName) throws Exception {
        String sql = null;
        String ph = null;
        String[] result = null;
        String serialStr = null;

        // Probes serials 1, 2, 3 and so on for today's date in this group and stops at the first
        // one not found. Serials below 10 are zero-padded, giving 01 to 09, then 10, 11 and upward
        // with no upper bound.
        for (int i = 1; ; i++) {
            if (i < 10) {
                serialStr = "0" + String.valueOf(i);
            } else {
                serialStr = String.valueOf(i);
            }
            // Example: if D-01 and D-02 already exist for date text D, the loop queries both,
            // finds D-03 free and stops there.
            sql = "select id from  xt_excel_define_ph where group_name = '" + WebUtil.escapeSqlQuote(groupName) + "' and ph = '" + WebUtil.today() + "-" + serialStr + "'";
            result = SqlQuery.queryRows(sql);
            if ((result == null) || (result.length == 0)) {
                break;
            }
        }
        // The chosen number is recorded under a freshly generated id so that later calls for the
        // same group and day skip it.
        ph = WebUtil.today() + "-" + serialStr;
        sql = "insert xt_excel_define_ph (id,group_name,ph ) ";
        sql += " values ('" + WebUtil.generateSerialId() + "','" + WebUtil.escapeSqlQuote(groupName) + "','" + ph + "')";
        SqlUpdater.executeUpdate(sql);
        return ph;
    }
}
