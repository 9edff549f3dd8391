/*
 * Reads an uploaded .xls of warehouses and checks each row's name and department, then replaces
 * jc_cksz with the sheet's rows. The same batch also deletes the child 产品类型 options and the
 * jc_chda, jc_ckchdz and kc_kcspz tables. Before saving, it resets the xtckbh bill-number counter
 * so new warehouse codes are generated from it afresh. If the batch fails, the old counter values
 * are written back. The option cache is cleared only after the batch succeeds.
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
 * 仓库导入服务类。
 *
 * <p>用于把上传的仓库信息 Excel 转换为业务数据。</p>
 */
public final class WarehouseImport
{

   /**
    * 判断是否已有仓库定义记录。
    *
    * @return 判断结果，true 表示已有记录
    * @throws Exception 处理当前流程时抛出的异常
    */
   public static boolean hasWarehouseRecords()
      throws Exception
   {
      // A single row in jc_cksz is enough to return true.
      String vRS[];
      if ( (vRS = SqlQuery.queryRows( "select top 1 id from jc_cksz ")) != null &&
          vRS.length >= 1)
         return true;

      return false;
   }

   /**
    * 导入仓库定义表中的资料数据。
    *
    * <p>先校验表格内容，校验通过后清空并重新写入仓库数据，同时清除相关的存货数据。</p>
    *
    * @param request 当前 HTTP 请求对象
    * @throws Exception 处理当前流程时抛出的异常
    */
   public static void importWarehouses( HttpServletRequest request) throws
      Exception
   {
      int i, nMaxRow;
      FileItem myFile2;
      Map hmParamList;
      try
      {
         // The form must carry a myfile field whose name contains "xls" in any case; an empty file
         // returns without any change.
         hmParamList = FileUploadHelper.parseUploadForm( request);
         if ( (myFile2 = (FileItem) hmParamList.
                                   get( "myfile")).getName().toLowerCase().indexOf( "xls") < 0)
            throw new Exception( "上传的文件不是EXCEL文件!");
         if (myFile2.getSize() <= 0) return;
      }
      catch (Exception e)
      {
         throw e;
      }

      InputStream inp = myFile2.getInputStream();
      POIFSFileSystem fs = new POIFSFileSystem( inp);
      HSSFWorkbook wb = new HSSFWorkbook( fs);
      // Any workbook with at least one sheet is accepted, but only the first sheet is read, and
      // its top-left cell must read 仓库信息.
      if (wb.getNumberOfSheets() < 1)
         throw new Exception("模板没有工作表,请检查是否使用了正确的模板!");
      HSSFSheet sheet = wb.getSheetAt( 0);

      // 校验上传内容的第一行是否表头
      String strRef = ExcelCellReader.getCellText( sheet, 0, 0).trim();
      if (!strRef.equalsIgnoreCase( "仓库信息"))
         throw new Exception( "模板的第一个工作表应该是仓库信息,请检查是否使用了正确的模板!");

      String sErrMsg = "";
      String strEoln = "\r\n";
      // 数据从第 9 行开始，到工作表的最后一行为止
      nMaxRow = sheet.getLastRowNum() + 1;
      // A blank name is an error unless department and keeper are also blank. Department text must
      // be present and must resolve through findDeptId. The keeper column is not validated here.
      for (i = 8; i < nMaxRow; i++)
      {
         /** 仓库名称 */
         if ( (WebUtil.isBlank(strRef = ExcelCellReader.getCellText( sheet, i, 0))))
         {
            // 仓库名称、所属部门和库管都为空的行视为数据结束
            if (WebUtil.isBlank(ExcelCellReader.getCellText( sheet, i, 1)) && WebUtil.isBlank(ExcelCellReader.getCellText( sheet, i, 2)) )
            {
               // When name, department and keeper are all blank, the data ends here. nMaxRow is
               // cut to this index, so the save loop stops at the same row.
               nMaxRow = i;
               break;
            }
            else
               sErrMsg += (" 仓库信息的第 " + Integer.toString(i + 1) +
                           " 行的仓库名称不允许为空" + ";<br> " + strEoln);
         }
         /** 所属部门,不能为空 */
         if (WebUtil.isBlank(strRef = ExcelCellReader.getCellText( sheet, i, 1)))
            sErrMsg += (" 仓库信息的第 " + Integer.toString(i + 1) +
                        " 行的所属部门不允许为空" + ";<br> " + strEoln);

         /** 找部门ID,不能为空 */
         if (WebUtil.isBlank(strRef = ExcelCellReader.findDeptId(strRef)))
            sErrMsg += (" 仓库信息的第 " + Integer.toString(i + 1) +
                        " 行的所属部门在部门定义中不存在,请检查是否输入了错误的部门名称,还是未在部门信息中定义" + ";<br> " + strEoln);

      }

      // Row errors are thrown together first. A sheet whose data ends at index 8 is then rejected,
      // and both checks come before any write.
      if (!WebUtil.isBlank(sErrMsg))
         throw new Exception(sErrMsg);
      if (nMaxRow <= 8)
         throw new Exception("没有可以导入的数据！");

      // *****************************以下开始保存数据******************************
      String sql = "";
      // 先重置仓库编号的流水号，再生成新的仓库编码
      String oldNo[] = SqlQuery.queryRows("select lsh,start_date from xt_bill_no where id = 'xtckbh'");
      // The counter reset runs on its own before the batch. oldNo is read just before it, so the
      // previous lsh and start_date can be restored if the batch fails.
      SqlUpdater.executeUpdate( "update xt_bill_no set lsh = '0',start_date = ''" +
          " where  id = 'xtckbh'" +
          strEoln);

      // Deletes every existing warehouse, so the import replaces the data instead of appending to
      // it.
      sql += "delete jc_cksz " + strEoln;

      PinyinInitials py2 = new PinyinInitials();

      // For each row, department text is resolved again to its id and the keeper name to a user
      // id. Column 7 is read as an integer for row_index.
      for (i = 8; i < nMaxRow; i++)
      {
         String strCID = WebUtil.generateSerialId();

         String str_department_id = ExcelCellReader.getCellText( sheet, i, 1);
         String str_department_code = ExcelCellReader.findDeptId(str_department_id);

         String staff_name = ExcelCellReader.getCellText( sheet, i, 2);
         String staff_id = ExcelCellReader.findUserId(staff_name);
         String str_row_index = Integer.toString(ExcelCellReader.readCellInt( sheet, i, 7));

         // 生成仓库编码
         String bill_no = DjhProcedure.callComplexDjh( "xtckbh", "", "", "");

         // enabled is always '1', and the insert also writes zt as a literal '1'.
         String str_enabled = "1";

         // ckbm takes the bill number generated just above for this row. Free-text columns 0 and 3
         // to 6 are escaped, while looked-up ids and row_index go in as they are; autokeyword
         // holds the name's pinyin initials.
         sql += "insert jc_cksz (id,ckbm,ckmc,ssbm,kg,fzr,dz,lxdh,bz,row_index,zt,enabled,autokeyword )" +
            "values('" +
            strCID + "','" +
            bill_no + "','" +
            escapeSql(ExcelCellReader.getCellText( sheet, i, 0)) + "','" +
            str_department_code + "','" +
            staff_id + "','" +
            escapeSql(ExcelCellReader.getCellText( sheet, i, 3)) + "','" +
            escapeSql(ExcelCellReader.getCellText( sheet, i, 4)) + "','" +
            escapeSql(ExcelCellReader.getCellText( sheet, i, 5)) + "','" +
            escapeSql(ExcelCellReader.getCellText( sheet, i, 6)) + "','" +
            str_row_index + "','1','" +
            str_enabled + "','" +
            py2.convertToInitials(ExcelCellReader.getCellText( sheet, i, 0)) + "')" +
            strEoln;
      }

      // These deletes share the batch with the inserts. Enabled child options in group 产品类型 and
      // every row of jc_chda, jc_ckchdz and kc_kcspz are removed.
      sql +=
         "delete xt_option_code where enabled = '1' and group_name='产品类型' and ischild ='1' " +
         strEoln;
      sql += "delete  jc_chda  " + strEoln;
      sql += "delete  jc_ckchdz " + strEoln;
      sql += "delete kc_kcspz " + strEoln;

      try
      {
         SqlUpdater.executeUpdate( sql);
      }
      catch (Exception e)
      {
         // The counter is restored only if the earlier query returned at least two values. The
         // original exception is rethrown afterwards, so the cache clear is skipped.
         if (oldNo != null && oldNo.length > 1)
            SqlUpdater.executeUpdate( "update xt_bill_no set lsh = '" + escapeSql(oldNo[0]) +
               "',start_date = '" + escapeSql(oldNo[1]) + "' where  id = 'xtckbh'");
         throw e;
      }
      //清除缓存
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
