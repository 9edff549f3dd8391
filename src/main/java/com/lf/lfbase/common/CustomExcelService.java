/*
 * Handles servlet requests for user-defined, spreadsheet-backed business modules: it exports query
 * results to XLS with jxl, imports uploaded XLS rows with POI, deletes import batches, and builds,
 * saves and removes column definitions. buildColumnTable shows the stored columns of a define, and
 * when there are none it first lets readDefineFile infer them from the format workbook and store
 * them. The page posts back to saveDefine, which applies the form flags, rewrites the column rows,
 * queues metadata SQL for a new table, regenerates the module, and imports the format file's own
 * rows through importRows. importUpload later reuses importRows for the table found through
 * xt_modul. No fields are kept; all shared state lives in tables such as xt_excel_define,
 * xt_excel_define_colume, xt_tables_define and the option tables.
 */
package com.lf.lfbase.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.lf.lfbase.create.BillScriptGenerator;
import com.lf.lfbase.create.BillTableDropper;
import com.lf.lfbase.create.SpecialDbScripts;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlRunner;
import com.lf.lfbase.util.Pager;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

/**
 * 自定义业务 处理
 */
public final class CustomExcelService {

	/*导出数据*/
	public static void exportData(HttpServletRequest request,HttpServletResponse rsp)throws Exception
	{

		// tempSqlId names a saved query. modul_id is resolved to a business table through
		// xt_modul, and the table is then resolved to its define id through xt_excel_define.
		String tempSqlId = request.getParameter("tempSqlId");
		String modul_id = request.getParameter("modul_id");

		String tableName = "";
		// Only the first value returned is used. A null or empty result leaves tableName blank,
		// which raises the exception below.
		String[]  rst =  SqlQuery.queryRows( "select table_name from xt_modul where id = '" + WebUtil.escapeSqlQuote(modul_id) + "'");
		if ( rst!= null && rst.length >0)
			tableName = rst[0];

		if ( WebUtil.isBlank(tableName) )
			throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");

		String cf_id = "";
		// If several defines share this table name, the first id returned is taken.
		rst =  SqlQuery.queryRows( "select id from xt_excel_define where table_name = '" + tableName + "'");
		if ( rst!= null && rst.length >0)
			cf_id = rst[0];

		if ( WebUtil.isBlank(cf_id) )
			throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");

		// The order of this list fixes both the SELECT list built below and the sheet's column
		// order, and the flat result array is read in steps of columns.size().
		ArrayList columns = ExcelColumnDefine.loadColumns(cf_id);

		// The saved entry holds the query text at index 0 and a page number at index 1. Any other
		// length ends the export with nothing written to the response.
		String[] sqlSheet  = SqlBackup.loadSqlBackup( tempSqlId);
		if(sqlSheet.length != 2)  return ;
		String sql = sqlSheet[0];

		// indexOf is case-sensitive, so only a lowercase "from" is found. A result of -1 or 0 is
		// rejected. Example: "select a from t where x" gives p = 9 and substring(14) = "t where
		// x", which skips "from" and the one character after it.
		int p = sql.indexOf("from");
		if ( p <= 0 )
			throw new Exception("查询结果丢失，请重新查询！");

		String fromClause = sql.substring(p + 4 + 1);
		// The original select list is replaced by every defined column qualified with tableName,
		// and the FROM tail is kept. Example: columns a and b on table t give "select top 100
		// percent t.a,t.b from <tail>".
		String sql2 = "select top 100 percent ";
		for( int i = 0 ; i < columns.size() ; i ++ )
		{
			if ( i > 0 )
				sql2 = sql2 + "," ;
			sql2 = sql2 + tableName + "." + ((ExcelColumnDefine)columns.get(i)).columnName + ""   ;
		}
		sql= sql2+" from " + fromClause;

		// Values come back flattened row by row. With 3 columns, record r occupies indexes 3r to
		// 3r+2.
		String[] resultSet = SqlQuery.queryRows(sql);

		OutputStream os =  rsp.getOutputStream();


		// The workbook writes straight into the response stream, so no bytes reach the client
		// until write() runs.
		WritableWorkbook wbook = Workbook.createWorkbook(os);
		WritableSheet wsheet = null;

			try{
				String displayText = "";

				// One size-10 font and format, with wrapping off, is reused for the header and the
				// text cells. Numeric cells are added without this format.
				WritableFont   writableFont   =   new   WritableFont(   WritableFont.createFont("宋体"),10);
				WritableCellFormat   cellFormat   =   new   WritableCellFormat(writableFont);
				cellFormat.setWrap(false);
				wsheet = wbook.createSheet("1111",0);

				// Row 0 holds each column's displayName, in list order.
				for( int i = 0 ; i < columns.size() ; i ++ )
				wsheet.addCell(new Label(i,0,((ExcelColumnDefine)columns.get(i)).displayName,cellFormat));

				int  row = 1;
				Label LabelTemp = new Label(0,1,"行号",cellFormat);
				jxl.write.Number numTemp = null;

				// Each outer step consumes one record of columns.size() values and fills one sheet
				// row, starting at row 1 below the headers.
				for( int i = 0 ; i < resultSet.length ; i=i+columns.size())
				{
					for( int j = 0 ; j < columns.size() ; j ++ )
					{
						displayText = resultSet[i+j];

						// For an option column, the raw stored value is turned into its display
						// text through the option source id that the table metadata records for
						// that field.
						if( ((ExcelColumnDefine)columns.get(j)).isOption.equalsIgnoreCase("1"))
						 displayText = OptionService.translateCodes(TableMetaUtil.getTableInfo(tableName).findField(((ExcelColumnDefine)columns.get(j)).columnName).itemOptionSourceId, resultSet[i+j]);


						// Types "2" and "6" are formatted to decimalNum places and written as
						// numeric cells; every other type becomes a text label. Integer.parseInt
						// throws if decimalNum is not an integer string.
						if (((ExcelColumnDefine)columns.get(j)).columnType.equalsIgnoreCase("2") || ((ExcelColumnDefine)columns.get(j)).columnType.equalsIgnoreCase("6"))
						{

							displayText = WebUtil.formatPlainDecimal(displayText, Integer.parseInt( ((ExcelColumnDefine)columns.get(j)).decimalNum ));
							numTemp = new jxl.write.Number(j,row ,WebUtil.parseDoubleSafe(displayText));
							wsheet.addCell(numTemp);
						}
						else
						{
							LabelTemp = new Label(j,row ,displayText,cellFormat);
							System.out.println(displayText);
							wsheet.addCell(LabelTemp);
						}
					}
					// Sheet row = record index + 1, because row 0 is the header.
					row ++;

				}
				// write() must run before close(). The finally block closes the workbook on
				// success and on failure, and a failure is printed and then rethrown to the
				// caller.
				wbook.write();
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				wbook.close();

			}



	}

	/*分页导出数据*/
	public static void exportDataPaged(HttpServletRequest request,HttpServletResponse rsp)throws Exception
	{

		// Same lookup chain as exportData. The difference is that only the saved page is fetched,
		// through SqlRunner.queryPage, instead of every row.
		String tempSqlId = request.getParameter("tempSqlId");
		String modul_id = request.getParameter("modul_id");

		String tableName = "";
		String[]  rst =  SqlQuery.queryRows( "select table_name from xt_modul where id = '" + WebUtil.escapeSqlQuote(modul_id) + "'");
		if ( rst!= null && rst.length >0)
			tableName = rst[0];

		if ( WebUtil.isBlank(tableName) )
			throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");

		String cf_id = "";
		rst =  SqlQuery.queryRows( "select id from xt_excel_define where table_name = '" + tableName + "'");
		if ( rst!= null && rst.length >0)
			cf_id = rst[0];

		if ( WebUtil.isBlank(cf_id) )
			throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");

		ArrayList columns = ExcelColumnDefine.loadColumns(cf_id);

		// The list configuration for tableName + "_list" supplies the page size. Integer.valueOf
		// throws if displayRowsPerPage is not numeric.
		String listId = tableName+"_list";

		ListModel listDefine = ConfigCache.getOrCreate(listId);

		// Pager here only carries the page number, page size, total count and page rows between
		// the steps below.
		Pager pager = new Pager();

		String[] sqlSheet  = SqlBackup.loadSqlBackup( tempSqlId);
		if(sqlSheet.length != 2)  return ;

		pager.pageSize = Integer.valueOf(listDefine.displayRowsPerPage);
		pager.pageMultiplier = 1;

		// The second saved element is the page the user was viewing; a blank value falls back to
		// page 1.
		String pageNo = sqlSheet[1];
		if(WebUtil.isBlank(pageNo)) pageNo = "1";

		String sql = sqlSheet[0];

		int p = sql.indexOf("from");
		if ( p <= 0 )
			throw new Exception("查询结果丢失，请重新查询！");

		String fromClause = sql.substring(p + 4 + 1);
		String sql2 = "select top 100 percent ";
		for( int i = 0 ; i < columns.size() ; i ++ )
		{
			if ( i > 0 )
				sql2 = sql2 + "," ;
			sql2 = sql2 + tableName + "." + ((ExcelColumnDefine)columns.get(i)).columnName + ""   ;
		}
		sql= sql2+" from " + fromClause;

		pager.currentPage = WebUtil.parseIntSafe(pageNo);
		// queryPage returns two arrays: [0][0] holds the total row count, and [1] holds the page
		// rows flattened, each record preceded by a row-number value.
		String[][] pageData = SqlRunner.queryPage(sql, pager.currentPage, pager.pageSize);
		pager.totalCount = WebUtil.parseIntSafe(pageData[0][0]);
		pager.extraArgs = pageData[1];

		OutputStream os =  rsp.getOutputStream();


		WritableWorkbook wbook = Workbook.createWorkbook(os);
		WritableSheet wsheet = null;

			try{
				String displayText = "";

				WritableFont   writableFont   =   new   WritableFont(   WritableFont.createFont("宋体"),10);
				WritableCellFormat   cellFormat   =   new   WritableCellFormat(writableFont);
				cellFormat.setWrap(false);
				wsheet = wbook.createSheet("1111",0);

				for( int i = 0 ; i < columns.size() ; i ++ )
				wsheet.addCell(new Label(i,0,((ExcelColumnDefine)columns.get(i)).displayName,cellFormat));

				int  row = 1;
				Label LabelTemp = new Label(0,1,"行号",cellFormat);
				jxl.write.Number numTemp = null;

				// 每条记录前有一个行号列
				for( int i = 0 ; i < pager.extraArgs.length ; i=i+columns.size()+1)
				{
					for( int j = 0 ; j < columns.size() ; j ++ )
					{
						// The stride is columns.size() + 1, and +1 skips the row number. Example
						// with 2 columns, data [n1,a1,b1,n2,a2,b2]: the second record starts at i
						// = 3 and reads indexes 4 and 5.
						displayText = (String)pager.extraArgs[i+j+1];

						if( ((ExcelColumnDefine)columns.get(j)).isOption.equalsIgnoreCase("1"))
						 displayText = OptionService.translateCodes(TableMetaUtil.getTableInfo(tableName).findField(((ExcelColumnDefine)columns.get(j)).columnName).itemOptionSourceId, (String)pager.extraArgs[i+j+1]);


						// Number handling matches exportData: types "2" and "6" become numeric
						// cells formatted to decimalNum places, and other types become labels.
						if (((ExcelColumnDefine)columns.get(j)).columnType.equalsIgnoreCase("2") || ((ExcelColumnDefine)columns.get(j)).columnType.equalsIgnoreCase("6"))
						{

							displayText = WebUtil.formatPlainDecimal(displayText, Integer.parseInt( ((ExcelColumnDefine)columns.get(j)).decimalNum ));
							numTemp = new jxl.write.Number(j,row ,WebUtil.parseDoubleSafe(displayText));
							wsheet.addCell(numTemp);
						}
						else
						{
							LabelTemp = new Label(j,row ,displayText,cellFormat);
							System.out.println(displayText);
							wsheet.addCell(LabelTemp);
						}
					}
					row ++;

				}
				// As in exportData, the workbook is closed in finally whether or not writing
				// succeeds, and any exception is rethrown after printing.
				wbook.write();
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				wbook.close();

			}



	}

	/**
	 *
	 *	  删除特定批号的业务记录
	 * @param request
	 */


	public static void deleteBatch(HttpServletRequest request) throws Exception
	{
		// A blank batch number is rejected before any database access.
		String delete_ph = request.getParameter("delete_ph");

		if  ( WebUtil.isBlank(delete_ph) )
			throw new Exception("按选择删除的批号");

		String modul_id = request.getParameter("modul_id");

		String tableName = "";
		String[]  rst =  SqlQuery.queryRows( "select table_name from xt_modul where id = '" + WebUtil.escapeSqlQuote(modul_id) + "'");
		if ( rst!= null && rst.length >0)
			tableName = rst[0];

		if ( WebUtil.isBlank(tableName) )
			throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");

		String nl = "\r\n";
		String sql = "";

		// The business table's batch column and the batch registry's group name are both tableName
		// + "_ph".
		String group_name = tableName+"_ph" ;
		String ph =  tableName+"_ph";
		// Two statements, separated by CRLF, go to SqlUpdater in one call. Example: table exb_abc
		// and batch 0001 give "delete exb_abc where exb_abc_ph ='0001'" followed by the delete of
		// the xt_excel_define_ph row with group_name 'exb_abc_ph' and ph '0001'.
		sql  = sql + "" +" delete " + tableName +
					" where "+ph+" ='"+ WebUtil.escapeSqlQuote(delete_ph)+"' "
					+ nl ;
		sql = sql +"delete xt_excel_define_ph where group_name = '" +
				group_name+"' and ph = '"+ WebUtil.escapeSqlQuote(delete_ph) + "'";

		SqlUpdater.executeUpdate(sql);


	}


	/**
	 * 导入数据
	 * 读取导入的EXCEL数据 导入业务表
	 * */
	public static void importUpload( HttpServletRequest request) throws Exception
	{

		// According to its comment, add_type chooses between adding and modifying. The value "2"
		// means the rows of an existing batch are replaced.
		String add_type = request.getParameter("add_type");//增加还是修改

		String replace_ph = request.getParameter("replace_ph");//替换批号

		// gswj is a file name relative to the upload folder under BillSettings.webRoot.
		String gswj = request.getParameter("gswj");//格式文件

		if  ( WebUtil.isBlank(gswj) )
			throw new Exception("按选择上传文件！");

		// Replacement mode needs a batch number. importRows then deletes that batch's old rows
		// before inserting the new ones.
		if  ( add_type.equalsIgnoreCase("2")  && WebUtil.isBlank(replace_ph))
			throw new Exception("按批修改,需要录入批号");

		String modul_id = request.getParameter("modul_id");

		String tableName = "";
		String[]  rst =  SqlQuery.queryRows( "select table_name from xt_modul where id = '" + WebUtil.escapeSqlQuote(modul_id) + "'");
		if ( rst!= null && rst.length >0)
			tableName = rst[0];

		if ( WebUtil.isBlank(tableName) )
			throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");

	 	HSSFWorkbook xwb = null;

		// File names that contain a parent-directory segment with either slash style are refused
		// before the path is joined.
		if  ( gswj.indexOf("../") >= 0 || gswj.indexOf("..\\") >= 0 )
			throw new Exception("上传文件名不正确，请重新上传！");

		String filDir = BillSettings.webRoot;
		String sourceFile = filDir + "/upload/" + gswj;

		//获得上传文件的工作表
		try {


			// Only an IOException is turned into the user-facing message. Any other exception from
			// POI propagates unchanged.
			POIFSFileSystem fs=new POIFSFileSystem(   new FileInputStream( sourceFile)); 	//fs传入要转换的文件流

			xwb=new HSSFWorkbook(fs);

		} catch (IOException e) {

			e.printStackTrace();
			throw new Exception("上传文件不存在或不是有效的EXCEL文件，请重新上传！");
		}

		// Only the first sheet of the workbook is imported.
		HSSFSheet sheet = xwb.getSheetAt(0);
		String bus_id = "";

		rst =  SqlQuery.queryRows( "select id from xt_excel_define where table_name = '" + tableName + "'");
		if ( rst!= null && rst.length >0)
			bus_id = rst[0];

		if ( WebUtil.isBlank(bus_id) )
			throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");

		ArrayList columns = ExcelColumnDefine.loadColumns(bus_id);

		// A blank replace_ph makes importRows generate a fresh batch number. A non-blank one makes
		// it delete and reload that batch.
		importRows(tableName, columns, sheet, UserLogin.currentUser(request), replace_ph);

	}



/**
 *	  保存新的格式定义，重新建单表，导入数据
 * @param request
 */

	public static void saveDefine(HttpServletRequest request) throws Exception
	{

			/*
			 * 重新计算、设置上传业务类型
			 *
			 * 先将用户在页面修改的设置全部读取到columns中去。
			 */
			String nl = " \r\n ";

			// id is the xt_excel_define id. The column list loaded here is the one stored earlier,
			// either by readDefineFile or by a previous save, and the form values change it in
			// memory only.
			String id = request.getParameter("id") ;
			ArrayList columns = ExcelColumnDefine.loadColumns( id );

			String defineName = "";
			String temp = "";
			// defineName is later used in option group names and as the display_name of the new
			// xt_tables row.
			String[] acc = SqlQuery.queryRows("select name from xt_excel_define where id = '" +WebUtil.escapeSqlQuote(id)+"'");

			if ( acc!= null && acc.length >0)
					defineName = acc[0];

			// Form field names are a prefix plus the column id, matching the inputs emitted by
			// buildColumnTable.
			for ( int i = 0 ; i < columns.size() ; i ++ )
			{
					String temp_col_id = ((ExcelColumnDefine)columns.get(i)).id;
					if (((ExcelColumnDefine)columns.get(i)).columnType.equalsIgnoreCase("2") || ((ExcelColumnDefine)columns.get(i)).columnType.equalsIgnoreCase("6") )
					{
							// The posted decimal count is applied only to types "2" and "6", after
							// going through parseIntSafe.
							temp =  request.getParameter("decimal_num_"+temp_col_id);
							((ExcelColumnDefine)columns.get(i)).decimalNum =  String.valueOf( WebUtil.parseIntSafe(temp)  ) ;

					}


					String oldItemType = ( (ExcelColumnDefine)columns.get(i)).itemType ;
					// The posted item type is only used to clear the stored one: when the page
					// sends none, a stored type is dropped. A posted value is not copied into the
					// column here.
					temp =  request.getParameter("item_type_"+temp_col_id);

					// 页面未选项目类型时清空原项目类型
					if  ( !WebUtil.isBlank(oldItemType)  &&   WebUtil.isBlank(temp)  )
						((ExcelColumnDefine)columns.get(i)).itemType = "" ;

				// An unchecked checkbox is not submitted, so absence of the parameter maps to "0"
				// and any non-blank value maps to "1". The same rule applies to unique, option and
				// sum.
				if  (  !WebUtil.isBlank( request.getParameter("is_required_"+temp_col_id)   ) )
					((ExcelColumnDefine)columns.get(i)).isRequired =   "1";
				else
					((ExcelColumnDefine)columns.get(i)).isRequired =   "0";

				if  (  !WebUtil.isBlank( request.getParameter("is_unique_"+temp_col_id)   ) )
					((ExcelColumnDefine)columns.get(i)).isUnique =   "1";
				else
					((ExcelColumnDefine)columns.get(i)).isUnique =   "0";

				if  (  !WebUtil.isBlank( request.getParameter("is_option_"+temp_col_id)   ) )
					((ExcelColumnDefine)columns.get(i)).isOption =   "1";
				else
					((ExcelColumnDefine)columns.get(i)).isOption =   "0";
				if  (  !WebUtil.isBlank( request.getParameter("is_required_sum_"+temp_col_id)   ) )
					((ExcelColumnDefine)columns.get(i)).isRequiredSum =   "1";
				else
					((ExcelColumnDefine)columns.get(i)).isRequiredSum =   "0";
			   }

				// After these four calls, at most one column per item type "1" to "4" keeps its
				// type, namely the first one in list order.
				clearDuplicateType(columns,"1");
				clearDuplicateType(columns,"2");
				clearDuplicateType(columns,"3");
				clearDuplicateType(columns,"4");

			// 产品名称和规格型号须同时存在
			boolean cp_mc=false,cp_mc_2=false;

			// Types "3" and "4" survive only as a pair. Example: if a type-3 column exists but no
			// type-4 column, the type-3 column's item type is cleared, and the reverse case is
			// handled the same way.
			for (int i = 0 ;i <columns.size();i++)
				if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("3"))
					cp_mc = true;
				else if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("4"))
					cp_mc_2 = true;


			if ( (cp_mc == true && cp_mc_2 == false ) || (cp_mc == false && cp_mc_2 == true ) )
			{
				for (int i = 0 ;i <columns.size();i++)
				if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("3") ||  ((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("4"))
					((ExcelColumnDefine)columns.get(i)).itemType = "";
			}

				// Typed columns get fixed column names. importRows relies on kh and gys, because
				// its final updates write those columns from kh_da and gys_da.
				for ( int i = 0 ; i < columns.size() ; i ++ )
				{
					if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("1"))
						((ExcelColumnDefine)columns.get(i)).columnName = "kh";
					else if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("2"))
						((ExcelColumnDefine)columns.get(i)).columnName = "gys" ;
					else if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("3"))
						((ExcelColumnDefine)columns.get(i)).columnName = "chmc" ;
					else if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("4"))
						((ExcelColumnDefine)columns.get(i)).columnName = "ggxh" ;
				}

				// The stored column rows are replaced as a whole: first deleted, then reinserted
				// from the edited list by buildInsertSql.
				SqlUpdater.executeUpdate("delete xt_excel_define_colume where fid = '" + WebUtil.escapeSqlQuote(id) + "'");

				ExcelColumnDefine.buildInsertSql(columns);

				 /*
				  * 新定义处理
				  * 先读EXCEL中的格式,保存配置,载入数据
				  */
				 HSSFWorkbook xwb = null;    //创建对Excel工作簿文件的引用

				 // The format file is read again here, so its data rows can be validated and
				 // imported into the table created below.
				 acc = SqlQuery.queryRows("select gswj from xt_excel_define where id = '" +WebUtil.escapeSqlQuote(id)+"'");
				 String path = acc[0];

				 String filDir = BillSettings.webRoot;
				 String filename = filDir + "/upload/" + path;

				 try {

					 POIFSFileSystem fs=new POIFSFileSystem(   new FileInputStream(filename)); 	//fs传入要转换的文件流

					 xwb=new HSSFWorkbook(fs);

				 } catch (IOException e) {

					 e.printStackTrace();
					 throw new Exception("格式文件无法读取,请修改该业务的自定义文件!");
				 }

					 // 创建对工作表的引用。
				 HSSFSheet sheet = xwb.getSheetAt(0);

					// 第一行为标题，从第二行开始取;第一列为空 整行为空
				 int lastRow = sheet.getLastRowNum()+1;

					// The row range is cut at the first row whose first cell is blank. Example:
					// rows 0 to 4 filled and row 5 blank give lastRow = 6, so the data loops run
					// over j = 1 to 5.
					for(int i=0;i<lastRow;i++)
					{
					 if (WebUtil.isBlank( ExcelCellReader.getCellText(sheet,i,0) ))
					 {
						 lastRow = i+1;
						 break;
					 }
				 }

					// Needs a header plus enough data rows: a blank first cell in row 1 gives
					// lastRow = 2, which is rejected.
					if(lastRow < 3) throw (new Exception("第一行为标题列,第二行后为内容,文件的格式不正确!"));


					String errMsg = "";

					// In the format file, required and unique columns must be non-blank in every
					// data row. Cell column i is read for list position i, so the list order must
					// match the sheet's column order. All failures are collected and reported
					// together.
					for ( int i = 0 ; i < columns.size() ; i ++ )
					{
					   if( ((ExcelColumnDefine)columns.get(i)).isRequired.equalsIgnoreCase("1") || ((ExcelColumnDefine)columns.get(i)).isUnique.equalsIgnoreCase("1"))
					   {
						   for ( int j = 1 ; j < lastRow ; j ++)
							{
								temp =  ExcelCellReader.getCellText(sheet, j , i);
								if (WebUtil.isBlank(temp))

									errMsg += "第" + String.valueOf(j+1) + "行的["+
										((ExcelColumnDefine)columns.get(i)).displayName + "]为空了，请修改上传格式文件的内容 或 修改列定义的不允许空和唯一性设置 ;<br> \r\n"
										;
							}
					   }
					}

					if  ( !WebUtil.isBlank(errMsg) )
						 throw (new Exception("定义上传文件列属性时，对不允许空和唯一性的列，要求首次上传文件中的相关列内容不允许空：<br> \r\n" + errMsg ));

					 temp = "";

					PinyinInitials  p = new PinyinInitials();

					String sql2 = "";

					String name = "";
					String[] rst  = SqlQuery.queryRows("select name from xt_excel_define where id  = '" + WebUtil.escapeSqlQuote(id) + "'" );
					if  ( rst.length < 1 )
						throw (new Exception("定义文件丢失,请重新建立自定义业务!"));
					else
						name = rst[0];

					// 先读相关的取得前几个字的拼音 简谱
					String table_name = "exb_" + p.convertToInitials(name).toLowerCase()   ;

					// The table name is "exb_" plus the lowercase pinyin initials of the define
					// name. Names longer than 10 characters keep their first 9. Example:
					// "exb_abcdefgh" (12 characters) becomes "exb_abcde". uniqueTableName may
					// change it further.
					int len = 10;
					if(table_name.length() > len)
						table_name = table_name.substring(0,len-1);

					table_name =  TableDefinition.uniqueTableName(table_name);
					// sql2 collects every metadata statement. None of them runs until the whole
					// batch is executed after any old table has been dropped.
					sql2 = sql2 + "update xt_excel_define set table_name = '"+table_name+"' where id = '" + WebUtil.escapeSqlQuote(id) + "'" + nl ;

					String temp_col_id = "";
					// item_code searches ids 1000 to 2999 in xt_option_code for one not yet used.
					// It is shared across columns and moved past each id taken. That matters
					// because the queued inserts in sql2 are not yet visible, so two option
					// columns in one save would otherwise get the same id.
					int item_code = 1000;

					 for( int i = 0 ; i < columns.size() ; i ++ )
					 {
						 if ( ((ExcelColumnDefine)columns.get(i)).isOption.equalsIgnoreCase("1"))
						 {
							 String option_group_id = "";
							 for ( ; item_code < 3000 ; item_code++ )
							 {
								 rst  = SqlQuery.queryRows("select id from xt_option_code where id = '" + String.valueOf(item_code) + "'" );
								 if ( rst == null || rst.length == 0 )
								 {
									 option_group_id = String.valueOf(item_code);
									 item_code ++;
									 break;
								 }

							 }
							 // When no free id is left, this column stops being an option column,
							 // and the break leaves the whole column loop, so no later column gets
							 // an option group either.
							 if ( WebUtil.isBlank(option_group_id) )
							 {
								 ((ExcelColumnDefine)columns.get(i)).isOption = "0";

								 break;
							 }

							 // The new serial id becomes the option source id and is kept in
							 // remark. Below, it is written as the column's item_option_source_id
							 // and selects "030" instead of "020".
							 temp = BillTemplateUtil.generateUniqueGroupName( defineName + "-" + ((ExcelColumnDefine)columns.get(i)).displayName);
							 temp_col_id = WebUtil.generateSerialId();
							 ((ExcelColumnDefine)columns.get(i)).remark = temp_col_id;

							 sql2 = sql2 + "  delete xt_option_group where id = '"  + option_group_id + "' " + nl ;
							 sql2 = sql2 + "  insert xt_option_group (id,group_name,template,sdzd)  values ('"  +
								option_group_id + "','" + temp  + "','4','1') " + nl ;

							 sql2 = sql2 + " delete xt_option_source where id = '"  + temp_col_id + "' " + nl ;

							 // The source reads xt_option_code rows whose group_name is the
							 // generated group name and whose ischild is '1'. Quotes inside the
							 // filter literal are doubled, because the filter is itself stored as
							 // a string.
							 sql2 = sql2 + " insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd,ifautoupload,autokeyword,if_must_end_node)values ('" +
								temp_col_id + "','" +  WebUtil.escapeSqlQuote(temp) +
								"','xt_option_code','code_value','code_title','code_order'" +
								 ",'" + "enabled = ''1'' and group_name=''" + WebUtil.escapeSqlQuote(temp) + "'' and ischild =''1'''" +
													 ",'1','0','4','1','0','"+WebUtil.escapeSqlQuote(temp)+"','0') " + nl;

							 // Every code whose id starts with the group id is removed, covering
							 // the parent row and its children. Then the parent row is inserted
							 // again with ischild '0'.
							 sql2 = sql2 + " delete xt_option_code where id like '" + option_group_id + "%' " + nl;
							 sql2 = sql2 +
								 " insert xt_option_code (id,group_name,ischild)values('" +
								 option_group_id + "','" +
								 WebUtil.escapeSqlQuote(temp) + "','0') " + nl;

							// Collects the distinct non-blank values of column i, compared
							// case-insensitively, in first-seen order and with first-seen
							// spelling.
							LowerCaseMap options = new LowerCaseMap();
						 	options.clear();

						 	ArrayList code_title = new ArrayList();
							code_title.clear();
						   	String code = "";
						 	//取得用户导入的数据项选项
							for ( int j = 1 ; j < lastRow ; j ++)
							{
								code =  ExcelCellReader.getCellText(sheet, j , i);

								if (WebUtil.isBlank(code))
									continue;

								if ( WebUtil.isBlank((String)options.getIgnoreCase( code) ) )
								{
									options.putIgnoreCase( code  ,code );
									code_title.add(code);

								}


							}

							for ( int j = 0 ; j < code_title.size() ; j++ )
							  {
								 String temp_1   = String.valueOf((j+1));
								 // Child codes are numbered from 1 and padded to 4 digits.
								 // Example: the third distinct value in group 1000 gets code_value
								 // and code_order "0003" and id "10000003".
								 temp_1 = WebUtil.repeatChar('0',4-temp_1.length()) + temp_1;

								 sql2 = sql2 +
								 " insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild) values ('" +
								 option_group_id + temp_1 + "','" +
								  WebUtil.escapeSqlQuote(temp) + "','" +
								  temp_1 + "','"+
								  WebUtil.escapeSqlQuote( (String)code_title.get(j))  + "','"+
								  temp_1 + "','1') "+ nl;
							  }

						 }
					 }
					// name_col of the new table is the first required column's name. If no column
					// is required, the first column's name is used.
					temp = ((ExcelColumnDefine)columns.get(0)).columnName;
					 for ( int i = 0 ; i < columns.size() ; i ++ )
					 {
							if ( ((ExcelColumnDefine)columns.get(i)).isRequired.equalsIgnoreCase("1"))
							{
								temp = ((ExcelColumnDefine)columns.get(i)).columnName;
								break;
							}
					 }


					 sql2 = sql2 + " delete xt_tables where table_name = '" + table_name + "' " + nl;

					 // The table name serves as both the id and the table_name of the xt_tables
					 // row. date_col is set to lrrq, which importRows fills with the import date.
					 sql2 = sql2 +
					 " insert into xt_tables (id,table_name ,display_name ,enabled_control,shbz ,jzbz ,jlbz ,zdbz ,autokeyword,jiezbz ,qykz ,name_col ,date_col ,log_cols ,ywybz,ywbm_col_title ,ywy_col_title,czbz ,cpfzhs ,hzbz ,gbbz ,hongzibz ,zycols ,type ,description)values('" +
					 table_name + "','" +
					 table_name + "','" +
					 WebUtil.escapeSqlQuote(defineName) + "',"+
							 "'0','0','0','1','0','0','0','" +
							 "','" + temp +"','lrrq','','0','','','0','','0','0','0','','245','') "+ nl;

					 sql2 = sql2 + " delete xt_tables_define where table_name = '"+table_name+"' "+ nl;


					 // One xt_tables_define row per column. Its id is table_name + columnName and
					 // its row_index is the list position. temp goes into bdxmlx: "020" by
					 // default, "030" for columns with an option source, and "130" for type "3".
					 // isOption fills is_list_filter.
					 for( int i = 0 ; i < columns.size() ; i ++ )
					 {
						     temp  = "020";
							if ( !WebUtil.isBlank( ((ExcelColumnDefine)columns.get(i)).remark ) )
								 temp =  "030";

							if ( ((ExcelColumnDefine)columns.get(i)).columnType.equalsIgnoreCase("3"))
								 temp  = "130";

							 sql2 = sql2 + "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword\t,is_required_sum ,upload_main_col_name\t,upload_main_col_title\t,upload_main_col_type\t,decimal_num\t,item_option_source_name\t,is_pyzj)values('"+
							 table_name + ((ExcelColumnDefine)columns.get(i)).columnName +"','"+
							 table_name + "','"+
							 String.valueOf(i) + "','"+
							 ((ExcelColumnDefine)columns.get(i)).columnName + "','"+
							 WebUtil.escapeSqlQuote(((ExcelColumnDefine)columns.get(i)).displayName) + "','"+
							 ((ExcelColumnDefine)columns.get(i)).columnType + "','','"+
							 ((ExcelColumnDefine)columns.get(i)).isRequired + "','"+
							 ((ExcelColumnDefine)columns.get(i)).isUnique + "',"+
							 "'0','0','0','0','','"+
							 ((ExcelColumnDefine)columns.get(i)).remark + "',"+
							 "'0','0','1','1','1','1','1','"+
							 ((ExcelColumnDefine)columns.get(i)).isOption + "','0','','1','','','',"+
							 "'" + temp + "','','',"+
							 "'"+ ((ExcelColumnDefine)columns.get(i)).isRequiredSum + "','','',"+
							 "'','"+((ExcelColumnDefine)columns.get(i)).decimalNum+"','','0')"+ nl ;
					 }

					 //业务批号定义

					 String ph_table_name = table_name+"_ph";
					 // The batch column gets an option source that lists ph values from
					 // xt_excel_define_ph under the group table_name + "_ph".
					 sql2 = sql2 + " delete xt_option_source where id = '" + ph_table_name + "' " + nl;


					 sql2 = sql2 + " insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd,ifautoupload,autokeyword,if_must_end_node)values ('" +
					 ph_table_name + "','" +  ph_table_name +
					 "','xt_excel_define_ph','ph','ph','ph'" +
						 ",' group_name=''" + ph_table_name + "'' ','1','1','0','1','0','','0') " + nl;


					 // The batch column's definition uses row_index 1000, which places it after
					 // the ordinary columns, and it is marked required.
					 sql2 = sql2 +	"insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword\t,is_required_sum ,upload_main_col_name\t,upload_main_col_title\t,upload_main_col_type\t,decimal_num\t,item_option_source_name\t,is_pyzj)values('"+
									 ph_table_name  + "100" +"','"+
									 table_name + "','"+
									 String.valueOf(1000) + "','"+
									 ph_table_name + "','"+
									 "导入批号" + "','"+
									 "1" + "','','"+
									 "1" + "','"+
									 "0" + "',"+
									 "'0','0','0','0','','"+
									 ph_table_name + "',"+
									 "'0','0','1','1','1','1','1','1','0','','1','','','',"+
									 "'030','','',"+
									 "'0','','',"+
									 "'','','','0')"+ nl ;


					 //先设置客户和供应商信息
					 for( int i = 0 ; i < columns.size() ; i ++ )
					 {
								// A type-"1" column adds two definitions: khbh at row_index i*10+1
								// and a hidden kh_id at i*10+2. Example: a column at position 3
								// gives 31 and 32. If a user column is already displayed as 客户编号,
								// the khbh label gets the 系统 prefix and is hidden.
								if ( ((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("1"))
								{
										temp = temp_col_id = "客户编号";
										String is_sdzd = "0";
										if ( ExcelColumnDefine.containsDisplayName(temp_col_id,columns) )
												{
											 is_sdzd = "1";
											 temp_col_id = "系统" +temp_col_id;
												}


									  sql2 = sql2 +
											 "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword\t,is_required_sum ,upload_main_col_name\t,upload_main_col_title\t,upload_main_col_type\t,decimal_num\t,item_option_source_name\t,is_pyzj)values('"+
											 table_name  + "khbh" +  "','"+
											 table_name + "','"+
											 String.valueOf(i*10+1) + "','"+
											 "khbh" + "','"+
											 temp_col_id + "','"+
												((ExcelColumnDefine)columns.get(i)).columnType + "','','"+
											 "0" + "','"+
											 "0" + "',"+
											 "'0','0','1','"+is_sdzd+"',"+
											 "'','','0','0',"+
											 "'1','1','1','1','1','1','0','','1','','','',"+
											 "'','','',"+
											 "'0','','',"+
											 "'','2','','0')"+ nl ;

												temp_col_id = "kh_id";

												 sql2 = sql2 +
														 "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword\t,is_required_sum ,upload_main_col_name\t,upload_main_col_title\t,upload_main_col_type\t,decimal_num\t,item_option_source_name\t,is_pyzj)values('"+
														 table_name  + temp_col_id   +  "','"+
														 table_name + "','"+
														 String.valueOf(i*10+2) + "','"+
														 temp_col_id + "','"+
														 "客户id" + "','"+
														 ((ExcelColumnDefine)columns.get(i)).columnType + "','','"+
														 "0" + "','"+
														 "0" + "',"+
														 "'0','0','0','1',"+
														 "'','','0','0',"+
														 "'1','1','1','1','1','1','0','','1','','','',"+
														 "'','','',"+
														 "'0','','',"+
														 "'','2','','0')"+ nl ;


								 }
								 else if (  ( (ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("2") )
								 {
											// Same pattern for a type-"2" column: gysbh, with the
											// 系统 prefix and hidden when the display name is
											// already taken, plus a hidden gys_id.
											temp = temp_col_id = "供应商编号";
											String is_sdzd = "0";
											if ( ExcelColumnDefine.containsDisplayName(temp_col_id,columns)  )
											{
											   is_sdzd = "1";
											   temp_col_id = "系统" +temp_col_id;
											}


											sql2 = sql2 +
											 "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword\t,is_required_sum ,upload_main_col_name\t,upload_main_col_title\t,upload_main_col_type\t,decimal_num\t,item_option_source_name\t,is_pyzj)values('"+
											 table_name  + "gysbh" +  "','"+
											 table_name + "','"+
											 String.valueOf(i*10+1) + "','"+
											 "gysbh" + "','"+
											 temp_col_id + "','"+
												((ExcelColumnDefine)columns.get(i)).columnType + "','','"+
											 "0" + "','"+
											 "0" + "',"+
											 "'0','0','1','" + is_sdzd + "',"+
											 "'','','0','0',"+
											 "'1','1','1','1','1','1','0','','1','','','',"+
											 "'','','',"+
											 "'0','','',"+
											 "'','2','','0')"+ nl ;

												temp_col_id = "gys_id";

												 sql2 = sql2 +
														 "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword\t,is_required_sum ,upload_main_col_name\t,upload_main_col_title\t,upload_main_col_type\t,decimal_num\t,item_option_source_name\t,is_pyzj)values('"+
														 table_name  + temp_col_id   +  "','"+
														 table_name + "','"+
														 String.valueOf(i*10+2) + "','"+
														 temp_col_id + "','"+
														 "供应商id" + "','"+
														 ((ExcelColumnDefine)columns.get(i)).columnType + "','','"+
														 "0" + "','"+
														 "0" + "',"+
														 "'0','0','0','1',"+
														 "'','','0','0',"+
														 "'1','1','1','1','1','1','0','','1','','','',"+
														 "'','','',"+
														 "'0','','',"+
														 "'','2','','0')"+ nl ;
								 }

								 else if (  ( (ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("3") )
								 {

												 // A type-"3" column adds only a hidden ch_id
												 // definition. A type-"4" column adds nothing extra.
												 temp_col_id = "ch_id";

												 sql2 = sql2 +
														 "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword\t,is_required_sum ,upload_main_col_name\t,upload_main_col_title\t,upload_main_col_type\t,decimal_num\t,item_option_source_name\t,is_pyzj)values('"+
														 table_name  + temp_col_id   +  "','"+
														 table_name + "','"+
														 String.valueOf(i*10+2) + "','"+
														 temp_col_id + "','"+
														 "产品id" + "','"+
														 ((ExcelColumnDefine)columns.get(i)).columnType + "','','"+
														 "0" + "','"+
														 "0" + "',"+
														 "'0','0','0','1',"+
														 "'','','0','0',"+
														 "'1','1','1','1','1','1','0','','1','','','',"+
														 "'','','',"+
														 "'0','','',"+
														 "'','2','','0')"+ nl ;
								 }

					 }


					temp = "";
					SqlUpdater.executeUpdate("exec adjust_menu_tree_of_one_branch  '245100'");

					// Takes the next six-digit menu id that starts with 245 as max + 1. Example:
					// max 245107 gives 245108. Past 245999 the query returns 0 and the save is
					// refused.
					rst =   SqlQuery.queryRows("select case when  convert (int, max(id))+1 >245999 then 0 else  convert (int, max(id))+1 end  from xt_menu_tree where id like '245%' and len(id) = 6");
					String tmp_modul_id = rst[0];

					if(tmp_modul_id.equalsIgnoreCase("0"))
						throw new Exception("你超过了可以定义的最多自定义业务数量，请删除一部分无用的自定义业务，再添加!") ;

										// Computed after the option loop, so a column reset
										// because ids ran out does not count as an option column
										// for the generator.
										boolean is_option = false;
					 for( int i = 0 ; i < columns.size() ; i ++ )
					 {
											if ( ((ExcelColumnDefine)columns.get(i)).isOption.equalsIgnoreCase("1"))
											{
													is_option = true;
													break;
											}
					 }


					//判断表是否存在如存在执行删除存储过程
					rst = SqlQuery.queryRows("select * from view_yw_table_type where table_name='" + table_name + "'");
					if(rst != null && rst.length>0)
						BillTableDropper.dropBillTables(table_name, true, true, true, false);

					 // The metadata batch runs after the drop and before the generator is called
					 // for the new table and module id.
					 SqlUpdater.executeUpdate(sql2) ;

					  BillScriptGenerator g = new BillScriptGenerator();

					 g.generate(table_name,tmp_modul_id,true,is_option,false);

					 // The list print module of the table and its permission rows in xt_qxz_qx are
					 // removed.
					 temp =  table_name + "_listPrintModul";

					 SqlUpdater.executeUpdate("delete xt_modul where id = '"+temp+"'");
					 SqlUpdater.executeUpdate("delete xt_qxz_qx where modul_id = '"+temp+"'");

					 SqlUpdater.executeUpdate("update xt_list_filter_item set item_type = '031'  where list_id = '"+
					 table_name  +  "_list' and table_col_name = '" + table_name+"_ph'");

					 // Both SQL parts from buildModulSql run here, while deleteDefine runs only
					 // the first. Afterwards, the format file's own data rows are imported as the
					 // table's first batch with a generated batch number.
					 String[] sql_2  =  ExcelColumnDefine.buildModulSql( table_name , id);
					 SqlUpdater.executeUpdate( sql_2[0] + sql_2[1] );

					// 最后再导入数据
					importRows(table_name,columns,sheet,UserLogin.currentUser(request),"");


	   }




/**
 *	  导入数据 更新数据
 */
	private static void importRows(String tableName,ArrayList columns,HSSFSheet sheet,UserLogin user,String ph)throws Exception
	{

		// getLastRowNum is zero-based, so +1 gives the row count. A result below 2 means the sheet
		// has no data row.
		int lastRow = sheet.getLastRowNum() + 1;
		if(lastRow < 2) throw new Exception("第一行为标题列,第二行后为内容;文件必须包含标题和内容,请修改该业务的自定义文件!");

		// Same cut-off as in saveDefine: the first row whose first cell is blank ends the range,
		// and that row itself stays inside it.
		for(int i=0;i<lastRow;i++)
		{
			 if (WebUtil.isBlank( ExcelCellReader.getCellText(sheet,i,0) ) )
			 {
			   	 lastRow = i+1;
				 break;
			 }
		}

		// Reached only when row 0's first cell is blank, because i = 0 gives lastRow = 1.
		if(lastRow < 2) throw new Exception("第一列为重要信息列,不允许为空!");

		int columnCounts = columns.size();
		String errMsg = "";
		String temp = "";

		//核对标题是否一致
		for (int i=0 ; i<columnCounts ; i++)
		{
			// Header cell i must equal column i's displayName, ignoring case. Sheet columns beyond
			// columns.size() are not checked.
			temp =  ExcelCellReader.getCellText(sheet, 0, i);

			if (WebUtil.isBlank(temp) || !temp.equalsIgnoreCase( ((ExcelColumnDefine)columns.get(i)).displayName))
				throw new Exception( "[" +   ((ExcelColumnDefine)columns.get(i)).displayName + "]在上传文件的第一行中不存在，你上传文件的格式不正确，请重新上传！");
		}

		// 客户列：按客户简称或全称取得客户id
		ArrayList arrKhId = new ArrayList();

		for (int i=0 ; i<columnCounts ; i++)
		{
			// Only the first type-"1" column is resolved, because of the break. kh_da maps both
			// khjc and khqc to the id, ignoring case. arrKhId gets one entry per data row, "" for
			// a blank cell, so entry j-1 belongs to sheet row j. An unknown name queues an error
			// and still adds its empty lookup result.
			if (  ( (ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("1") )
			{

				LowerCaseMap khMap = new LowerCaseMap();
				String sql = "select khjc,id from kh_da union select khqc,id from kh_da ";

				String[] acc = SqlQuery.queryRows(sql);
				for( int j = 0 ; j < acc.length/2 ; j++ )
					khMap.putIgnoreCase( acc[2*j] , acc[2*j+1]);

				acc = null;
				for ( int j = 1 ; j < lastRow ; j ++)
				{
					temp =  ExcelCellReader.getCellText(sheet, j , i);
					if (WebUtil.isBlank(temp))
					{
						arrKhId.add("");
						continue;
					}

					String khId = (String)khMap.getIgnoreCase(temp);
					if (WebUtil.isBlank(khId))
						errMsg += "["+temp+"]还没有建立，请先建立相关的客户档案;<br> "+ "\r\n";
					arrKhId.add(khId) ;
				}
				break;
			}
		}

		ArrayList arrGysId = new ArrayList();
		for (int i=0 ; i<columnCounts ; i++)
		{
			 // Same resolution for the first type-"2" column, using gysjc and gysqc from gys_da,
			 // and filling arrGysId in the same row-aligned way.
			 if (  ( (ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("2") )
			 {
						LowerCaseMap gysMap = new LowerCaseMap();
						String sql = " select gysjc,id from gys_da union select gysqc,id from gys_da ";

						String[] acc = SqlQuery.queryRows(sql);
						for( int j = 0 ; j < acc.length/2 ; j++ )
							gysMap.putIgnoreCase( acc[2*j] , acc[2*j+1]);
						acc = null;
						for ( int j = 1 ; j < lastRow ; j ++)
						{

							temp =  ExcelCellReader.getCellText(sheet, j , i);

									if (WebUtil.isBlank(temp))
									{
										arrGysId.add("");
										continue;
									}

									String gysId = (String)gysMap.getIgnoreCase(temp) ;
									if (WebUtil.isBlank(gysId))
										errMsg += "["+temp+"]还没有建立，请先建立相关的供应商档案;<br> "+ "\r\n";
									arrGysId.add(gysId) ;

						}

					break;
			}
		}

		// 必录或唯一列不允许为空
		for (int i=0 ; i<columnCounts ; i++)
		{
			// Every data row of a required or unique column must be non-blank. Messages report the
			// one-based sheet row (j + 1).
			if ( ((ExcelColumnDefine)columns.get(i)).isRequired.equalsIgnoreCase("1") ||
					((ExcelColumnDefine)columns.get(i)).isUnique.equalsIgnoreCase("1"))
			{
				for ( int j = 1 ; j < lastRow ; j ++)
				{
						temp =  ExcelCellReader.getCellText(sheet, j , i);

						if (WebUtil.isBlank(temp))
							errMsg += "第"+ (String.valueOf(j+1)) +"行的["+
							((ExcelColumnDefine)columns.get(i)).displayName + "]为空了，请修改上传文件的内容;<br> "+"\r\n";
				}
			}
		}

		ArrayList arrChId = new ArrayList();
		int lastLieNo = 0;
		int lastLie2No = 0;
		boolean hasNameColumn =false ,hasSpecColumn = false;
		// The last column of each of types "3" and "4" is remembered. Product ids are resolved
		// only when both exist.
		for (int i=0 ; i<columns.size() ; i++)
		{
			if (  ( (ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("3") )
			{

				lastLieNo = i;
				hasNameColumn = true;
			}
			else if (  ( (ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("4") )
			{
				hasSpecColumn = true;
				lastLie2No = i;
			}
		}

		if(hasNameColumn && hasSpecColumn)
		{
		 		LowerCaseMap ch_mc = new LowerCaseMap();
					String sql = " select distinct chmc+ggxh ,id from jc_chda ";
					String[] acc = SqlQuery.queryRows(sql);
					for( int j = 0 ; j < acc.length/2 ; j++ )
						ch_mc.putIgnoreCase( acc[2*j] , acc[2*j+1]);

					for ( int j = 1 ; j < lastRow ; j ++)
					{
							// The two cell texts are joined and matched against chmc+ggxh.
							// Example: "Bolt" and "M8" look up "BoltM8". A blank join adds "",
							// which keeps arrChId aligned with the rows.
							if ( WebUtil.isBlank(temp =  ( ExcelCellReader.getCellText(sheet, j , lastLieNo) +ExcelCellReader.getCellText(sheet, j , lastLie2No) )))
							{
								arrChId.add("");
								continue;
							}

							String chId = (String)ch_mc.getIgnoreCase(temp) ;
							if (WebUtil.isBlank(chId))
								errMsg += "["+temp+"]还没有建立，请先建立相关的产品目录;<br> "+ "\r\n";
							arrChId.add(chId) ;

					}

		 }


		// All lookup and required-field errors are thrown together before any SQL is built, so a
		// failing check writes nothing.
		if ( !WebUtil.isBlank(errMsg))
	          throw new Exception(errMsg);

		String sql  = "";
		String group_name = tableName+"_ph" ;
		String ph_name =  tableName+"_ph";

		// A fresh import gets a new batch number from generatePh. A replacement starts the
		// statement batch with a delete of that batch's existing rows.
		if  ( WebUtil.isBlank(ph)  )
			ph = ExcelColumnDefine.generatePh(group_name);
		else // 按批修改时先删除该批次原有记录
		{
			sql  = sql + "" +" delete " + tableName +
						" where "+ph_name+" ='"+ WebUtil.escapeSqlQuote(ph) + "' "
						+ "\r\n" ;
		}

		// 计算 和 取得系数更新SQL
		for (int i=0 ; i<columnCounts ; i++)
		{
			// For an option column, the option_name of the source linked in xt_tables_define
			// doubles as the group_name of its codes. The column's options map is reloaded from
			// the child codes, title mapped to value.
			if ( ((ExcelColumnDefine)columns.get(i)).isOption.equalsIgnoreCase("1"))
			{

				String option_source_id = "";
				String[] acc = SqlQuery.queryRows("select top 1 option_name from xt_option_source  where id = (select top 1 item_option_source_id from xt_tables_define  where table_name = '"+
					tableName+"' and colume_name = '"+((ExcelColumnDefine)columns.get(i)).columnName + "') ");
				if ( acc!= null && acc.length  > 0)
					option_source_id = acc[0];

				String option_group_id = "";
				acc = SqlQuery.queryRows( "select top 1 id from xt_option_group where  group_name = '"+option_source_id+"'");
				option_group_id = acc[0];

				((ExcelColumnDefine)columns.get(i)).options.clear();
				acc = SqlQuery.queryRows( "select code_title,code_value  from xt_option_code where ischild= '1' and group_name = '"+option_source_id+"'");

				for (int j=0;j < acc.length/2;j ++)
					((ExcelColumnDefine)columns.get(i)).options.putIgnoreCase( acc[2*j]  ,acc[2*j+1]);

				// New titles continue the numbering after the existing children. Example: 5
				// existing codes give the first unseen value "0006" and id group id + "0006", and
				// the map is updated so a later repeat reuses it.
				int item_count = acc.length/2;

				// 只有非空的数据项才能进入系数表
				for ( int j = 1 ; j < lastRow ; j ++)
				{
						temp =  ExcelCellReader.getCellText(sheet, j , i);

						if (WebUtil.isBlank(temp))
							continue;

						 if ( WebUtil.isBlank((String)((ExcelColumnDefine)columns.get(i)).options.getIgnoreCase( temp ) ))
						 {
							 String temp_1  = String.valueOf((item_count+1));
							 temp_1 = WebUtil.repeatChar('0',4-temp_1.length()) + temp_1;

							 ((ExcelColumnDefine)columns.get(i)).options.putIgnoreCase( temp  ,temp_1 );
							 item_count ++;

							 sql = sql +
							 " insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild) values ('" +
							  option_group_id + temp_1+ "','" +
							  WebUtil.escapeSqlQuote(option_source_id) + "','" +
							  temp_1 + "','"+
							  WebUtil.escapeSqlQuote(temp)  + "','"+
							  temp_1 + "','1') "+ "\r\n";
						 }
				}

			}
		}



		String zzr = user.userId;
		String zzr_name = user.userName;
		String zzr_date = WebUtil.today();

		// Column order: id, lrr, lrbm, lrrq, the batch column, the defined columns in list order,
		// then kh_id, gys_id and ch_id only when that lookup produced entries. The values below
		// follow the same order.
		String sql3 = "insert "+ tableName +" (id,lrr,lrbm,lrrq";

		sql3 = sql3+","+ph_name;

		for (int i=0 ; i<columns.size() ; i++)
		{
			sql3 = sql3+","+((ExcelColumnDefine)columns.get(i)).columnName;
		}

		if (arrKhId.size() > 0 )
			sql3 = sql3+",kh_id";
		if (arrGysId.size() > 0 )
			sql3 = sql3+",gys_id";
		if (arrChId.size() > 0 )
			sql3 = sql3+",ch_id";
		sql3 = sql3+")values(";

		String sql4 = "";
		// 唯一列的删除语句，放在插入语句之前执行
		String uniqueDeleteSql = "";

		// sql4 starts from everything accumulated in sql, and sql is then set to sql4, so after
		// the loop sql holds the batch delete, the option code inserts and one insert per data
		// row, in that order.
		for (int j = 1 ; j < lastRow ; j ++)
		{
			sql4 =  sql + sql3 + "'"+WebUtil.generateSerialId() +"','" + zzr + "','"+
							zzr_name+"','"+zzr_date + "','" + WebUtil.escapeSqlQuote(ph)+"'"  ;
			for (int i=0 ; i<columnCounts ; i++)
			{

				temp =  ExcelCellReader.getCellText(sheet, j , i);
				// Option cells are stored as their code_value, and numeric types as the text form
				// of parseDoubleSafe's result. Every value is quote-escaped.
				if (!WebUtil.isBlank(temp) && ((ExcelColumnDefine)columns.get(i)).isOption.equalsIgnoreCase("1"))
					temp = (String)((ExcelColumnDefine)columns.get(i)).options.getIgnoreCase(temp);

				if ((((ExcelColumnDefine)columns.get(i)).columnType.equalsIgnoreCase("2") || ((ExcelColumnDefine)columns.get(i)).columnType.equalsIgnoreCase("6")) && WebUtil.isBlank( (temp=String.valueOf(WebUtil.parseDoubleSafe(temp)) )))
					temp = "0";

				sql4 = sql4 + ",'" + WebUtil.escapeSqlQuote(temp) +"'" ;

				// For each unique column, a delete of existing rows with the same value is queued.
				// These deletes run before everything else, so an imported row replaces an older
				// row that has that value.
				if (((ExcelColumnDefine)columns.get(i)).isUnique.equalsIgnoreCase("1"))
				  uniqueDeleteSql = uniqueDeleteSql +" delete " + tableName + " where "+((ExcelColumnDefine)columns.get(i)).columnName+" ='"+
					  WebUtil.escapeSqlQuote(temp)+"' "+"\r\n" ;

			}

			// Lookup ids are taken by row: sheet row j uses entry j-1.
			if (arrKhId.size() > 0 )
			  sql4 = sql4+",'"+(String)arrKhId.get(j-1) + "'";
			if (arrGysId.size() > 0 )
			  sql4 = sql4+",'"+(String)arrGysId.get(j-1) + "'";

			if (arrChId.size() > 0 )
			  sql4 = sql4+",'"+(String)arrChId.get(j-1) + "'";

			sql = sql4 +") "+"\r\n" ;
		}

		// After the inserts, kh and khbh are filled from kh_da through kh_id, and gys and gysbh
		// from gys_da through gys_id.
		if (arrKhId.size() > 0 )
		  sql = sql + "update " +
			  	tableName + " set kh = kh_da.khqc ,khbh = kh_da.khbh from kh_da where " +
			  			tableName + ".kh_id = kh_da.id " + "\r\n";
		if (arrGysId.size() > 0 )
			sql = sql + "update " +
				tableName + " set gys = gys_da.gysqc ,gysbh = gys_da.gysbh from gys_da where " +
						tableName + ".gys_id = gys_da.id " + "\r\n";

		// Everything goes in one call: unique-value deletes first, then the batch delete, option
		// codes, row inserts and name updates.
		SqlUpdater.executeUpdate(uniqueDeleteSql + sql );

	}



	/**
	 * 删除业务定义
	 * @param request
	 * @throws Exception
	 */

	public static void deleteDefine(HttpServletRequest request)  throws Exception
   {
								// The define's column rows, table_name, batch option source, batch
								// registry and option groups are removed in one batch. The module
								// SQL, the special script and the table drop follow.
								String nl = " \r\n ";

					String id = request.getParameter("id") ;

					ArrayList columns = ExcelColumnDefine.loadColumns( id );

								String sql  = "";
								sql = sql + "delete xt_excel_define_colume where fid = '" + WebUtil.escapeSqlQuote(id) + "'"+ nl;

								String[] acc =  SqlQuery.queryRows(  "select table_name from xt_excel_define where id = '" + WebUtil.escapeSqlQuote(id) + "'" );

								  String table_name = acc[0];
								  String ph_name =  table_name+"_ph";


								 sql = sql + "update xt_excel_define set table_name = '' where id = '" + WebUtil.escapeSqlQuote(id) + "'" + nl ;
								 sql = sql + " delete xt_option_source where id = '" + ph_name + "' " + nl;
								 sql = sql + " delete xt_excel_define_ph where group_name = '" + ph_name + "' " + nl;

								String group_id = "";
								//   取得可选项系数列表
								for (int i=0 ; i<columns.size() ; i++)
								{
									// The option_name of the source linked to this column names
									// its group, its source and its codes, so one value drives all
									// three deletes.
									if ( ((ExcelColumnDefine)columns.get(i)).isOption.equalsIgnoreCase("1"))
									{
											group_id = "";

											acc = SqlQuery.queryRows("select top 1 option_name from xt_option_source  where id = (select top 1 item_option_source_id from xt_tables_define  where table_name = '"+
												table_name+"' and colume_name = '"+((ExcelColumnDefine)columns.get(i)).columnName + "') ");
											if ( acc!= null && acc.length  > 0)
												group_id = acc[0];

										  ((ExcelColumnDefine)columns.get(i)).remark = group_id;
										sql = sql + "  delete xt_option_group where group_name = '" + group_id + "' " + nl ;
										sql = sql + " delete xt_option_source where option_name = '" + group_id + "' " + nl ;
										sql = sql + " delete xt_option_code where group_name = '" + group_id + "' " + nl ;
									}
								}

								 // Only the first part of buildModulSql runs here, appended to the
								 // same batch.
								 String[] sqlT = ExcelColumnDefine.buildModulSql( table_name, id);

								 sql = sql + sqlT[0];

								 SqlUpdater.executeUpdate( sql);

								// The special script is looked up by the name "[" + table +
								// "]特殊挂接".
								SpecialDbScripts.deleteScriptByName("[" + table_name + "]特殊挂接");
								//判断表是否存在如存在执行删除存储过程
								acc = SqlQuery.queryRows("select * from view_yw_table_type where table_name='" + table_name + "'");
								// The table is dropped only if view_yw_table_type still lists it,
								// and only after the metadata statements have run.
								if(acc != null && acc.length>0)
									BillTableDropper.dropBillTables(table_name, true, true, true, false);

   }


	/**
	 * 建立一个HTML表格化自定义定义列
	 * @param request
	 * @return
	 */


	public static String buildColumnTable(HttpServletRequest request)  throws Exception
	{

				// Returns an HTML table whose inputs are named as saveDefine expects. With no
				// stored columns, readDefineFile infers and stores them, and they are loaded
				// again.
				String id = request.getParameter("id") ;
				ArrayList columns = ExcelColumnDefine.loadColumns( id );

				// 尚无列定义时先从格式文件读取
				if(columns.size() == 0)
				{
					readDefineFile(request);
					columns = ExcelColumnDefine.loadColumns( id );

				}

				String temp = "";

				String nl = "\r\n";

				 String returnValue = "<table class=\"list_result_table\"  border=\"0\" >" + nl;

					for(int i=0;i<columns.size();i++)
					{
						// The header row is repeated before columns 0, 10, 20 and so on, which
						// keeps long lists readable.
						if(i % 10==0)
						{
							returnValue = returnValue + "<tr class='list_result_title_tr'>" + nl;
							returnValue = returnValue + "          <td  align='center' nowrap  width='15%'> 列名称  </td> " + nl;
							returnValue = returnValue + "          <td  align='center' nowrap  width='15%'> 数据类型  </td> " + nl;
							returnValue = returnValue + "          <td  align='center' nowrap  width='10%'> 小数位数  </td> " + nl;

							returnValue = returnValue + "          <td  align='center' nowrap  width='10%'> 项目类型  </td> " + nl;
							returnValue = returnValue + "          <td  align='center' nowrap  width='10%'> 必录项  </td> " + nl;
							returnValue = returnValue + "          <td  align='center' nowrap  width='10%'> 唯一项  </td> " + nl;
							returnValue = returnValue + "          <td  align='center' nowrap  width='10%'> 下拉选项   </td> " + nl;
							returnValue = returnValue + "          <td  align='center' nowrap  width='10%'> 合计项  </td> " + nl;
							returnValue = returnValue + "\t\t</tr>" + nl;
						}

							returnValue = returnValue + "\t\t\t<tr >" + nl;

							temp = "list_result_td00" ;

							returnValue = returnValue + "\t\t\t\t<td  nowrap  class=" + "'" + temp + "'" + " >" ;
							// The display name is HTML-escaped, and the column type is shown
							// through option source "011".
							returnValue = returnValue + escapeHtml(((ExcelColumnDefine)columns.get(i)).displayName) ;
							returnValue = returnValue  + "&nbsp;</td>"+ nl;

							temp = "list_result_td01" ;

							returnValue = returnValue + "\t\t\t\t<td  nowrap  class=" + "'" + temp + "'" + " >" ;
							returnValue = returnValue + OptionService.translateCodes("011",((ExcelColumnDefine)columns.get(i)).columnType) ;
							returnValue = returnValue  + "&nbsp;</td>"+ nl;

							temp = "list_result_td00" ;
							String decimal_num = "";
							// The decimal field is filled only for types "2" and "6". Other types
							// show an empty input.
							if (!((ExcelColumnDefine)columns.get(i)).columnType.equalsIgnoreCase("2") && !((ExcelColumnDefine)columns.get(i)).columnType.equalsIgnoreCase("6"))
								decimal_num = "";
							else
								decimal_num = ((ExcelColumnDefine)columns.get(i)).decimalNum;

							returnValue = returnValue + "\t\t\t\t<td  nowrap  class=" + "'" + temp + "'" + " >" ;

							returnValue = returnValue + "<input onFocus=\"this.select()\"  name=\"decimal_num_" + ((ExcelColumnDefine)columns.get(i)).id + "\" value=\"" +
							decimal_num+ "\"" +	" regName =\"小数位数\"" + "  reg = \"_int_\""
							+ "\"  type=\"text\">" +

							"&nbsp;</td>"+ nl;

							temp = "list_result_td01" ;

							returnValue = returnValue + "\t\t\t\t<td  nowrap  class=" + "'" + temp + "'" + " >" ;

							// The item type select is built from the zdyxmlx options with the
							// stored itemType preselected.
							returnValue = returnValue + "<select name=\"item_type_" + ((ExcelColumnDefine)columns.get(i)).id + "\">" +
													   OptionService.buildSelectHtml("","zdyxmlx",null, ( ( ExcelColumnDefine )columns.get(i)).itemType ,"0","0") + "</select>";
							returnValue = returnValue  + "&nbsp;</td>"+ nl;


										 // Each checkbox posts "1" and is checked when its flag is
										 // "1". All checkboxes share the id "ccc"; the name, which
										 // carries the column id, is what saveDefine reads.
										 String chk = "" ;

										if (((ExcelColumnDefine)columns.get(i)).isRequired.equalsIgnoreCase("1"))
											chk = " checked ";
										else
											chk = " ";

										String columnName = "is_required_"+ ((ExcelColumnDefine)columns.get(i)).id ;
										String _value = "1";
										String _name = "ccc";

							temp = "list_result_td00" ;

							returnValue = returnValue + "\t\t\t\t<td  nowrap  class=" + "'" + temp + "'" + " >" ;
							returnValue = returnValue + "<input name=\""+columnName+  "\" type=\"checkbox\" " + "id=\""+_name+"\" value=\""+_value+"\" "+chk+" > " ;
							returnValue = returnValue  + "&nbsp;</td>"+ nl;

							if (((ExcelColumnDefine)columns.get(i)).isUnique.equalsIgnoreCase("1"))
								chk = " checked ";
							else
								chk = " ";

										columnName = "is_unique_"+ ((ExcelColumnDefine)columns.get(i)).id  ;
										_value = "1";
										_name = "ccc";

							temp = "list_result_td01" ;

							returnValue = returnValue + "\t\t\t\t<td  nowrap  class=" + "'" + temp + "'" + " >" ;
							returnValue = returnValue + "<input name=\""+columnName+  "\" type=\"checkbox\" " + "id=\""+_name+"\" value=\""+_value+"\" "+chk+" > " ;
							returnValue = returnValue  + "&nbsp;</td>"+ nl;

							if (((ExcelColumnDefine)columns.get(i)).isOption.equalsIgnoreCase("1"))
								chk = " checked ";
							else
							{
								chk = " ";
							}

							columnName = "is_option_"+ ((ExcelColumnDefine)columns.get(i)).id ;
							_value = "1";
							_name = "ccc";

							temp = "list_result_td00" ;


							returnValue = returnValue + "\t\t\t\t<td  nowrap  class=" + "'" + temp + "'" + " >" ;

							returnValue = returnValue + "<input name=\""+columnName+  "\" type=\"checkbox\" " + "id=\""+_name+"\" value=\""+_value+"\" "+chk+" > " ;
							returnValue = returnValue  + "&nbsp;</td>"+ nl;

							if (((ExcelColumnDefine)columns.get(i)).isRequiredSum.equalsIgnoreCase("1"))
								chk = " checked ";
							else
								chk = " ";

							columnName = "is_required_sum_"+ ((ExcelColumnDefine)columns.get(i)).id  ;
							_value = "1";
							_name = "ccc";

							temp = "list_result_td01" ;

							returnValue = returnValue + "\t\t\t\t<td  nowrap  class=" + "'" + temp + "'" + " >" ;
							returnValue = returnValue + "<input name=\""+columnName+  "\" type=\"checkbox\" " + "id=\""+_name+"\" value=\""+_value+"\" "+chk+" > " ;
							returnValue = returnValue  + "&nbsp;</td>"+ nl;

						}
		        returnValue = returnValue + "</table>";

		      return returnValue;
	}


	/**
	 * Replaces &, <, >, double quote and single quote with entities, and returns null unchanged.
	 * Example: a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return s;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c == '\'') sb.append("&#39;");
			else sb.append(c);
		}
		return sb.toString();
	}

// 同一项目类型只保留第一列

	 private static void clearDuplicateType(ArrayList columns,String itemType)
	         throws Exception,SQLException{
	    	// The else belongs to the inner if, so the first matching column sets the flag and
	    	// each later match is cleared. Example: types [1,3,1] with "1" clear only the third.
	    	boolean has_item_type = false;

	    	for (int i = 0 ;i <columns.size();i++)
	     	if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase(itemType))  if (has_item_type) ((ExcelColumnDefine)columns.get(i)).itemType = "" ;
	      else has_item_type = true  ;
	     }


  private static void readDefineFile(HttpServletRequest request)  throws Exception {
	  HSSFWorkbook xwb = null;    //创建对Excel工作簿文件的引用
	  String id = request.getParameter("id") ;

	  // The format file name comes from xt_excel_define.gswj. It must contain "xls" somewhere,
	  // ignoring case.
	  String[] acc = SqlQuery.queryRows("select gswj from xt_excel_define where id = '" + WebUtil.escapeSqlQuote(id) + "'" );

	  if(acc.length<1) throw new Exception("没有找到格式文件,请修改该业务的自定义文件!");

	  String path = acc[0];

	  if(path.toLowerCase().indexOf("xls") < 0) throw new Exception("格式文件不是EXCEL文件,请修改该业务的自定义文件!");

	  String fileDir = BillSettings.webRoot;

	  String filename = fileDir + "/upload/" + path;

	  try {

		  POIFSFileSystem fs=new POIFSFileSystem(   new FileInputStream(filename)); 	//fs传入要转换的文件流

		  xwb=new HSSFWorkbook(fs);

	  } catch (IOException e) {

		  e.printStackTrace();
		  throw new Exception("格式文件无法读取,请修改该业务的自定义文件!");
	  }
	  HSSFSheet sheet = xwb.getSheetAt(0);

		// Same row count and blank-first-cell cut-off as in importRows.
		int lastRow = sheet.getLastRowNum()+1;

		if(lastRow < 2) throw new Exception("第一行为标题列,第二行后为内容;文件必须包含标题和内容,请修改该业务的自定义文件!");

		for(int i=0;i<lastRow;i++)
		{
		 if (WebUtil.isBlank( ExcelCellReader.getCellText(sheet,i,0) ))
		 {
			 lastRow = i+1;
			 break;
		 }
	 }

		if(lastRow < 2) throw new Exception("第一列为重要信息列,不允许为空!");

		// Parse failure of the max_excel_business_cols preference throws NumberFormatException.
		int   maxCols = Integer.parseInt(SystemPreference.getPreference("max_excel_business_cols"));

		//	增加一个映射对象
		LowerCaseMap titleMap = new LowerCaseMap();
		LowerCaseMap nameMap = new LowerCaseMap();
		ArrayList  columns = new ArrayList();

		String val = "";
		// Header cells are read left to right until the first blank one. A header past maxCols, or
		// a repeated header (ignoring case), stops the whole read.
		for(int i=0;!WebUtil.isBlank(  val = ExcelCellReader.getCellText(sheet,0,i) );i++) {

			if(i>=maxCols)
				throw  new Exception("自定义文件的标题列超过了" + String.valueOf(maxCols) + ",请修改该业务的自定义文件!");

			if (!WebUtil.isBlank((String)titleMap.getIgnoreCase(  val )))
				throw  new Exception("自定义文件的标题的" + String.valueOf(i+1) + "列重复了,请修改该业务的自定义文件!");

			titleMap.putIgnoreCase(val, String.valueOf(i));

			// 列名重复时加序号
			ExcelColumnDefine colum = new ExcelColumnDefine();
			colum.setup(val,id,i+1);

			   String temp =   colum.columnName;
			// A clashing column name gets the smallest free numeric suffix starting at 0. Example:
			// with "abc" taken the column becomes "abc0", and if that is also taken, "abc1".
			if (!WebUtil.isBlank((String)nameMap.getIgnoreCase(  temp )))
			{
				int  k = 0;

				 while (!WebUtil.isBlank((String)nameMap.getIgnoreCase(  temp + String.valueOf(k) )) )
				 {
					 k ++;
				 }
				 colum.columnName = temp + String.valueOf(k);
			}

			nameMap.putIgnoreCase(colum.columnName, colum.columnName);

			columns.add(colum);

			}

			LowerCaseMap arrKh = new LowerCaseMap();
			LowerCaseMap arrGys = new LowerCaseMap();
			LowerCaseMap ch_id = new LowerCaseMap();

			// Four lookup maps are loaded. Names from kh_da and gys_da map to ids. For distinct
			// chmc and ggxh values the mapped '11' is only a non-blank marker, since these maps
			// are only tested with isBlank.
			String  sql = "select khjc,id from kh_da union select khqc,id from kh_da ";

			String[] rows   = SqlQuery.queryRows(sql);
			for ( int j = 0 ; j < rows.length/2 ; j++ )
				arrKh.putIgnoreCase(rows[2*j],rows[2*j+1]);

			sql = " select gysjc,id from gys_da union select gysqc,id from gys_da ";

			rows   = SqlQuery.queryRows(sql);
			for ( int j = 0 ; j < rows.length/2 ; j++ )
				arrGys.putIgnoreCase(rows[2*j],rows[2*j+1]);

			LowerCaseMap ch_mc = new LowerCaseMap();

			sql = " select distinct chmc ,'11' from jc_chda ";

			rows   = SqlQuery.queryRows(sql);
			for ( int j = 0 ; j < rows.length/2 ; j++ )
				ch_mc.putIgnoreCase(rows[2*j],rows[2*j+1]);

			sql = " select distinct ggxh ,'11' from jc_chda ";

			rows   = SqlQuery.queryRows(sql);
		for ( int j = 0 ; j < rows.length/2 ; j++ )
				ch_id.putIgnoreCase(rows[2*j],rows[2*j+1]);


		/**
			 * 推断数据类型、合计项、项目类型和下拉选项
			 */
		for( int j = 0 ; j < columns.size() ; j ++ )
		{
			String itemType = "";

			// Data type: every non-blank cell must have the same getCellKind, otherwise the column
			// becomes "1". Example: kinds 2, 2, 6 give "1". An all-blank column keeps the type
			// from setup.
			for( int i = 1 ;i < lastRow;i ++)
			{
				if(WebUtil.isBlank(  val = ExcelCellReader.getCellText(sheet,i,j) ))

					continue;

				String columnType = ExcelCellReader.getCellKind(sheet,i,j);

				if (WebUtil.isBlank(itemType))
					itemType = columnType;

				else if(!itemType.equalsIgnoreCase(columnType))
				{
					itemType = "1"; break;
				}
			}

			if(!WebUtil.isBlank(itemType))
				((ExcelColumnDefine)columns.get(j)).columnType= itemType;

			// Columns inferred as type "2" or "6" are marked for totals.
			if  ( itemType.equalsIgnoreCase("2") || itemType.equalsIgnoreCase("6"))
			{
				((ExcelColumnDefine)columns.get(j)).isRequiredSum = "1";
			}

			itemType = "";
			// Item types are tried in order 1, 2, 3, 4, and the first one whose map contains every
			// non-blank cell wins. One unmatched cell rules out that type, and an all-blank column
			// gets none.
			for( int i = 1 ;i < lastRow;i ++)
			{
				if(WebUtil.isBlank(  val = ExcelCellReader.getCellText(sheet,i,j) ))
					continue;

				if (WebUtil.isBlank((String)arrKh.getIgnoreCase(  val )) )
					{
						itemType =   "" ;
						break;
					}

				itemType =   "1" ;

			}

			if ( !WebUtil.isBlank(itemType) )
			{
				((ExcelColumnDefine)columns.get(j)).itemType= itemType;

			}
			else
			{
					for( int i = 1 ;i < lastRow;i ++)
					{
						if(WebUtil.isBlank(  val = ExcelCellReader.getCellText(sheet,i,j) ))
							continue;

						if (WebUtil.isBlank((String)arrGys.getIgnoreCase(  val )) )
						{
							itemType =   "" ;
							break;
						}
						itemType =   "2" ;
					}

								if ( !WebUtil.isBlank(itemType) )
									 ( (ExcelColumnDefine)columns.get(j)).itemType= itemType;
								else
								{
									for( int i = 1 ;i < lastRow;i ++)
									{
										if(WebUtil.isBlank(  val = ExcelCellReader.getCellText(sheet,i,j) ))
											continue;

										if (WebUtil.isBlank((String)ch_mc.getIgnoreCase(  val )) )
										{
											itemType =   "" ;
											break;
										}
										itemType =   "3" ;
									}

									if ( !WebUtil.isBlank(itemType) )
										 ( (ExcelColumnDefine)columns.get(j)).itemType= itemType;
									else
									{
										for( int i = 1 ;i < lastRow;i ++)
										{
											if(WebUtil.isBlank(  val = ExcelCellReader.getCellText(sheet,i,j) ))
												continue;

											if (WebUtil.isBlank((String)ch_id.getIgnoreCase(  val )) )
											{
												itemType =   "" ;
												break;
											}
											itemType =   "4" ;
										}

										if ( !WebUtil.isBlank(itemType) )
											 ( (ExcelColumnDefine)columns.get(j)).itemType = itemType;
									}
								}

				}

				//检测可选项的下拉选项列
				if ( WebUtil.isBlank(itemType) && ((ExcelColumnDefine)columns.get(j)).columnType.equals("1") )
				{
							 // Only untyped text columns are checked. A column becomes an option
							 // column when its non-blank count exceeds twice its distinct count.
							 // Example: 10 values with 4 distinct give 10 > 8, so it becomes an
							 // option column; 10 values with 5 distinct do not.
							 LowerCaseMap options = new LowerCaseMap();
							 options.clear();

							int item_count = 0;

							for ( int i = 1 ; i < lastRow ; i ++)
							{
								val =  ExcelCellReader.getCellText(sheet,i,j);

								if (WebUtil.isBlank(val))
									continue;

								options.putIgnoreCase( val ,val);

								item_count ++;
							}

							if (item_count > (options.size()*2) && item_count > 0)
								((ExcelColumnDefine)columns.get(j)).isOption ="1";


				}

		}

				//专门处理产品名称规格型号的组合
				boolean ch=false,ch_gg=false,tag = false;
				int ch_lie=0,ch_gg_lie=0;

				// The last columns of types "3" and "4" are paired. If any non-blank joined
				// name+spec of a row is missing from jc_chda's chmc+ggxh, both item types are
				// cleared.
				for (int i = 0 ;i <columns.size();i++)
					if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("3"))
					{
						ch=true;ch_lie = i;
					}
					else if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("4"))
					{
						ch_gg=true;ch_gg_lie = i;
					}

					if (ch && ch_gg)
					{
						LowerCaseMap cp_gg = new LowerCaseMap();
						String sql_3 = " select distinct chmc+ggxh ,id from jc_chda ";

						String[] productRows   = SqlQuery.queryRows(sql_3);
						for ( int i = 0 ; i < productRows.length/2 ; i++ )
							cp_gg.putIgnoreCase(productRows[2*i],productRows[2*i+1]);

						for (int j = 1 ; j < lastRow ; j ++)
						{
							val =  (ExcelCellReader.getCellText(sheet,j,ch_lie)+ExcelCellReader.getCellText(sheet,j,ch_gg_lie));

							if (WebUtil.isBlank(val))
								continue;

							if (!WebUtil.isBlank((String)cp_gg.getIgnoreCase(  val ))) continue ;

							 tag = true;

							break;

						}

							// 有组合在产品目录中不存在时取消产品名称和规格型号类型
							if (tag)
							{
								for (int i = 0 ;i <columns.size();i++)
								if (((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("3") ||  ((ExcelColumnDefine)columns.get(i)).itemType.equalsIgnoreCase("4"))
									((ExcelColumnDefine)columns.get(i)).itemType = "";
							}
					}

  // The inferred columns are stored, and buildColumnTable then reloads them from the database.
  ExcelColumnDefine.buildInsertSql(columns);

	}


}
