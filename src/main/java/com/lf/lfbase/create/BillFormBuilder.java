/*
 * Builds the admin pages that derive a "special update" form from an existing bill template, and
 * saves the derived form to the database. buildCreateForm wraps buildSpecialUpdateTable, which
 * offers the template's visible items twice (once for fill-in items, once for update items) and
 * lists candidate attach places. Its field names are the request parameters that
 * createBillAndModul later reads. createBillAndModul renders the new form through
 * buildSelectedItemsTable and renames the template's ids. It then builds one CRLF-separated SQL
 * script, runs it together with the table-structure SQL, and refreshes the caches. escapeSql and
 * escapeHtml prepare request text before it goes into SQL literals and HTML.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.BillAreaItem;
import com.lf.lfbase.common.BillSettings;
import com.lf.lfbase.common.BillTemplate;
import com.lf.lfbase.common.CacheRefresher;
import com.lf.lfbase.common.ObjectCache;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 *<p>Title: 表单中模块数据通用SQL语句</p>
 */
public final class BillFormBuilder {

	/**
	 * 根据选择的代入项和修改项生成表单模板
	 * 
	 * @param objBillVO
	 *            BillTemplate
	 * @param request
	 *            HttpServletRequest
	 * @return String
	 */
	private static String buildSelectedItemsTable(BillTemplate objBillVO, HttpServletRequest request) {
		String str = "";
		String LF = "\r\n";
		// 控件类型为090的项目单独占一行
		ArrayList wideItems = new ArrayList();
		// The table has four columns: each ordinary item takes a label cell and a value cell, and
		// two items share a row, so the title rows span all four columns.
		str = str + "<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>" + LF;
		String billTitle = request.getParameter("bill_title");
		str = str + "  <tr align=\"center\">" + LF;
		str = str + "    <td  align=\"center\" class=\"tabletitle\" colspan=\"4\">" + escapeHtml(billTitle) + "</td>" + LF;
		str = str + "  </tr>" + LF;
		// 代入项
		String readonlyTitle = request.getParameter("readonly_title");
		str = str + "  <tr align=\"center\">" + LF;
		str = str + "    <td  align=\"left\" class=\"tabletitle\" colspan=\"4\">" + escapeHtml(readonlyTitle) + "</td>" + LF;
		str = str + "  </tr>" + LF;
		// Items are emitted in the order their ids appear in the request, not the order of the
		// template's columns, because the outer loop walks the request ids. A duplicate id emits
		// its item twice.
		String[] readonlyIds = request.getParameterValues("selectreadonlyitem");
		int count = 0;
		for (int i = 0; readonlyIds != null && i < readonlyIds.length; i++) {
			// Ids are matched case-insensitively against the current itemId values. For this
			// reason createBillAndModul must call this method before it rewrites those ids.
			for (int j = 0; j < objBillVO.mainArea.columns.length; j++) {
				if (objBillVO.mainArea.columns[j].itemId.equalsIgnoreCase(readonlyIds[i])) {
					// This changes the column on the template passed in. An item picked in both
					// lists ends with "0", because the update loop below runs later.
					objBillVO.mainArea.columns[j].isReadonly = "1";
					// Items of type 090 are held back and drawn after the paired rows, one per
					// full-width row.
					if (objBillVO.mainArea.columns[j].itemType.equalsIgnoreCase("090")) {
						wideItems.add(objBillVO.mainArea.columns[j]);
					} else {
						// 每行两个项目
						if (count / 2 * 2 == count) {
							str = str + "  <tr>" + LF;
						}
						String labelClass;
						String valueClass;
						// Pairs alternate style per row: counts 0 and 1 give tdBill00/01, and
						// counts 2 and 3 give tdBill10/11. For example, the fifth item (count 4)
						// starts a third row in the 00 style again.
						int col = count % 4;
						if (col != 0 && col != 1) {
							labelClass = BillSettings.tdBill10;
							valueClass = BillSettings.tdBill11;
						} else {
							labelClass = BillSettings.tdBill00;
							valueClass = BillSettings.tdBill01;
						}
						str = str + "    <td  class=\"" + labelClass + "\" width=\"20%\" align=\"right\">" + objBillVO.mainArea.columns[j].itemTitle + ":</td>" + LF;
						str = str + "    <td  class=\"" + valueClass + "\" width=\"30%\"><input type=\"text\" name=\"control_id_" + objBillVO.mainArea.columns[j].itemName
								+ "\"></td>  " + LF;
						// The second item of a pair (odd count) closes the row opened by the even
						// count before it.
						if (count / 2 * 2 != count) {
							str = str + "  </tr>" + LF;
						}
						count++;
					}
				}
			}
		}
		// After an odd number of ordinary items the last row holds only two cells, so two blank
		// cells are added to fill it before closing it.
		if (count / 2 * 2 != count) {
			str = str + "    <td>&nbsp;</td>" + LF;
			str = str + "    <td>&nbsp;</td>" + LF;
			str = str + "  </tr>" + LF;
		}
		// Wide rows continue from count/2, and row is incremented before use. With count 4 the
		// first wide item gets row 3 (odd, tdBill10/11), and a second gets row 4 (tdBill00/01).
		int row = count / 2;
		for (int i = 0; i < wideItems.size(); i++) {
			BillAreaItem item = (BillAreaItem) wideItems.get(i);
			row++;
			String labelClass;
			String valueClass;
			if (row % 2 == 0) {
				labelClass = BillSettings.tdBill00;
				valueClass = BillSettings.tdBill01;
			} else {
				labelClass = BillSettings.tdBill10;
				valueClass = BillSettings.tdBill11;
			}
			str = str + "  <tr>" + LF;
			str = str + "    <td   class=\"" + labelClass + "\" width=\"20%\" align=\"right\">" + item.itemTitle + ":</td>" + LF;
			str = str + "    <td    class=\"" + valueClass + "\" colspan=\"3\" align=\"left\">" + "<input type=\"text\" name=\"control_id_" + item.itemName
					+ "\"></td>  " + LF;
			str = str + "  </tr>" + LF;
		}
		// 修改项
		String updateTitle = request.getParameter("update_title");
		str = str + "  <tr align=\"center\">" + LF;
		str = str + "    <td  align=\"left\" class=\"tabletitle\" colspan=\"4\">" + escapeHtml(updateTitle) + "</td>" + LF;
		str = str + "  </tr>" + LF;
		String[] updateIds = request.getParameterValues("selectupdateitem");
		int updateCount = 0;
		// The list is reused for the update section, so it is emptied first so that the fill-in
		// wide items are not drawn again.
		wideItems.clear();
		for (int i = 0; updateIds != null && i < updateIds.length; i++) {
			for (int j = 0; j < objBillVO.mainArea.columns.length; j++) {
				if (objBillVO.mainArea.columns[j].itemId.equalsIgnoreCase(updateIds[i])) {
					// Marking a column "0" here overrides a "1" set above when the same id was
					// chosen as a fill-in item.
					objBillVO.mainArea.columns[j].isReadonly = "0";
					if (objBillVO.mainArea.columns[j].itemType.equalsIgnoreCase("090")) {
						wideItems.add(objBillVO.mainArea.columns[j]);
					} else {
						if (updateCount / 2 * 2 == updateCount) {
							str = str + "  <tr>" + LF;
						}
						String labelClass;
						String valueClass;
						int col = updateCount % 4;
						if (col != 0 && col != 1) {
							labelClass = BillSettings.tdBill10;
							valueClass = BillSettings.tdBill11;
						} else {
							labelClass = BillSettings.tdBill00;
							valueClass = BillSettings.tdBill01;
						}
						str = str + "    <td  class=\"" + labelClass + "\" width=\"20%\" align=\"right\">" + objBillVO.mainArea.columns[j].itemTitle + ":</td>" + LF;
						str = str + "    <td  class=\"" + valueClass + "\" width=\"30%\"><input type=\"text\" name=\"control_id_" + objBillVO.mainArea.columns[j].itemName
								+ "\"></td>  " + LF;
						if (updateCount / 2 * 2 != updateCount) {
							str = str + "  </tr>" + LF;
						}
						updateCount++;
					}
				}
			}
		}
		// The same padding rule as the fill-in section: an odd updateCount leaves a half row that
		// needs two blank cells and a closing tag.
		if (updateCount / 2 * 2 != updateCount) {
			str = str + "    <td>&nbsp;</td>" + LF;
			str = str + "    <td>&nbsp;</td>" + LF;
			str = str + "  </tr>" + LF;
		}
		int updateRow = updateCount / 2;
		for (int i = 0; i < wideItems.size(); i++) {
			BillAreaItem item = (BillAreaItem) wideItems.get(i);
			updateRow++;
			String labelClass;
			String valueClass;
			if (updateRow % 2 == 0) {
				labelClass = BillSettings.tdBill00;
				valueClass = BillSettings.tdBill01;
			} else {
				labelClass = BillSettings.tdBill10;
				valueClass = BillSettings.tdBill11;
			}
			str = str + "  <tr>" + LF;
			str = str + "    <td   class=\"" + labelClass + "\" width=\"20%\" align=\"right\">" + item.itemTitle + ":</td>" + LF;
			str = str + "    <td    class=\"" + valueClass + "\" colspan=\"3\" align=\"left\">" + "<input type=\"text\" name=\"control_id_" + item.itemName
					+ "\"></td>  " + LF;
			str = str + "  </tr>" + LF;
		}
		str = str + "</table>" + LF;
		return str;
	}

	/**
	 * 添加单据之后,保存单据,代入项和修改项信息
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @throws Exception
	 *             Exception
	 */
	public static void createBillAndModul(HttpServletRequest request) throws Exception {
		// The hidden bill_id written by buildSpecialUpdateTable names the source template; without
		// it nothing can be derived.
		String id = request.getParameter("bill_id");
		if (WebUtil.isBlank(id)) {
			throw new Exception("表单不存在！");
		}
		// Every following step changes this template object in place: its ids, its rendered form
		// and its column flags.
		BillTemplate objBillVO = ObjectCache.get(id);

		String newBillName = request.getParameter("bill_name");
		String newTableName2 = "";
		String billId;
		// With no English name the bill keeps its id and nothing gets a suffix. With name "x" and
		// billId "B1", the suffix is "_x" and billId becomes "B1__x", because a second underscore
		// is added before the suffix.
		if (WebUtil.isBlank(newBillName)) {
			newTableName2 = "";
			billId = objBillVO.billId;
		} else { // （目前设置为）这里没有新的表名
			newTableName2 = "_" + newBillName;
			objBillVO.billName = objBillVO.mainArea.tableName + newTableName2;
			billId = objBillVO.billId + "_" + newTableName2;
		}
		// 得到表单fom模板
		objBillVO.billId = billId;
		// Rendering must happen after billId is set and before the loop below renames itemIds,
		// because the selected ids in the request are the old itemIds.
		objBillVO.template = BillFormBuilder.buildSelectedItemsTable(objBillVO, request);

		objBillVO.mainArea.billId = billId;
		// For billId "B1" the area record id is "B1BillArea", and it doubles as the areaId of the
		// main area and of every column.
		objBillVO.mainArea.recordId = billId + "BillArea";
		// 表单中指定的数据表的空间
		objBillVO.mainArea.areaId = objBillVO.mainArea.recordId;
		for (int i = 0; objBillVO.mainArea.columns != null && i < objBillVO.mainArea.columns.length; i++) {
			// New item ids join the record id, the name suffix and the column's table column name.
			// For example, "B1BillArea" plus an empty suffix and column "amt" gives
			// "B1BillArea_amt".
			objBillVO.mainArea.columns[i].itemId = objBillVO.mainArea.recordId + newTableName2 + "_" + objBillVO.mainArea.columns[i].tableColName;
			objBillVO.mainArea.columns[i].areaId = objBillVO.mainArea.recordId;
			for (int j = 0; objBillVO.mainArea.columns[i].popupControls != null && j < objBillVO.mainArea.columns[i].popupControls.length; j++) {
				objBillVO.mainArea.columns[i].popupControls[j].billAreaItemId = objBillVO.mainArea.columns[i].itemId;
				// Popup controls follow their item's new id and get the same name suffix on their
				// own id; with no English name the suffix is empty and the ids stay as they were.
				objBillVO.mainArea.columns[i].popupControls[j].id += newTableName2;
			}
		}

		// 在这里删除原来的脚本
		String delscriptsql = objBillVO.buildDeleteSql();
		// Each derived bill gets one module, "<billId>_modifyModul". It is deleted before it is
		// inserted, so saving again with the same name replaces it instead of duplicating it.
		String modul_Id = escapeSql(objBillVO.billId + "_modifyModul");
		String delmodulsql = "   delete  from xt_modul where id =  '" + modul_Id + "'\r\n";
		delscriptsql += delmodulsql;
		String title = escapeSql(request.getParameter("bill_title"));
		String modulinitsql = "insert into xt_modul (";
		modulinitsql += " id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id";
		modulinitsql += ") values( '" + modul_Id + "'";
		modulinitsql += ",'" + title + "'";
		modulinitsql += ",'','/emadmin/jsp/common/edit.jsp','0','','" + escapeSql(objBillVO.billId) + "','0','1'";
		modulinitsql += ",'" + escapeSql(objBillVO.mainArea.tableName + "_listModul") + "')\r\n";
		delscriptsql += modulinitsql;

		// Grants the new module to the admin group, again using delete-then-insert on a fixed id
		// derived from billId.
		String qx_id = escapeSql(objBillVO.billId + "_billQxzQx");
		String qxinitsql = "delete from xt_qxz_qx where id = '" + qx_id + "' and qxz_id='admin' \r\n";
		delscriptsql += qxinitsql;
		qxinitsql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + qx_id + "','admin','" + modul_Id + "','4')\r\n";
		delscriptsql += qxinitsql;

		// 选在对象挂接位置：
		String[] put_place_ids = request.getParameterValues("selectputplace");
		// At least one attach place must be chosen. This check runs before any SQL is executed, so
		// the database is not touched when it fails.
		if (put_place_ids == null || put_place_ids.length < 1) {
			throw new Exception("新建的模块没有挂接的位置！");
		}

		// The list starts with an empty literal, and each escaped id is appended after a comma.
		// Ids "a" and "b" give "'','a','b'".
		String putplaceid = "''";
		for (int m = 0; m < put_place_ids.length; m++) {
			putplaceid += ",'" + escapeSql(put_place_ids[m]) + "'";
		}

		String sql = "select display_bill_id,link_addr from xt_modul where id in (" + putplaceid + ")";
		// 结果依次为 display_bill_id, link_addr
		String[] place_ids = SqlQuery.queryRows(sql);

		// j steps by two over the flat array, so the id suffixes are 0, 2, 4 and so on. For
		// example, the second place gets "<billId>_list_2" or "<billId>_detail_2".
		for (int j = 0; j < place_ids.length; j += 2) {
			String link_addr = place_ids[j + 1];
			// An address containing detail.jsp after its first character gives a type '0' link;
			// any other address takes the list branch with type '1'.
			if (link_addr.indexOf("detail.jsp") > 0) {
				String detailsql = escapeSql(objBillVO.billId + "_detail_" + Integer.toString(j));
				// Deleting the link row by its derived id first keeps repeated saves from leaving
				// duplicate rows.
				String deltmodulsql = " delete xt_bill_modul_define where id = '" + detailsql + "'\r\n";
				delscriptsql += deltmodulsql;
				String tmp_id = escapeSql(place_ids[j]);
				String billmodulsql = "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)";
				billmodulsql += "values ('" + detailsql + "','" + tmp_id + "','0','" + modul_Id + "','" + title + "','0','0','0')\r\n";
				delscriptsql += billmodulsql;
			} else { // list
				String listsql = escapeSql(objBillVO.billId + "_list_" + Integer.toString(j));
				String deltmodulsql = " delete xt_bill_modul_define where id = '" + listsql + "'\r\n";
				delscriptsql += deltmodulsql;
				String tmp_id = escapeSql(place_ids[j]);
				String billmodulsql = "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)";
				billmodulsql += "values ('" + listsql + "','" + tmp_id + "','1','" + modul_Id + "','" + title + "','0','0','0')\r\n";
				delscriptsql += billmodulsql;
			}
		}

		// 保存数据表更新的sql语句
		ArrayList sqls = objBillVO.buildSaveSqls();
		// The template returns two statements: element 0 is added to the script, and element 1
		// holds the structure statement, which is run on its own after the script.
		String createtablesql = (String) sqls.get(1); // 生成表结构的sql语句
		delscriptsql += (String) sqls.get(0);
		// 运行数据表更新的脚本
		if (!WebUtil.isBlank(newTableName2)) {
			SpecialDbScripts.deleteScriptByName(newTableName2); // 删除相同的脚本文件
			SpecialDbScripts.saveScript(newTableName2, newTableName2, "", delscriptsql + "\r\n" + createtablesql);
			SpecialDbScripts.runScriptsByName(newTableName2); // 执行这个脚本文件
		} else {
			// Splitting on CRLF is why escapeSql turns CR and LF inside values into spaces: a line
			// break inside a literal would split one statement in two.
			String[] sqlArray = WebUtil.splitTrimmed(delscriptsql, "\r\n");
			SqlUpdater.executeScript(sqlArray);
			SqlUpdater.executeUpdate(createtablesql);
		}
		// 表单模板已更改，刷新缓存
		CacheRefresher.refreshAllCaches();
	}

	/**
	 * 得到自定义表单的设置界面，包括已经挂接的详单，汇总详单
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return String
	 * @throws Exception
	 *             Exception
	 */
	public static String buildCreateForm(HttpServletRequest request) throws Exception {
		String str = "";
		String str_All = "\r\n";
		// The form posts to create_special_update.jsp, and doCheck runs first on submit.
		str = str + "<form name=\"form1\" method=\"post\" action=\"create_special_update.jsp\"  onSubmit=\"return doCheck(form1)\">" + str_All;
		// 页面选择表单数据
		str = str + buildSpecialUpdateTable(request) + str_All;
		str = str + "<table width=\"100%\"  border=\"0\">" + str_All;
		str = str + "  <tr>" + str_All;
		str = str + "    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\"";
		// Missing parameters pass through escapeHtml as null, and Java string concatenation then
		// writes the text "null" into the value.
		str = str + escapeHtml(request.getParameter("url")) + "\">";
		str = str + "<input type=\"button\" name=\"B1\" value=\"保存\"  onClick=\"formCreatUpdateSubmit()\" ></td>" + str_All;
		str = str + "  </tr>" + str_All;
		str = str + "</table>" + str_All;
		str = str + "<input name=\"_control_modul_id\" value=\"" + escapeHtml(request.getParameter("modul_id")) + "\" type=hidden>\r\n";
		str = str + "</form>" + str_All;
		return str;
	}

	/**
	 * 得到可以被选择的挂接位置
	 * 
	 * @throws Exception
	 *             Exception
	 * @return String
	 */
	private static String buildPutPlaceOptions(BillTemplate objVO) throws Exception {
		String LF = "\r\n";
		// With no template there are no places to offer, so the select box stays empty.
		if (objVO == null) {
			return "";
		}
		String title = objVO.mainArea.tableName;
		// The LIKE pattern uses '!' as its escape character. '!' is doubled first, so the escapes
		// added for '%' and '_' are not escaped again. Table "t_a" becomes "t!_a", and with the
		// "!_%" suffix it matches ids that begin with "t_a_".
		String titleLike = title.replace("!", "!!").replace("%", "!%").replace("_", "!_");
		// 只列出该表单相关的list或detail模块
		String sql = "select id ,modul_name from xt_modul " + " where display_bill_id in (select id from xt_bills where id like '" + titleLike
				+ "!_%' escape '!' union " + " select id from xt_list where id like '" + titleLike + "!_%' escape '!' or table_names = '" + title + "' ) "
				+ "and ( link_addr like '%/detail.jsp' or link_addr like '%/list.jsp') ";
		String postplaceoptions = "";
		// The query yields id and module name pairs, flattened, and each pair becomes one option
		// whose value is the module id.
		String[] rows = SqlQuery.queryRows(sql);
		for (int i = 0; rows != null && i < rows.length; i += 2) {

			postplaceoptions += "\t<option value=\"" + rows[i] + "\" >" + rows[i + 1] + "</option>";
			postplaceoptions += LF;

		}

		return postplaceoptions;
	}

	/**
	 * 在选择挂接的列表中，列出该表可以被选择的对象列表
	 * 
	 * @return String
	 */
	private static String buildItemOptions(BillTemplate objVO) {
		String LF = "\r\n";
		// 得到自定义表单中属性列表
		String itemoptions = "";
		// A null template, a null main area or no columns gives no options.
		if (objVO == null || objVO.mainArea == null || objVO.mainArea.columns.length < 1) {
			return "";
		}

		for (int i = 0; i < objVO.mainArea.columns.length; i++) {
			// Columns whose isHidden is "1" (compared case-insensitively) are left out. All other
			// columns are offered.
			if (!objVO.mainArea.columns[i].isHidden.equalsIgnoreCase("1")) {
				// The option value is the current itemId. buildSelectedItemsTable matches the
				// submitted selections against it.
				itemoptions += "\t<option value=\"" + objVO.mainArea.columns[i].itemId + "\" >" + objVO.mainArea.columns[i].itemTitle + "</option>";
				itemoptions += LF;
			}
		}
		return itemoptions;
	}

	/**
	 * 创建表单之后进行汇总表单数据修改，显示页面
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @throws Exception
	 *             Exception
	 * @return String
	 */
	private static String buildSpecialUpdateTable(HttpServletRequest request) throws Exception {
		// 对详细表的特殊修改，可以在建立表单的同时：添加修改项a，代入项b
		// 修改项a由自定义表单中定义非隐藏项属性选择
		// 代入项b匹配修改项a，便于从取表单的项目的相关数据到相关字段
		String key = request.getParameter("id");
		// The "id" parameter is the cache key of the source template; it is echoed below as the
		// hidden bill_id that createBillAndModul needs.
		if (WebUtil.isBlank(key)) {
			throw new Exception("参照的表单不存在");
		}
		// 此表单或是结构完全一样的表单（主要是生成表单时的依据表单），用于得到刚才在表单中需要修改的项目
		BillTemplate objVO = ObjectCache.get(key);
		// The controls below use exactly the parameter names read by createBillAndModul and
		// buildSelectedItemsTable: bill_name, bill_id, bill_title, readonly_title, update_title
		// and the three select* lists.
		String LF = "\r\n";
		String str_color = "#FFCCCC";
		String str = "";
		// The inline style is built as display:'', which leaves the table's default display in
		// place.
		str = str + "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";
		str = str + "'';";
		str = str + "\">" + LF;
		str = str + "              <tr>" + LF;
		str = str + "\t\t\t\t<td colspan=3    class='bill_search_title_td'>" + LF;
		str = str + "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;特殊修改表单设置&lt;" + escapeHtml(objVO.billName) + "&gt;" + LF;
		str = str + "                  </div>" + LF;
		str = str + "\t\t\t\t</td>" + LF;
		str = str + "              </tr>" + LF;
		str = str + "        <tr>" + LF;
		str = str + "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + LF;
		str = str + "        <tr bgcolor=\"" + str_color + "\">" + LF;
		str = str + "          <td  class='bill_search_title_td'  align=\"center\" >" + "英文名称(空替换正常的修改)：" + LF;
		str = str + "<input name=\"bill_name\"  type=\"text\"    value=\"\"  regName =\"英文名称\"  >" + " <input name=\"bill_id\"  type=\"hidden\"  value=\"" + key
				+ "\" >" + "</td>" + LF;
		str = str + "          <td  colspan=2 class='bill_search_title_td'  align=\"center\" >" + "表单标题： " + LF;
		// The reg "_r_" attribute and the input_required class mark the title for the client-side
		// check run on submit.
		str = str + "<input name=\"bill_title\"  type=\"text\"  value=\"\"  regName =\"表单标题\"  reg = \"_r_\"  class=\"input_required\"> </td>" + LF;
		str = str + "        </tr>" + LF;
		str = str + "        <tr bgcolor=\"" + str_color + "\">" + LF;
		str = str + " <td colspan=2 class='bill_search_title_td'  align=\"center\" >" + "模块名称：" + LF;
		str = str + "<input name=\"menu_name\"  type=\"text\"  value=\"\"  regName =\"模块名称\"  reg = \"_r_\"  class=\"input_required\"> </td>" + LF;
		str = str + "          <td  class='bill_search_title_td'  align=\"center\" >" + "代入项标题：" + LF;
		str = str + "<input name=\"readonly_title\"  type=\"text\"  > </td>" + LF;
		str = str + "        </tr>" + LF;
		str = str + "        <tr bgcolor=\"" + str_color + "\">" + LF;
		str = str + " <td  class='bill_search_title_td'  align=\"center\" >" + "修改项标题：" + LF;
		str = str + "     <input name=\"update_title\"  type=\"text\"  >  </td>" + LF;
		str = str + "        </tr>" + LF;
		str = str + "<tr>" + LF;
		str = str + "    <td align=center  class='bill_search_title_td'>备选择代入项目</td>" + LF;
		str = str + "    <td align=right  class='bill_search_title_td'>&nbsp;</td>" + LF;
		str = str + "    <td align=center  class='bill_search_title_td'>已选择代入项目</td>" + LF;
		str = str + " </tr>" + LF;
		str = str + "  <tr>" + LF;
		str = str + "<td rowspan=\"2\" align=right  class='bill_search_title_td'>" + LF;
		str = str + "<select name=\"nonselectreadonlyitem\" size=\"6\"  multiple style=width:200px>" + LF;
		// The candidate list is filled with every visible item, and the chosen list below starts
		// empty. The arrow buttons pass the source list first and the target list second to
		// copySelectedListItem.
		str = str + BillFormBuilder.buildItemOptions(objVO);
		str = str + "</select>" + LF;
		str = str + "</td>" + LF;
		str = str + "<td align=center  class='bill_search_title_td'>" + LF;
		str = str
				+ "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectreadonlyitem,form1.selectreadonlyitem)\">"
				+ LF;
		str = str + "</td>" + LF;
		str = str + "<td rowspan=\"2\" align=left  class='bill_search_title_td'>" + LF;
		str = str + "<select name=\"selectreadonlyitem\" size=\"6\"  multiple style=width:200px  >" + LF;
		str = str + "</select>" + LF;
		str = str + "</td>" + LF;
		str = str + "  </tr>" + LF;
		str = str + "<tr>" + LF;
		str = str + "<td align=center  class='bill_search_title_td'>" + LF;
		str = str
				+ "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectreadonlyitem,form1.nonselectreadonlyitem)\">"
				+ LF;
		str = str + "</td>" + LF;
		str = str + "</tr>" + LF;
		str = str + "" + LF;
		str = str + "" + LF;
		// 添加修改项
		str = str + "<tr>" + LF;
		str = str + "    <td align=center  class='bill_search_title_td'>备选择修改项目</td>" + LF;
		str = str + "    <td align=right  class='bill_search_title_td'>&nbsp;</td>" + LF;
		str = str + "    <td align=center  class='bill_search_title_td'>已选择修改项目</td>" + LF;
		str = str + " </tr>" + LF;
		str = str + "  <tr>" + LF;
		str = str + "<td rowspan=\"2\" align=right  class='bill_search_title_td'>" + LF;
		str = str + "<select name=\"nonselectupdateitem\" size=\"6\"  multiple style=width:200px>" + LF;
		// The update section offers the same visible items again, so one item can be chosen as
		// both a fill-in item and an update item.
		str = str + BillFormBuilder.buildItemOptions(objVO);
		str = str + "</select>" + LF;
		str = str + "</td>" + LF;
		str = str + "<td align=center  class='bill_search_title_td'>" + LF;
		str = str
				+ "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectupdateitem,form1.selectupdateitem)\">"
				+ LF;
		str = str + "</td>" + LF;
		str = str + "<td rowspan=\"2\" align=left  class='bill_search_title_td'>" + LF;
		str = str + "<select name=\"selectupdateitem\" size=\"6\"  multiple style=width:200px  >" + LF;
		str = str + "</select>" + LF;
		str = str + "</td>" + LF;
		str = str + "  </tr>" + LF;
		str = str + "<tr>" + LF;
		str = str + "<td align=center  class='bill_search_title_td'>" + LF;
		str = str
				+ "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectupdateitem,form1.nonselectupdateitem)\">"
				+ LF;
		str = str + "</td>" + LF;
		str = str + "</tr>" + LF;
		str = str + "" + LF;
		str = str + "" + LF;
		// 选择对象挂接位置
		str = str + "<tr>" + LF;
		str = str + "    <td align=center  class='bill_search_title_td'>备选择挂接位置</td>" + LF;
		str = str + "    <td align=right  class='bill_search_title_td'>&nbsp;</td>" + LF;
		str = str + "    <td align=center  class='bill_search_title_td'>已选择挂接位置</td>" + LF;
		str = str + " </tr>" + LF;
		str = str + "  <tr>" + LF;
		str = str + "<td rowspan=\"2\" align=right  class='bill_search_title_td'>" + LF;
		// Unlike the item lists, the candidate place list starts empty and every matching module
		// is placed on the chosen side.
		str = str + "<select name=\"nonselectputplace\" size=\"6\"  multiple style=width:200px>" + LF;
		str = str + "</select>" + LF;
		str = str + "</td>" + LF;
		str = str + "<td align=center  class='bill_search_title_td'>" + LF;
		str = str
				+ "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectputplace,form1.selectputplace)\">"
				+ LF;
		str = str + "</td>" + LF;
		str = str + "<td rowspan=\"2\" align=left  class='bill_search_title_td'>" + LF;
		str = str + "<select name=\"selectputplace\" size=\"6\"  multiple style=width:200px  >" + LF;
		// These options land in selectputplace, whose submitted values createBillAndModul requires
		// to be non-empty.
		str = str + BillFormBuilder.buildPutPlaceOptions(objVO);
		str = str + "</select>" + LF;
		str = str + "</td>" + LF;
		str = str + "  </tr>" + LF;
		str = str + "<tr>" + LF;
		str = str + "<td align=center  class='bill_search_title_td'>" + LF;
		str = str
				+ "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectputplace,form1.nonselectputplace)\">"
				+ LF;
		str = str + "</td>" + LF;
		str = str + "</tr>" + LF;
		str = str + "" + LF;
		str = str + "" + LF;
		str = str + "          </table></td>" + LF;
		str = str + "        </tr>" + LF;
		str = str + "      </table>" + LF;
		return str;
	}

	/**
	 * 转义SQL字符串常量中的单引号，并将换行符替换为空格（脚本按行拆分执行），null原样返回
	 */
	private static String escapeSql(String value) {
		// Null passes through so callers can concatenate it; in a SQL literal it then becomes the
		// text null.
		if (value == null) {
			return null;
		}
		// Doubling single quotes keeps a value inside its literal, so "it's" becomes "it''s". CR
		// and LF become spaces because the script is split into statements at line breaks.
		return value.replace("'", "''").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * 转义HTML属性值中的特殊字符，null原样返回
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// '&' is replaced first so that the entities added afterwards are not escaped a second
		// time. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
