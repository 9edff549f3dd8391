/*
 * Reads an uploaded one-sheet .xls of purchase payables and checks every data row. Only when no
 * row has an error does it replace the whole sf_yfd table with the sheet's rows. Validation
 * gathers every problem into one message instead of stopping at the first. Saving builds one SQL
 * batch: a delete, one insert per row, and a closing update that copies supplier name and code
 * from gys_da. That batch runs in a single SqlUpdater call. OptionService lookups turn cell text
 * into stored codes, and its cache is cleared afterwards.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.DjhProcedure;
import com.lf.lfbase.common.ExcelCellReader;
import com.lf.lfbase.common.FileUploadHelper;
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

/**
 * 采购应付款导入服务类。
 *
 * <p>用于把上传的采购应付款信息 Excel 转换为业务数据。</p>
 */
public final class PurchasePayableImport
{

   /**
    * 判断是否已有采购应付款记录。
    *
    * @return 判断结果，true 表示已有记录
    * @throws Exception 处理当前流程时抛出的异常
    */
   public static boolean hasPurchasePayableRecords()
      throws Exception
   {
      // A single row in sf_yfd is enough to return true.
      String strSQL = "select top 1 id from sf_yfd ";
      String vRS[];
      if ( (vRS = SqlQuery.queryRows(strSQL)) != null &&
          vRS.length >= 1)
         return true;

      return false;
   }

   /**
    * 导入应付账款信息表中的资料数据。
    *
    * <p>先校验表格内容，校验通过后清空并重新写入采购应付款数据。</p>
    *
    * @param request 当前 HTTP 请求对象
    * @throws Exception 处理当前流程时抛出的异常
    */
   public static void importPurchasePayables( HttpServletRequest request) throws
      Exception
   {
      int i, nMaxRow;
      FileItem myFile2;
      Map hmParamList;
      String vRS[];
      try
      {
         hmParamList = FileUploadHelper.parseUploadForm(request);
         // The form must carry a file field named myfile whose name contains "xls" in any case. An
         // empty file makes the method return without touching any data.
         if ( (myFile2 = (FileItem) hmParamList.
                                   get("myfile")).getName().toLowerCase().indexOf("xls") < 0)
            throw new Exception("上传的文件不是EXCEL文件!");
         if (myFile2.getSize() <= 0) return;
      }
      catch (Exception e)
      {
         throw e;
      }

      InputStream inp = myFile2.getInputStream();
      POIFSFileSystem fs = new POIFSFileSystem(inp);
      HSSFWorkbook wb = new HSSFWorkbook(fs);
      // Exactly one sheet is accepted, and its top-left cell must read 采购应付款信息 before any row is
      // read.
      if (wb.getNumberOfSheets() != 1)
         throw new Exception("模板的工作表数量应该是1个,请检查是否使用了正确的模板!");
      HSSFSheet sheet = wb.getSheetAt(0);

      // 校验上传内容的第一行是否表头
      String strRef = ExcelCellReader.getCellText(sheet, 0, 0).trim();
      if (!strRef.equalsIgnoreCase("采购应付款信息"))
         throw new Exception("模板的第二个工作表应该是采购应付款信息,请检查是否使用了正确的模板!");

      // 对表格内的值进行校验；校验规则比较繁琐，注意错误的提醒文字
      String sErrMsg = "";
      String strEoln = "\r\n";
      // 数据从第 9 行开始，到工作表的最后一行为止
      nMaxRow = sheet.getLastRowNum() + 1;
      // Each row is checked for: bill date present and in date format, supplier present and known
      // to lookup 253, untaxed amount and tax present, and payment deadline present and in date
      // format.
      for (i = 8; i < nMaxRow; i++)
      {
         // 单据日期不能为空
         if ( (WebUtil.isBlank(strRef = ExcelCellReader.getCellText(sheet, i, 0))))
         {
            // 单据日期、供应商和无税金额都为空的行视为数据结束
            if (WebUtil.isBlank(ExcelCellReader.getCellText(sheet, i, 1)) &&
                WebUtil.isBlank(ExcelCellReader.getCellText(sheet, i, 2)))
            {
               // When bill date, supplier and untaxed amount are all blank, the data ends here.
               // Cutting nMaxRow to this index also stops the save loop. A row where only the date
               // is blank is reported and checked further.
               nMaxRow = i;
               break;
            }
            else
               sErrMsg += (" 采购应付款信息的第 " + Integer.toString(i + 1) +
                           " 行的单据日期不允许为空" + ";<br> " + strEoln);
         }
         // 单据日期格式应该 2008-01-01
         if (!WebUtil.isDateString(strRef))
            sErrMsg += (" 采购应付款信息的第 " + Integer.toString(i + 1) +
                        " 行的单据日期格式不正确,格式为 2008-01-01 " + ";<br> " + strEoln);
         // 供应商不能为空
         if (WebUtil.isBlank(strRef = ExcelCellReader.getCellText(sheet, i, 1)))
            sErrMsg += (" 采购应付款信息的第 " + Integer.toString(i + 1) +
                        " 行的供应商不允许为空" + ";<br> " + strEoln);
         // The same lookup supplies gys_id when saving, so a supplier that passes here always gets
         // a non-blank id.
         if (WebUtil.isBlank(OptionService.lookupColumnValue("253", strRef)))
            sErrMsg += (" 采购应付款信息的第 " + Integer.toString(i + 1) +
                        " 行的供应商在供应商定义中不正确，请检查是供应商简称录入不正确,还是未在供应商信息中定义" + ";<br> " +
                        strEoln);
         // 无税金额不能为空
         if (WebUtil.isBlank(strRef = ExcelCellReader.getCellText(sheet, i, 2)))
            sErrMsg += (" 采购应付款信息的第 " + Integer.toString(i + 1) +
                        " 行的无税金额不允许为空" + ";<br> " + strEoln);
         // 税额不能为空
         if (WebUtil.isBlank(strRef = ExcelCellReader.getCellText(sheet, i, 3)))
            sErrMsg += (" 采购应付款信息的第 " + Integer.toString(i + 1) +
                        " 行的税额不允许为空" + ";<br> " + strEoln);
         // 付款期限不能为空
         if (WebUtil.isBlank(strRef = ExcelCellReader.getCellText(sheet, i, 5)))
            sErrMsg += (" 采购应付款信息的第 " + Integer.toString(i + 1) +
                        " 行的付款期限不允许为空" + ";<br> " + strEoln);
         // 付款期限应该 2008-01-01
         if (!WebUtil.isDateString(strRef))
            sErrMsg += (" 采购应付款信息的第 " + Integer.toString(i + 1) +
                        " 行的付款期限格式不正确,格式为 2008-01-01 " + ";<br> " + strEoln);
      }

      // All messages, joined with <br> and CRLF, are thrown together, so nothing is written if any
      // row fails.
      if (!WebUtil.isBlank(sErrMsg))
         throw new Exception(sErrMsg);

      // *****************************以下开始保存数据******************************
      String sql = "";

      // The batch first deletes every existing sf_yfd row, so an import replaces the data instead
      // of appending to it.
      sql += "delete sf_yfd " + strEoln;
      PinyinInitials py2 = new PinyinInitials();
      try
      {
         for (i = 8; i < nMaxRow; i++)
         {
            String strCID = WebUtil.generateSerialId();

            String str_gys_id = OptionService.lookupColumnValue("253",
               ExcelCellReader.getCellText(sheet, i, 1));
            // 较验数据和整理数据
            String str_wsje = Double.toString(ExcelCellReader.readCellDouble(sheet, i, 2));
            // Amounts are read as doubles and written in Double.toString form, so a cell holding
            // 12 is stored as "12.0".
            String str_se = Double.toString(ExcelCellReader.readCellDouble(sheet, i, 3));
            String str_jshj = Double.toString(ExcelCellReader.readCellDouble(sheet, i, 4));
            String str_cglx = ExcelCellReader.getCellText(sheet, i, 6);
            // A blank purchase type defaults to 商品采购 before lookup 250 turns it into a code.
            if (WebUtil.isBlank(str_cglx))
               str_cglx = new String("商品采购");
            str_cglx = OptionService.lookupColumnValue("250", str_cglx);
            String str_fklx = ExcelCellReader.getCellText(sheet, i, 7);
            // A blank payment type defaults to 货到付款 before lookup 921.
            if (WebUtil.isBlank(str_fklx))
               str_fklx = new String("货到付款");
            str_fklx = OptionService.lookupColumnValue("921", str_fklx);
            String str_jsfs = OptionService.lookupColumnValue("915",
               ExcelCellReader.getCellText(sheet, i, 8));
            String str_sfkp = OptionService.lookupColumnValue("010",
               ExcelCellReader.getCellText(sheet, i, 9));
            // These stay empty when column 10 names no known user, or when the user query returns
            // too few values.
            String str_pATY_Name = "";
            String strID4or3 = "";
            String str_bm_id = "";
            String str_ywy_id = "";
            String str_ywy_mc = "";
            // 根据业务员查找其姓名和所属部门，找不到时留空
            if (
                !WebUtil.isBlank(str_ywy_id = ExcelCellReader.findUserId(ExcelCellReader.getCellText(sheet, i, 10))))
            {
               strID4or3 = "select a.name,b.id bm_id,b.name bmmc  from xt_yh a,xt_bm b " +
                  "where a.bm_id = b.id and a.id = '" + str_ywy_id + "'";
               // The query returns the user's name, department id and department name in that
               // order. They go to str_ywy_mc, str_bm_id and str_pATY_Name, and a result is used
               // only if it has more than one value.
               vRS = SqlQuery.queryRows(strID4or3);
               if (vRS != null && vRS.length > 1)
               {
                  str_ywy_mc = vRS[0];
                  str_bm_id = vRS[1];
                  str_pATY_Name = vRS[2];
               }
            }
            // 生成业务编号

            String bill_no = DjhProcedure.callComplexDjh("11690308500020771", "", "", "");

            // Each row gets a fresh serial id and a bill number from DjhProcedure. The supplier's
            // pinyin initials become autokeyword. Fixed audit values are shzt '1', with admin and
            // today's date as both checker and entering user. Free-text cells go through
            // escapeSql, while looked-up codes and numbers are inserted as they are.
            sql += "insert sf_yfd (id,djrq,          gys_id,    wsje,            se,        jshj," +
               "    fkqx,         cglx,       fklx,        jsfs,    sfkp,   zy," +
               " yfdh, ywbm_mc,ywbm_id,ywy_id,ywy_mc,autokeyword,shzt ,shr,shrq,lrr,lrrq )" +
               "values('" +
               strCID + "','" +
               escapeSql(ExcelCellReader.getCellText(sheet, i, 0)) + "','" +
               str_gys_id + "','" +
               str_wsje + "','" +
               str_se + "','" +
               str_jshj + "','" +
               escapeSql(ExcelCellReader.getCellText(sheet, i, 5)) + "','" +
               str_cglx + "','" +
               str_fklx + "','" +
               str_jsfs + "','" +
               str_sfkp + "','" +
               escapeSql(ExcelCellReader.getCellText(sheet, i, 11)) + "','" +
               bill_no + "','" +
               str_pATY_Name + "','" +
               str_bm_id + "','" +
               str_ywy_id + "','" +
               str_ywy_mc + "','" +
               py2.convertToInitials(ExcelCellReader.getCellText(sheet, i, 1)) + "','1','admin','" + WebUtil.today() +
                  "','admin','" + WebUtil.today() + "')" +
               strEoln;

         }

         // This is checked after the loop but before the batch runs. A sheet whose first data row
         // is blank therefore throws, and the delete never executes.
         if (nMaxRow <= 8)
            throw new Exception("没有可以导入的数据！");
         // Runs in the same batch after the inserts: gys and gysbh are filled by joining
         // sf_yfd.gys_id to gys_da.id.
         sql += "update sf_yfd set gys = gys_da.gysqc ,gysbh = gys_da.gysbh from gys_da " +
            "where sf_yfd.gys_id = gys_da.id\t " + strEoln;

         // The whole delete-insert-update text runs in one call. If this throws, the rethrow skips
         // the cache clear below.
         SqlUpdater.executeUpdate(sql);

      }
      catch (Exception e)
      {
         throw e;
      }

      // 清除缓存
      OptionService.clearCache();

   }

   /** 转义 SQL 字符串常量中的单引号 */
   private static String escapeSql(String value)
   {
      // Doubles each single quote, so O'Neil becomes O''Neil inside a quoted SQL literal; null is
      // returned as null.
      return value == null ? null : value.replaceAll("'", "''");
   }
}
