/*
 * Imports supplier categories and supplier records from an uploaded two-sheet .xls template,
 * replacing what the database held before. The upload is parsed and the sheet count and A1 titles
 * are checked. Both sheets are then validated, with every problem collected into one message. Only
 * a fully valid workbook reaches the second pass, which builds a single batch of delete and insert
 * statements and runs it. If the batch fails, the supplier number counter is restored; if it
 * succeeds, the option cache is cleared.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.DjhProcedure;
import com.lf.lfbase.common.ExcelCellReader;
import com.lf.lfbase.common.FileUploadHelper;
import com.lf.lfbase.common.LowerCaseMap;
import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public final class SupplierImporter {

  /**
   * Reports whether gys_da holds at least one row. Top 1 limits the read to a single id, and a
   * null or empty result gives false.
   */
  public static boolean hasSupplierData() throws Exception {
    String sql = "select top 1 id from gys_da ";
    String[] data = SqlQuery.queryRows(sql);
    if (data != null && data.length >= 1) {
      return true;
    } else {
      return false;
    }
  }

  //转义SQL字符串常量中的单引号
  private static String escapeSql(String value) {
    // Doubling each quote keeps a value inside its SQL string literal, so O'Neil becomes O''Neil.
    // Null passes through and later concatenates as the text null.
    return value == null ? null : value.replace("'", "''");
  }

  public static void importSuppliers(HttpServletRequest request) throws Exception {
    String errorMsg = "";
    String newline = "\r\n";
    // The form field myfile must be present. Only a name containing xls is accepted, and an empty
    // upload returns quietly without touching the database.
    Map params = FileUploadHelper.parseUploadForm(request);
    FileItem item = (FileItem) params.get("myfile");
    if (item.getName().toLowerCase().indexOf("xls") < 0) {
      throw new Exception("上传的文件不是EXCEL文件!");
    }
    if (item.getSize() <= 0) {
      return;
    }
    InputStream inputStream = item.getInputStream();
    // HSSFWorkbook reads the binary Excel format through a POIFS file system.
    POIFSFileSystem fs = new POIFSFileSystem(inputStream);
    HSSFWorkbook wb = new HSSFWorkbook(fs);
    // The template is recognised by exactly two sheets whose trimmed A1 titles match, ignoring
    // case.
    if (wb.getNumberOfSheets() != 2) {
      throw new Exception("模板的工作表数量应该是2个,请检查是否使用了正确的模板!");
    }
    HSSFSheet sheet1 = wb.getSheetAt(0);
    HSSFSheet sheet2 = wb.getSheetAt(1);
    String sheetTitle = ExcelCellReader.getCellText(sheet1, 0, 0).trim();
    if (sheetTitle.equalsIgnoreCase("供应商分类") == false) {
      throw new Exception("模板的第一个工作表应该是供应商分类,请检查是否使用了正确的模板!");
    }
    sheetTitle = ExcelCellReader.getCellText(sheet2, 0, 0).trim();
    if (sheetTitle.equalsIgnoreCase("供应商档案信息") == false) {
      throw new Exception("模板的第二个工作表应该是供应商档案信息,请检查是否使用了正确的模板!");
    }

//检查sheet1
    int rowcount1 = sheet1.getLastRowNum() + 1;
    // Category ids grow from this prefix: the first data row gets 235001 and each later row adds
    // one (235002, 235003). The map keeps name to id for the checks and inserts below.
    String parentID = "23500";
    LowerCaseMap parentId_map = new LowerCaseMap();
    String supplyTypeNames = "";
    // Category rows start at index 6, which is sheet row 7. The first blank A cell ends the list,
    // and rowcount1 is cut there so the insert loop stops at the same row.
    for (int r = 6; r < rowcount1; r++) {
      String C1 = ExcelCellReader.getCellText(sheet1, r, 0); //A列
      if (WebUtil.isBlank(C1)) {
        rowcount1 = r;
        break;
      }
      supplyTypeNames += C1.trim() + ",";
      if (r == 6) {
        parentID += "1";
      } else {
        parentID = Integer.toString(WebUtil.parseIntSafe(parentID) + 1);
      }
      parentId_map.putIgnoreCase(C1.trim(), parentID);
    }
    //检查重复
    String[] names = WebUtil.splitTrimmed(supplyTypeNames, ",");
    // Names are joined with commas and split back, and only the first duplicate found is reported.
    int dupinx = WebUtil.indexOfDuplicate(names);
    if (dupinx >= 0) {
      errorMsg += " 供应商分类信息中存在重复的名称: “" + names[dupinx] + "” 。供应商分类不允许重复，请修改正确" + ";<br> \r\n";
    }
    // If rowcount1 is still 6, the first data row was blank, so no categories exist.
    if (rowcount1 == 6) {
      errorMsg += " 你没有建立供应商分类，供应商分类信息必须创建！" + ";<br> \r\n";
    }
//检查sheet2
    int rowcount2 = sheet2.getLastRowNum() + 1;
    LowerCaseMap name_map = new LowerCaseMap();
    // Supplier rows start at index 9, which is sheet row 10, and messages print r + 1 as the row
    // number seen in Excel. A row ends the list only when columns A, B and C are all blank; a
    // blank A alone is an error.
    for (int r = 9; r < rowcount2; r++) {
      String A = ExcelCellReader.getCellText(sheet2, r, 0);
      if (WebUtil.isBlank(A)) {
        if (WebUtil.isBlank(ExcelCellReader.getCellText(sheet2, r, 1)) && WebUtil.isBlank(ExcelCellReader.getCellText(sheet2, r, 2))) {
          rowcount2 = r;
          break;
        }
        errorMsg += " 供应商档案信息的第 " + Integer.toString(r + 1) + " 行的供应商简称不允许为空" + ";<br> \r\n";
      }
      String B = ExcelCellReader.getCellText(sheet2, r, 1).trim();
      if (WebUtil.isBlank(B)) {
        errorMsg += " 供应商档案信息的第 " + Integer.toString(r + 1) + " 行的供应商全称不允许为空" + ";<br> \r\n";
      }
      // A repeated full name is reported for each extra row and is not added again.
      if (name_map.containsKey(B)) {
        errorMsg += " 供应商档案信息的第 " + Integer.toString(r + 1) + " 行的供应商全称重复了" + ";<br> \r\n";
      } else {
        name_map.putIgnoreCase(B, B);
      }
      String C = ExcelCellReader.getCellText(sheet2, r, 2).trim();
      if (WebUtil.isBlank(C)) {
        errorMsg += " 供应商档案信息的第 " + Integer.toString(r + 1) + " 行的供应商类型不允许为空" + ";<br> \r\n";
      }
      // The type in column C must name a category from sheet 1, because that category's generated
      // id supplies the supplier type code.
      String parentId = (String) parentId_map.getIgnoreCase(C);
      if (WebUtil.isBlank(parentId)) {
        errorMsg += " 供应商档案信息的第 " + Integer.toString(r + 1) + " 行的供应商类型 “" + C + "” 在供应商分类中不存在,请检查是供应商分类名称录入错误,还是未建立供应商分类" + ";<br> \r\n";
      }
      String K = ExcelCellReader.getCellText(sheet2, r, 18); //S列,注册登记日期
      if (!WebUtil.isBlank(K)) {
        if (!WebUtil.isDateString(K)) {
          errorMsg += " 供应商档案信息的第 " + Integer.toString(r + 1) + " 行的注册登记日期格式不正确,格式为 2008-01-01 " + ";<br> \r\n";
        }
      }
      String N = ExcelCellReader.getCellText(sheet2, r, 20); //U列,建立日期
      if (!WebUtil.isBlank(N)) {
        if (!WebUtil.isDateString(N)) {
          errorMsg += " 供应商档案信息的第 " + Integer.toString(r + 1) + " 行的建立日期格式不正确,格式为 2008-01-01 " + ";<br> \r\n";
        }
      }
    }
    // Problems from both sheets are gathered first and thrown as one message, so nothing is
    // written when any row is invalid.
    if (WebUtil.isBlank(errorMsg) == false) {
      throw new Exception(errorMsg);
    }
    String sql1 = "";
    //导入供应商分类
    PinyinInitials pinyinInitials = new PinyinInitials();
    // Statements collect in sql1, separated by CRLF, and run as one batch at the end. Existing
    // child categories of this group are removed before the new ones are inserted.
    sql1 += "delete xt_option_code where group_name='供应商类型' and ischild ='1' " + newline;
    for (int r = 6; r < rowcount1; r++) {
      String C1 = ExcelCellReader.getCellText(sheet1, r, 0).trim();
      String parentId = (String) parentId_map.getIgnoreCase(C1);
      // T-SQL substring is 1-based, so substring('235001',4,6) yields 001 as the code value, while
      // the full id doubles as the sort order.
      sql1 += "insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild,enabled,autokeyword)" +
          "values('" + parentId + "','供应商类型',substring ('" + parentId + "',4,6),'" + escapeSql(C1) + "','" + parentId + "','1','1','" +
          escapeSql(pinyinInitials.convertToInitials(C1)) + "')" + newline;
    }
    sql1 += "delete gys_da  " + newline;
    sql1 += "delete gys_lxr  " + newline;
    // The old counter is saved so it can be put back if the batch fails. The reset to 0 runs at
    // once, outside the batch, so numbering restarts for the imported rows.
    String[] oldLsh = SqlQuery.queryRows("select lsh from xt_bill_no where id = 'xtgysbh'");
    SqlUpdater.executeUpdate("update xt_bill_no set lsh='0' where id = 'xtgysbh'");
    for (int r = 9; r < rowcount2; r++) {
      // Each supplier gets a fresh generated id, used as its key and as gys_id of its contact.
      String ID = WebUtil.generateSerialId();
      String supplyType = ExcelCellReader.getCellText(sheet2, r, 2).trim();
      String parentId = (String) parentId_map.getIgnoreCase(supplyType);
      String L = ExcelCellReader.getCellText(sheet2, r, 9); //J列,联系人
      String M = ExcelCellReader.getCellText(sheet2, r, 11); //L列,联系人电话
      // Column K text is mapped through option group 207 into the value stored as credit level.
      String taxLevel = OptionService.lookupColumnValue("207", ExcelCellReader.getCellText(sheet2, r, 10));
      String closeDate = ExcelCellReader.getCellText(sheet2, r, 20); //建立日期
      // A blank creation date falls back to today; invalid non-blank dates were already rejected
      // above.
      if (WebUtil.isBlank(closeDate) || !WebUtil.isDateString(closeDate)) {
        closeDate = WebUtil.today();
      }
      String X = OptionService.lookupColumnValue("944", ExcelCellReader.getCellText(sheet2, r, 21));
      String ywr = "";
      String ywy_id = "";
      String ywy_mc = "";
      String bm_mc = "";
      String Y = ExcelCellReader.getCellText(sheet2, r, 22);
      // Column W holds a user reference. When it resolves to an id, the user's name and department
      // are read for the salesperson fields.
      ywy_id = ExcelCellReader.findUserId(Y);
      if (!WebUtil.isBlank(ywy_id)) {
        String[] data = SqlQuery.queryRows("select a.name,b.id bm_id,b.name bmmc  from xt_yh a,xt_bm b where a.bm_id = b.id and a.id = '" + escapeSql(ywy_id) + "'");
        if (data != null && data.length > 1) {
          bm_mc = data[0];
          ywy_mc = data[1];
          ywr = data[2];
        }
      }
      //更新流水号
      String bh = DjhProcedure.callComplexDjh("xtgysbh", "", "", "");

      //保存档案
      sql1 += "insert gys_da (id,gysbh,        gysjc,            gysqc,          gyslx,           gsdz ,      lxdh,         yzbm," +
          "     gscz,     Email,gswz,          xydj,   khh,         gszh,         sh,   fddby,          yyzzhm,       zczb," +
          "         zcdjrq,zyyw,                  jlrq,      abcfl,    ywbm_mc,ywbm_id,ywy_id,ywy_mc," +
          "autokeyword )values('" +
          ID + "','" +
          escapeSql(bh) + "','" +
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 0)) + "','" +
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 1)) + "',substring ('" +
          parentId + "',4,6),'" +
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 3)) + "','" + //公司地址
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 4)) + "','" + //联系电话
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 5)) + "','" + //邮政编码
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 6)) + "','" + //公司传真
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 7)) + "','" + //Email
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 8)) + "','" + //公司网址
          escapeSql(taxLevel) + "','" + //信用等级
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 12)) + "','" + //开户行
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 13)) + "','" + //公司帐号
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 14)) + "','" + //税号
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 15)) + "','" + //法定人代表
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 16)) + "','" + //营业执照号码
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 17)) + "','" + //注册资本
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 18)) + "','" + //注册登记日期
          escapeSql(ExcelCellReader.getCellText(sheet2, r, 19)) + "','" + //主要业务
          escapeSql(closeDate) + "','" + //建立日期
          escapeSql(X) + "','" + //abcFL
          escapeSql(ywr) + "','" + //业务部门名称
          escapeSql(ywy_mc) + "','" + //业务部门ID
          escapeSql(ywy_id) + "','" + //业务员ID
          escapeSql(bm_mc) + "','" + //业务员名称
          escapeSql(pinyinInitials.convertToInitials(ExcelCellReader.getCellText(sheet2, r, 1) +
                                           ExcelCellReader.getCellText(sheet2, r, 2)
      )) + //关键字,供应商全称+供应商类型
          "')" + newline;

      // A contact row is written only when column J has a contact name. It links to the supplier
      // by ID and by number.
      String id2 = WebUtil.generateSerialId();
      //保存联系人
      if (!WebUtil.isBlank(L)) {
        sql1 += "insert gys_lxr (id,lxrfl,gys,gys_id,gysbh,xm,gzdh,  ywbm_mc,ywbm_id,ywy_id,ywy_mc,autokeyword )values('" +
            id2 + "','001" +
            "','" + escapeSql(ExcelCellReader.getCellText(sheet2, r, 1)) + "','" + //供应商全称
            ID + "','" +
            escapeSql(bh) + "','" +
            escapeSql(L) + "','" +
            escapeSql(M) + "','" +
            escapeSql(ywr) + "','" +
            escapeSql(ywy_mc) + "','" +
            escapeSql(ywy_id) + "','" +
            escapeSql(bm_mc) + "','" +
            escapeSql(pinyinInitials.convertToInitials(ExcelCellReader.getCellText(sheet2, r, 1) + ExcelCellReader.getCellText(sheet2, r, 2) + L
        )) + //关键字,供应商全称+供应商类型+联系人
            "')" + newline;
      }
    }
    if (WebUtil.isBlank(sql1)) {
      throw new Exception("没有可以导入的数据！");
    }
    // Clearing sf_yfd is part of the same batch, so it runs only together with the import.
    sql1 += "delete sf_yfd " + newline;
    try {
      SqlUpdater.executeUpdate(sql1);
    } catch (Exception e) {
      // On failure the counter is set back to its saved value before the exception is rethrown.
      if (oldLsh != null && oldLsh.length > 0) {
        SqlUpdater.executeUpdate("update xt_bill_no set lsh='" + escapeSql(oldLsh[0]) + "' where id = 'xtgysbh'");
      }
      throw e;
    }
    // The option cache is cleared only after the batch succeeds, following the category rows
    // rewritten in xt_option_code.
    OptionService.clearCache();
  }

}
