/*
 * Validates a two-sheet .xls workbook of customer classes and customer records, then loads it in
 * place of the existing customer data as one SQL batch. importCustomers reads the upload and
 * checks the template's shape. A validation pass over both sheets collects every error and throws
 * them together before anything is written. A second pass over the same row ranges builds one
 * CRLF-separated script that rewrites the customer-type option rows, empties and refills kh_da and
 * kh_lxr, and empties sf_ysd. The customer-number counter is reset before that script runs and
 * restored from its saved value if the script fails; hasCustomers separately checks whether kh_da
 * has any row.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.DjhProcedure;
import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.common.LowerCaseMap;
import com.lf.lfbase.common.ExcelCellReader;
import com.lf.lfbase.common.FileUploadHelper;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * 客户信息导入工具
 */
public final class CustomerExcelImport {

    /**
     * Reports whether kh_da holds at least one row, fetching a single id with top 1 and treating a
     * null or empty result as none.
     */
    public static boolean hasCustomers() throws Exception {
        String sql = "select top 1 id from kh_da ";
        String[] rs = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
        if (rs == null || rs.length < 1) {
            return false;
        }
        return true;
    }

    // 单引号加倍, 使单元格文本留在SQL字符串常量之内
    private static String sqlText(String value) {
        // Null stays null; for example O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 导入客户信息.
     */
    public static void importCustomers(HttpServletRequest request) throws Exception {
        String file_name;
        // Parses the multipart request into a field map; the workbook is expected under the field
        // name myfile.
        Map fieldsMap = FileUploadHelper.parseUploadForm(request);


        FileItem fiImportFile = (FileItem) fieldsMap.get("myfile");

        file_name = fiImportFile.getName();
        // Accepts any file name containing xls anywhere, in any letter case.
        if (file_name.toLowerCase().indexOf("xls") < 0) {
            throw new Exception("上传的文件不是EXCEL文件!");

        }


        // An empty upload returns without an error and without touching any table.
        if (fiImportFile.getSize() <= 0) {
            return;
        }
        InputStream ins = fiImportFile.getInputStream();
        // HSSFWorkbook over a POIFS file system reads the binary .xls format.
        POIFSFileSystem fs = new POIFSFileSystem(ins);
        HSSFWorkbook wb = new HSSFWorkbook(fs);
        if (wb.getNumberOfSheets() != 2) {
            throw new Exception("模板的工作表数量应该是2个,请检查是否使用了正确的模板!");
        }
        HSSFSheet sheet1 = wb.getSheetAt(0);
        HSSFSheet sheet2 = wb.getSheetAt(1);

        // Cell A1 of each sheet carries a title that serves as the template check; it is trimmed
        // and compared ignoring case.
        String sheet_name = ExcelCellReader.getCellText(sheet1, 0, 0).trim();
        if (!sheet_name.equalsIgnoreCase("客户分类")) {
            throw new Exception("模板的第一个工作表应该是客户分类,请检查是否使用了正确的模板!");
        }

        sheet_name = ExcelCellReader.getCellText(sheet2, 0, 0).trim();
        if (!sheet_name.equalsIgnoreCase("客户档案信息")) {
            throw new Exception("模板的第二个工作表应该是客户档案信息,请检查是否使用了正确的模板!");
        }


        // CRLF separates both the statements in the final batch and the error lines, which also
        // carry <br> for display.
        String crlf = "\r\n";
        String sql_text = "";
        String error_text = "";

        //第一个sheet是客户分类
        int total_row = sheet1.getLastRowNum();
        // getLastRowNum is a zero-based index, so adding one gives an exclusive bound; a last row
        // index of 15 becomes 16.
        total_row++;
        String kh_class_co = "20400";
        String val = "";
        LowerCaseMap kh_classes = new LowerCaseMap();
        String str1 = "";
        // Class names start at row index 6, the seventh sheet row, and the first blank cell in
        // column 0 ends the list. total_row is narrowed to that row so the insert loop later reads
        // exactly the same rows.
        for (int col1 = 6; col1 < total_row; col1++) {
            val = ExcelCellReader.getCellText(sheet1, col1, 0);
            if (WebUtil.isBlank(val)) {
                total_row = col1;
                break;
            }

            // Names are also gathered into a comma-joined list so that the duplicate check can run
            // over them as an array.
            str1 += val.trim() + ",";

            // Codes are assigned in row order: the first class gets 20400 plus 1, giving 204001,
            // and each later one adds one, giving 204002, 204003 and so on.
            if (col1 == 6) {
                kh_class_co += "1";

            } else {
                int iKhClassCo = WebUtil.parseIntSafe(kh_class_co);
                kh_class_co = Integer.toString(iKhClassCo + 1);
            }
            kh_classes.putIgnoreCase(val.trim(), kh_class_co);
        }
        //验证客户分类的重复
        String[] kh_class_names = WebUtil.splitTrimmed(str1, ",");
        int error_num = WebUtil.indexOfDuplicate(kh_class_names);
        if (error_num >= 0) {
            error_text += " 客户分类信息中存在重复的名称: “" + kh_class_names[error_num] + "” 。客户分类不允许重复，请修改正确" + ";<br> " + crlf;
        }

        //客户分类不允许为空,不填不允许下一步
        if (total_row == 6) {
            error_text += " 你没有建立客户分类，客户分类信息必须创建！" + ";<br> " + crlf;
        }


        //第2个sheet是客户档案信息
        int kh_total_row = sheet2.getLastRowNum();
        kh_total_row++;
        LowerCaseMap kh_names = new LowerCaseMap();
        //验证客户出错,可以同时验证全部客户,然后将错误信息一次性提示
        for (int col2 = 9; col2 < kh_total_row; col2++) {
            val = ExcelCellReader.getCellText(sheet2, col2, 0);
            if (WebUtil.isBlank(val)) {
                // A blank short name ends the sheet only if the full name and type are blank too;
                // otherwise the row is reported and checking continues.
                if (WebUtil.isBlank(ExcelCellReader.getCellText(sheet2, col2, 1))
                        && WebUtil.isBlank(ExcelCellReader.getCellText(sheet2, col2, 2))) {
                    kh_total_row = col2;
                    break;
                }
                // POI rows are zero-based, so col2 + 1 gives the row number the user sees in
                // Excel.
                error_text += " 客户信息的第 " + Integer.toString(col2 + 1) + " 行的客户简称不允许为空" + ";<br> " + crlf;
            }

            val = ExcelCellReader.getCellText(sheet2, col2, 1).trim();// 客户全称
            if (WebUtil.isBlank(val)) {
                error_text += " 客户信息的第 " + Integer.toString(col2 + 1) + " 行的客户全称不允许为空" + ";<br> " + crlf;
            }
            if (kh_names.containsKey(val)) {
                error_text += " 客户档案信息的第 " + Integer.toString(col2 + 1) + " 行的客户全称重复了" + ";<br> " + crlf;
            } else {
                kh_names.putIgnoreCase(val, val);
            }


            val = ExcelCellReader.getCellText(sheet2, col2, 2).trim();// 客户类型(中文)

            if (WebUtil.isBlank(val)) {
                error_text += " 客户档案信息的第 " + Integer.toString(col2 + 1) + " 行的客户类型不允许为空" + ";<br> " + crlf;
            }
            // The type text must match a class name from the first sheet through the case-ignoring
            // lookup; an unknown type is reported here.
            String kh_class = (String) kh_classes.getIgnoreCase(val);
            if (WebUtil.isBlank(kh_class)) {
                error_text += " 客户档案信息的第 " + Integer.toString(col2 + 1) + " 行的客户类型 “" + val
                        + "” 在客户分类中不存在,请检查是客户分类名称录入错误,还是未建立客户分类" + ";<br> " + crlf;
            }


            val = ExcelCellReader.getCellText(sheet2, col2, 3);// 客户级别(中文)不允许为空
            if (WebUtil.isBlank(val)) {
                error_text += " 客户档案信息的第 " + Integer.toString(col2 + 1) + " 行的客户级别不允许为空" + ";<br> " + crlf;
            }

            val = ExcelCellReader.getCellText(sheet2, col2, 24);// 注册登记日期
            if (!WebUtil.isBlank(val) && !WebUtil.isDateString(val)) {
                error_text += " 客户档案信息的第 " + Integer.toString(col2 + 1) + " 行的注册登记日期格式不正确,格式为 2008-01-01 " + ";<br> " + crlf;
            }
            val = ExcelCellReader.getCellText(sheet2, col2, 25);// 建立日期
            if (!WebUtil.isBlank(val) && !WebUtil.isDateString(val)) {
                error_text += " 客户档案信息的第 " + Integer.toString(col2 + 1) + " 行的建立日期格式不正确,格式为 2008-01-01 " + ";<br> " + crlf;
            }
        }

        // Nothing has been written to the database at this point, so a validation failure leaves
        // all tables untouched.
        if (!WebUtil.isBlank(error_text)) {
            throw new Exception(error_text);
        }

        //清空客户的相关表之前,建立分类

        //第一个sheet是客户分类
        PinyinInitials pinyin = new PinyinInitials();

        // Only the child rows of the 客户类型 group are removed and then regenerated from the first
        // sheet.
        sql_text = "delete xt_option_code where group_name='客户类型' and ischild ='1' " + crlf;
        for (int col1 = 6; col1 < total_row; col1++) {
            val = ExcelCellReader.getCellText(sheet1, col1, 0).trim();

            // The names are trimmed here as they were when stored at the keyed put, so each lookup
            // finds the code assigned in the validation pass.
            kh_class_co = (String) kh_classes.getIgnoreCase(val);


            // id and code_order hold the full code, while code_value is the SQL substring from the
            // fourth character. For example, '204001' gives '001'.
            sql_text += "insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild,enabled,autokeyword)" +
                    "values('" + kh_class_co + "','客户类型',substring ('" + kh_class_co + "',4,6),'" + sqlText(val) + "','" +
                    kh_class_co + "','1','1','" + sqlText(pinyin.convertToInitials(val)) + "')" + crlf;

        }


        //清空客户的相关表
        sql_text += "delete kh_da  " + crlf;
        sql_text += "delete kh_lxr  " + crlf;

        String khbh = "";
        //清空客户编号的流水号,要配合删除客户档案表的客户编号
        String[] old_lsh = com.lf.lfbase.sql.SqlQuery.queryRows("select lsh from xt_bill_no where id = 'xtkhbh'");
        // The reset runs immediately, outside the batch, so the numbers generated for khbh below
        // start again from the reset counter.
        com.lf.lfbase.sql.SqlUpdater.executeUpdate("update xt_bill_no set lsh='0' where id = 'xtkhbh'");

        //第2个sheet是客户档案信息
        for (int col2 = 9; col2 < kh_total_row; col2++) {
            // kh_id is shared by the customer row and its contact row, which links the two.
            String kh_id = WebUtil.generateSerialId();//客户内码

            val = ExcelCellReader.getCellText(sheet2, col2, 2).trim();
            kh_class_co = (String) kh_classes.getIgnoreCase(val);
            val = ExcelCellReader.getCellText(sheet2, col2, 3);
            // Display text in the sheet is turned into stored values through OptionService lookups
            // keyed by group code; columns 11, 12 and 14 to 17 follow the same pattern.
            String kh_level = OptionService.lookupColumnValue("203", val);

            val = ExcelCellReader.getCellText(sheet2, col2, 9);//联系人
            String lxr_name = val;
            val = ExcelCellReader.getCellText(sheet2, col2, 10);//工作电话
            String lxr_gzdh = val;

            String xydj = "";
            val = ExcelCellReader.getCellText(sheet2, col2, 11); //信用等级
            xydj = OptionService.lookupColumnValue("205", val);
            val = ExcelCellReader.getCellText(sheet2, col2, 12);//信用额度
            String xyed = OptionService.lookupColumnValue("207", val);
            String gxdj = "";
            // Column 13 is read as an integer and inserted without quoting helpers, because it can
            // only hold digits and a sign.
            gxdj = Integer.toString(ExcelCellReader.readCellInt(sheet2, col2, 13));
            val = ExcelCellReader.getCellText(sheet2, col2, 14);//信用评价
            String jzpg = OptionService.lookupColumnValue("206", val);
            String gsgm = "";
            val = ExcelCellReader.getCellText(sheet2, col2, 15);//公司规模
            gsgm = OptionService.lookupColumnValue("208", val);

            String gsxz = "";
            val = ExcelCellReader.getCellText(sheet2, col2, 16);//公司性质/
            gsxz = OptionService.lookupColumnValue("209", val);
            String khh = "";
            val = ExcelCellReader.getCellText(sheet2, col2, 17);//银行
            khh = OptionService.lookupColumnValue("210", val);

            val = ExcelCellReader.getCellText(sheet2, col2, 25);//建立日期
            // The validation pass has already rejected non-blank bad dates, so in practice this
            // fallback to today only replaces a blank creation date.
            if (WebUtil.isBlank(val) || !WebUtil.isDateString(val)) {
                val = WebUtil.today();
            }
            String create_date = val;

            val = ExcelCellReader.getCellText(sheet2, col2, 26).trim();
            String ywy_id = "";
            String ywy_name = "";
            String ywy_bm_id = "";
            String ywy_bm_name = "";


            // Column 26 names the salesperson. When a user id is found, its name and department
            // are looked up to fill the ywy and ywbm columns; otherwise those columns stay empty
            // strings.
            ywy_id = ExcelCellReader.findUserId(val);
            if (!WebUtil.isBlank(ywy_id)) {
                String sql = "select a.name,b.id bm_id,b.name bmmc  from xt_yh a,xt_bm b where a.bm_id = b.id and a.id = '" + sqlText(ywy_id) + "'";
                String[] rs2 = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
                if (rs2 != null && rs2.length > 1) {
                    ywy_name = rs2[0];
                    ywy_bm_id = rs2[1];
                    ywy_bm_name = rs2[2];
                }

            }

            // Each customer gets a fresh number from the xtkhbh sequence, and the contact row
            // reuses it.
            khbh = DjhProcedure.callComplexDjh("xtkhbh", "", "", "");

            // khlx uses the same substring rule as code_value at the option insert, so a
            // customer's type matches its class's code_value. The registration date from column 24
            // is inserted as typed, unlike the creation date.
            sql_text += "insert kh_da (id,khbh,          khjc,       khqc,    khlx,  khjb,          gsdz,    lxdh,          yzbm,       gscz,email,       xydj,       xyed,           gxdj,        jzpg,      gsgm,       gsxz,       khh,khly,gszh,         sh,        fddby,            yyzzhm,       zczb,\tzcdjrq,          jlrq,       ywbm_mc,ywbm_id,ywy_id,ywy_mc,autokeyword )values('" +
                    kh_id + "','" + khbh + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 0)) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 1)) + "'," +
                    "substring ('" + sqlText(kh_class_co) + "',4,6),'" + sqlText(kh_level) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 4)) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 5)) + "','" +
                    sqlText(ExcelCellReader.getCellText(sheet2, col2, 6)) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 7)) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 8)) + "','" + sqlText(xydj) + "','" +
                    sqlText(xyed) + "','" + gxdj + "','" + sqlText(jzpg) + "','" + sqlText(gsgm) + "','" + sqlText(gsxz) + "','" +
                    sqlText(khh) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 18)) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 19)) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 20)) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 21)) + "','" +
                    sqlText(ExcelCellReader.getCellText(sheet2, col2, 22)) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 23)) + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 24)) + "','" + sqlText(create_date) + "','" + sqlText(ywy_bm_name) + "','" +
                    sqlText(ywy_bm_id) + "','" + sqlText(ywy_id) + "','" + sqlText(ywy_name) + "','" + sqlText(pinyin.convertToInitials(ExcelCellReader.getCellText(sheet2, col2, 0) + ExcelCellReader.getCellText(sheet2, col2, 1))) + "')" + crlf;


            String lxr_id = WebUtil.generateSerialId();//联系人内码
            // A contact row is added only when column 9 has a name; the generated lxr_id is
            // otherwise unused.
            if (!WebUtil.isBlank(lxr_name)) {
                sql_text += "insert kh_lxr (id,lxrfl,kh,kh_id,khbh,xm,gzdh, ywbm_mc,ywbm_id,ywy_id,ywy_mc,autokeyword )values('" +
                        lxr_id + "','001" + "','" + sqlText(ExcelCellReader.getCellText(sheet2, col2, 1)) + "','" +
                        kh_id + "','" + khbh + "','" + sqlText(lxr_name) + "','" + sqlText(lxr_gzdh) + "','" + sqlText(ywy_bm_name) + "','" +
                        sqlText(ywy_bm_id) + "','" + sqlText(ywy_id) + "','" + sqlText(ywy_name) + "','" +
                        sqlText(pinyin.convertToInitials(ExcelCellReader.getCellText(sheet2, col2, 0) +
                                ExcelCellReader.getCellText(sheet2, col2, 1) + lxr_name)) + "')" + crlf;

            }

        }//for

        if (WebUtil.isBlank(sql_text)) {
            throw new Exception("没有可以导入的数据！");
        }
        // sf_ysd is emptied as the last statement of the same batch.
        sql_text += "delete sf_ysd " + crlf;
        try {
            com.lf.lfbase.sql.SqlUpdater.executeUpdate(sql_text);
        } catch (Exception e) {
            // If the batch fails, the counter gets its saved value back before the original
            // exception is rethrown.
            if (old_lsh != null && old_lsh.length > 0 && old_lsh[0] != null) {
                com.lf.lfbase.sql.SqlUpdater.executeUpdate("update xt_bill_no set lsh='" + sqlText(old_lsh[0]) + "' where id = 'xtkhbh'");
            }
            throw e;
        }
        //重新设置option，清除缓存
        OptionService.clearCache();
    }


}
