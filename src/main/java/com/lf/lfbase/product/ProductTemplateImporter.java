/*
 * Validates an uploaded two-sheet Excel template and then replaces the stored product-type option
 * codes and the jc_chda catalog in one batch. importProductTemplate first walks the first sheet
 * from row index 6, turning leading-space indentation into hierarchical codes kept in two
 * LowerCaseMaps. It then checks each row of the second sheet from index 10 against those maps.
 * Every problem is appended to one message string that is thrown as a single exception; only when
 * that string stays empty is the same variable rebuilt as the SQL batch. hasChdaRows separately
 * reports whether jc_chda holds any row.
 */
package com.lf.lfbase.product;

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

public final class ProductTemplateImporter {

	/**
	 * Fetches at most one id from jc_chda and returns true when the query yields at least one row,
	 * false for a null or empty result.
	 */
	public static boolean hasChdaRows() throws Exception {
		String sql = "select top 1 id from jc_chda ";
		String[] rows = SqlQuery.queryRows(sql);
		if (rows != null && rows.length >= 1) return true; else return false;
	}

    // doubles single quotes so cell text can be embedded in a SQL string literal
    private static String escapeSql(String value) {
        // Null is returned as null rather than escaped.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads the multipart form and expects the file under the field myfile; an upload of size 0
     * passes the name check and then returns without reading or writing anything.
     */
    public static void importProductTemplate(HttpServletRequest request) throws Exception {
        Map parms = FileUploadHelper.parseUploadForm(request);
        FileItem file_item = (FileItem)parms.get("myfile");
        // The check is a case-insensitive substring test, so xls may appear anywhere in the file
        // name.
        if (file_item.getName().toLowerCase().indexOf("xls") < 0) {
            throw new Exception("上传的文件不是EXCEL文件!");
        }

        if (file_item.getSize() > 0) {
            InputStream ins = file_item.getInputStream();
            POIFSFileSystem fs = new POIFSFileSystem(ins);
            HSSFWorkbook wb = new HSSFWorkbook(fs);
            // Exactly two sheets, with the expected header text in cell A1 of each, are required
            // before any data row is read.
            if (wb.getNumberOfSheets() != 2) {
                throw new Exception("模板的工作表数量应该是2个,请检查是否使用了正确的模板!");
            }
            HSSFSheet sheet_sx = wb.getSheetAt(0);
            HSSFSheet sheet_cpfz = wb.getSheetAt(1);
            String name = ExcelCellReader.getCellText(sheet_sx, 0,0).trim();
            if (!name.equalsIgnoreCase("产品类型")) {
                throw new Exception("模板的第一个工作表应该是产品类型信息,请检查是否使用了正确的模板!");
            }
            name = ExcelCellReader.getCellText(sheet_cpfz, 0,0).trim();
            if (!name.equalsIgnoreCase("产品目录")) {
                throw new Exception("模板的第二个工作表应该是产品目录信息,请检查是否使用了正确的模板!");
            }
            String line_ending = "\r\n";
            // sql starts as the error accumulator, with HTML line breaks between messages; it is
            // reset to hold statements only after validation passes.
            String sql = "";

            int row_count = sheet_sx.getLastRowNum() + 1;
            String cplx = "";
            // cplxcode always holds the code of the previous type row; starting at 10 makes the
            // first top-level row 11.
            String cplxcode = "10";
            String cplb = "";
            int k_len = 0;
            // ht_code maps each trimmed type name to its generated code; ht_parent collects every
            // code that received a child, which marks it as an intermediate level.
            LowerCaseMap ht_code = new LowerCaseMap();//ht=hash table ,save cpfl's code
            LowerCaseMap ht_parent = new LowerCaseMap();
            for (int i = 6; i <row_count ; i++) {//产品分类名称行
                cplx = ExcelCellReader.readCellString(sheet_sx, i, 0);
                if(WebUtil.isBlank(cplx)){
                    // Shrinking row_count to the first blank row makes the insert loop later cover
                    // exactly the rows validated here.
                    row_count = i;
                    break;
                }
                cplb +=cplx.trim()+",";
                int count = WebUtil.spaceCount(cplx);
                if ((count % 2) != 0) {
                    sql += " 产品类型信息的第 " + Integer.toString(i+1) + " 行的["+cplx+"]前的为表示级别的空格数必须为偶数个" +
                            ";<br> \r\n";
                }
                // Every two spaces add one level of two digits: 0 spaces gives length 2, 2 gives
                // 4, 4 gives 6; an odd count is reported but still rounds down.
                k_len = ((count / 2) + 1)*2;
                // A target length more than two beyond the previous code means an indentation
                // level was skipped.
                if (k_len>cplxcode.length()+2){
                    sql += " 产品类型信息的第 " + Integer.toString(i+1) + " 行的上级产品类型不存在!" +
                            ";<br> \r\n";
                }
                // Going one level deeper marks the previous code as a parent and appends 01; at
                // depth 6 or more the last four digits of the prefix are incremented and
                // zero-padded; at depth 2 or 4 the prefix is incremented as a number, which also
                // truncates deeper digits. Rows at 0,2,2,0,2,4,4 spaces give 11, 1101, 1102, 12,
                // 1201, 120101, 120102.
                if (k_len>cplxcode.length()){
                    ht_parent.putIgnoreCase(cplxcode,cplxcode);
                    cplxcode+="01";
                }else if(k_len>4){
                    String new_last4 = Integer.toString(WebUtil.parseIntSafe(cplxcode.substring(k_len-4, k_len))+1);
                    new_last4 = WebUtil.repeatChar('0', 4 - new_last4.length()) + new_last4;
                    cplxcode = cplxcode.substring(0, k_len-4)+new_last4;
                }else{
                    cplxcode = Integer.toString(WebUtil.parseIntSafe(cplxcode.substring(0, k_len))+1);
                }
                ht_code.putIgnoreCase(cplx.trim(),cplxcode);
            }
            String[] aa = WebUtil.splitTrimmed(cplb, ",");
            // Only one duplicate is reported, at the index indexOfDuplicate returns.
            int i = WebUtil.indexOfDuplicate(aa);
            if(i>=0){
                sql += " 产品类型信息中存在重复的名称: "+aa[i]+" 。产品类型不允许重复，请修改正确" +
                        ";<br> \r\n";
            }
            // Row index 6 is re-read because the loop has overwritten cplx.
            cplx = ExcelCellReader.readCellString(sheet_sx, 6, 0);

            if(WebUtil.spaceCount(cplx)>0){
                sql +=" 产品类型信息的第 一 行的产品类型名称必须是第一级,不允许在前面加空格" +
                            ";<br> \r\n";
            }

            // row_count of 6 or less means the first type row was blank or absent.
            if(row_count<=6){
                sql +=" 请录入产品类型信息" +
                        ";<br> \r\n";
            }
            int cpfz_row_count = sheet_cpfz.getLastRowNum() + 1;
            // error_count counts only catalog-row errors; reaching 50 throws immediately so the
            // message stays bounded.
            int error_count = 0;
            LowerCaseMap ht_cpmc = new LowerCaseMap();
            LowerCaseMap ht_chswg = new LowerCaseMap();
            for (i = 10; i <cpfz_row_count ; i++) {//产品目录
                cplx = ExcelCellReader.getCellText(sheet_cpfz, i, 0);
                // A blank product number ends the sheet only when columns B and C are blank too;
                // otherwise the row is an error and the remaining checks still run.
                if (WebUtil.isBlank(cplx)){
                    if (WebUtil.isBlank(ExcelCellReader.getCellText(sheet_cpfz, i, 1)) && WebUtil.isBlank(ExcelCellReader.getCellText(sheet_cpfz, i, 2))) {
                        cpfz_row_count = i;
                        break;
                    } else {
                        sql += " 产品目录信息的第 " + Integer.toString(i + 1) + " 行的产品编号不允许为空" +
                                ";<br> \r\n";
                        error_count++;
                    }
                }

                if(ht_chswg.containsKey(cplx)){
                    sql += " 产品目录信息的第 " + Integer.toString(i+1) + " 行的产品编号 “"+cplx+"” 重复了" +
                                ";<br> \r\n";
                    error_count++;
                }

                // Each number is remembered so a later row with the same number is reported.
                ht_chswg.putIgnoreCase(cplx,cplx);

				cplx = ExcelCellReader.getCellText(sheet_cpfz, i, 1);
                if (WebUtil.isBlank(cplx)){
                     sql +=" 产品目录信息的第 " +Integer.toString(i+1) +" 行的产品名称不允许为空" +
                                 ";<br> \r\n";
                     error_count++;}
                ht_cpmc.putIgnoreCase(cplx,cplx);
                String cplb_code;
                cplb = ExcelCellReader.getCellText(sheet_cpfz, i, 2);
                if (WebUtil.isBlank(cplb)){
                     sql +=" 产品目录信息的第 " +Integer.toString(i+1) +" 行的产品类型不允许为空" +
                                 ";<br> \r\n";
                     error_count++;
                }
                // The type name in column C must resolve to a code from the first sheet, and that
                // code must not be in ht_parent, so products attach only to leaf types.
                cplb_code = (String)ht_code.getIgnoreCase(cplb);
                if (WebUtil.isBlank(cplb_code)){
                     sql +=" 产品目录信息的第 " +Integer.toString(i+1) +" 行的产品类型 “"+cplb+"” 在产品类型中不存在,请检查是产品类型名称录入错误,还是未建立产品类型" +
                                 ";<br> \r\n";
                     error_count++;
                }else{
                    String ssftemp = (String) ht_parent.getIgnoreCase(cplb_code);
                    if(!WebUtil.isBlank(ssftemp)){
						 sql +=" 产品目录信息的第 " +Integer.toString(i+1) +" 行的产品类型不允许使用中间级产品类型，请使用末级分类" +
                                 ";<br> \r\n";
						 error_count++;
					}
                }
				String ggxh = ExcelCellReader.getCellText(sheet_cpfz, i, 3).trim();
				if (WebUtil.isBlank(ggxh)){
                     sql +=" 产品目录信息的第 " +Integer.toString(i+1) +" 行的规格型号不允许为空" +
                                 ";<br> \r\n";
                     error_count++;
                }
                String jldw = ExcelCellReader.getCellText(sheet_cpfz, i, 4).trim();
				if (WebUtil.isBlank(jldw)){
                     sql +=" 产品目录信息的第 " +Integer.toString(i+1) +" 行的计价单位不允许为空" +
                                 ";<br> \r\n";
                     error_count++;
                }
                String bzdw = ExcelCellReader.getCellText(sheet_cpfz, i, 10).trim();
                String hsl = ExcelCellReader.getCellText(sheet_cpfz, i, 11).trim();
				// Column K requires column L, but a value in L without K is accepted.
				if (WebUtil.isBlank(hsl) && !WebUtil.isBlank(bzdw)){
                     sql +=" 产品目录信息的第 " +Integer.toString(i+1) +" 行的大包装单位 录入后，必须录入 包装换算率" +
                                 ";<br> \r\n";
                     error_count++;
                }
                // Columns G and H are both required to hold numeric cells as judged by
                // hasNumericCell.
                if (!ExcelCellReader.hasNumericCell(sheet_cpfz, i, 6)) {
                     sql +=" 产品目录信息的第 " +Integer.toString(i+1) +" 行的参考成本价 不是数字" +
                                 ";<br> \r\n";
                     error_count++;
                }
                if (!ExcelCellReader.hasNumericCell(sheet_cpfz, i, 7)) {
                     sql +=" 产品目录信息的第 " +Integer.toString(i+1) +" 行的参考零售价 不是数字" +
                                 ";<br> \r\n";
                     error_count++;
                }
                if (error_count >=50){
                    throw new Exception(sql);
                }
            }
            // A value of 10 or less means no catalog row was read before the blank terminator.
            if(cpfz_row_count<=10){
                sql +=" 请录入产品目录" +
                        ";<br> \r\n";
            }
            String sz45, sz347, jjfs;
			// Any accumulated message, including errors from the type sheet, aborts here before
			// any statement is built.
			if(!WebUtil.isBlank(sql)){
				throw new Exception(sql);
			}

            //开始生成数据
            sql = "";
            // Only enabled child rows of the product-type option group are removed; each type row
            // is then inserted with id 239 followed by its code, the code as both value and order,
            // and the pinyin initials of the name as keyword.
            sql += "delete xt_option_code where enabled = '1' and group_name='产品类型' and ischild ='1' " + line_ending;
            PinyinInitials pinyin = new PinyinInitials();
            for (i = 6; i < row_count; i++) {
                sz45 = ExcelCellReader.getCellText(sheet_sx, i, 0).trim();
                cplxcode = (String)ht_code.getIgnoreCase(sz45);
                sql += "insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild,enabled,autokeyword)"+
                "values('239" + cplxcode +"','"+"产品类型','"+
                cplxcode +"','"+ escapeSql(sz45) +"','"+cplxcode +"','1','1','"+escapeSql(pinyin.convertToInitials(sz45))+"')" + line_ending;
            }
            sql +="delete  jc_chda  " + line_ending;
            sql +="delete  jc_ckchdz " + line_ending;
            for (i = 10; i <cpfz_row_count ; i++) {

                // The type code comes from ht_code via column C, already validated to exist.
                sz45 = ExcelCellReader.getCellText(sheet_cpfz, i, 2);//cplx
                cplxcode = (String)ht_code.getIgnoreCase(sz45);
                sz45 = ExcelCellReader.getCellText(sheet_cpfz, i, 12);
                // Blank columns M, N and Q get fixed default titles before OptionService maps them
                // to stored values in groups 010 and 241.
                if (WebUtil.isBlank(sz45)){
                    sz45 = "否";
                }
                sz45 = OptionService.lookupColumnValue("010",sz45);
                sz347 = ExcelCellReader.getCellText(sheet_cpfz, i, 13);
                if (WebUtil.isBlank(sz347)){
                    sz347 = "否";
                }
                sz347 = OptionService.lookupColumnValue("010",sz347);
                jjfs = ExcelCellReader.getCellText(sheet_cpfz, i, 16);//dwcbffdm  单位成本分摊法
                if (WebUtil.isBlank(jjfs)){
                    jjfs = "全月平均法";
                }
                jjfs = OptionService.lookupColumnValue("241",jjfs);
				Double db = Double.valueOf(ExcelCellReader.readCellDouble(sheet_cpfz, i, 5));
				// A zero read from column F is replaced by 0.17.
				if(db.doubleValue()==0){
					db = WebUtil.parseDoubleSafe("0.17");
				}

                // Each row gets a fresh id from generateSerialId; columns A to T are written in
                // the listed order, followed by a fixed chsx list and the literals 0 and 1, with
                // pinyin initials of column A as keyword.
                sql +="insert jc_chda (id,chbm,chmc,  chlx,      ggxh,       jldw,       sl,ckcbj,    cklsj,     tm,  zjm,     bzdw,       hsl,      xt_cpfz_sfpcgl, xt_cpfz_sfbzqgl,yjts,bzq, jjfs,cd,scs,bz,chsx,cgdhxe,enabled,autokeyword) values('"+
                WebUtil.generateSerialId()+"'"+
                ",'"+ escapeSql(ExcelCellReader.getCellText(sheet_cpfz, i, 0)) + "'"+
                ",'"+ escapeSql(ExcelCellReader.getCellText(sheet_cpfz, i, 1)) + "'"+
                ",'"+ cplxcode + "'"+
                ",'"+ escapeSql(ExcelCellReader.getCellText(sheet_cpfz, i, 3)) + "'"+
				",'"+ escapeSql(ExcelCellReader.getCellText(sheet_cpfz, i, 4)) + "'"+
                ",'"+ Double.toString(db.doubleValue()) + "'"+
                ",'"+ Double.toString(ExcelCellReader.readCellDouble(sheet_cpfz, i, 6)) + "'"+
                ",'"+ Double.toString(ExcelCellReader.readCellDouble(sheet_cpfz, i, 7)) + "'"+
				",'"+ escapeSql(ExcelCellReader.getCellText(sheet_cpfz, i, 8)) + "'"+
				",'"+ escapeSql(ExcelCellReader.getCellText(sheet_cpfz, i, 9)) + "'"+
				",'"+ escapeSql(ExcelCellReader.getCellText(sheet_cpfz, i, 10)) + "'"+
				",'"+ Double.toString(ExcelCellReader.readCellDouble(sheet_cpfz, i, 11)) + "'"+
                ",'"+ sz45 + "'"+
                ",'"+ sz347 + "'"+
                ",'"+ Integer.toString(ExcelCellReader.readCellInt(sheet_cpfz, i, 14)) + "'"+
				",'"+ Integer.toString(ExcelCellReader.readCellInt(sheet_cpfz, i, 15)) + "'"+
                ",'"+ jjfs + "'"+
				",'"+ escapeSql(ExcelCellReader.getCellText(sheet_cpfz, i, 17)) + "'"+
				",'"+ escapeSql(ExcelCellReader.getCellText(sheet_cpfz, i, 18)) + "'"+
				",'"+ escapeSql(ExcelCellReader.getCellText(sheet_cpfz, i, 19)) + "'"+
                ",'"+ ",001,002,003,004,"+ "'"+
                ",'0','1',"+
                "'"+ escapeSql(pinyin.convertToInitials(ExcelCellReader.getCellText(sheet_cpfz, i, 0))) +"')"
                + line_ending;
            }

            if (WebUtil.isBlank(sql)){
                throw new Exception("没有可以导入的数据！");
            }
            // Every delete and insert goes to the database as one CRLF-separated string in a
            // single executeUpdate call, so kc_kcspz is cleared in that same batch.
            sql += "delete kc_kcspz  " + line_ending;
            SqlUpdater.executeUpdate(sql);
            // The option cache has to be dropped after the batch so later lookups see the
            // rewritten product-type group.
            OptionService.clearCache(); //xt_option是缓存的
        }
    }


}
