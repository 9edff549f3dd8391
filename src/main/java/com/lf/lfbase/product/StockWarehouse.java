/*
 * Builds the HTML for the warehouse and item pages and turns their submitted forms into SQL
 * scripts. Each build method returns a two-element array: [0] is the warehouse selector and search
 * controls, and [1] is the data table, or an empty string in one case. The build methods emit
 * hidden inputs and field names such as ch_id_, old_ch_id_, chbm_, sl_ and ck_. The matching save
 * methods find rows by scanning request parameter names for those prefixes. They collect the
 * statements in a list and run them with a single SqlUpdater.executeScript call. All user values
 * pass through sqlText, sqlNumber or htmlText before they reach SQL or HTML.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.LowerCaseMap;
import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.common.PermissionHelper;
import com.lf.lfbase.common.UserLogin;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 库存中与界面相关的一些功能封装,处理仓库与存货档案的对照关系，
 */
public final class StockWarehouse {
	/**
	 * Builds the warehouse and category selectors. When both are chosen, it also builds a grid of
	 * every item whose category starts with the chosen code, three items per row, with boxes
	 * already checked for items linked to that warehouse, plus one script function per category.
	 */
	public static String[] buildStockSelectHtml(HttpServletRequest request)
			throws Exception {
		String cr = "\r\n";
		//用户需要先选择仓库
		String html;
		{
			html = "请选择仓库：<select name='ck'> ";
			{
				String[] dataCk = null;
				// Option list 242 comes back as a flat array of id/name pairs. A null or empty
				// list throws before any HTML is built.
				String opt = "242";
				if ((dataCk = OptionService.getOptionsForUser(opt, request)) != null
						&& dataCk.length != 0) {
				} else {
					throw new LFException("没有权限查看任何仓库的信息，请进行相应授权。");
				}
				String ck = request.getParameter("ck");
				if (ck == null)
					ck = "";
				html += "<option value=''>请选择</option>";
				// With no warehouse chosen, the check passes. Otherwise the submitted ck must
				// match an option id, ignoring case. Example: options {W1,Main,W2,Side} with ck
				// "w2" pass, and ck "W9" throws below.
				boolean allowed = ck.length() == 0;
				for (int i = 0; i < dataCk.length; i += 2) {
					allowed = allowed || dataCk[i].equalsIgnoreCase(ck);
					html += "<option value='" + dataCk[i] + "'"
							+ (dataCk[i].equalsIgnoreCase(ck) ? "selected" : "")
							+ " >" + dataCk[i + 1] + "</option>";
				}
				if (!allowed)
					throw new LFException("没有权限查看该仓库的信息，请进行相应授权。");
			}
			html += "</select> ";
			html += " 存货大类：<select name='chfl_dl'> ";
			{
				String opt = "jc_chda_chdl";
				// Category options use the same flat id/name pair layout as the warehouse list.
				String[] dataChfl_Dl = OptionService.getOptionsForUser(opt,
						request);
				String chfl_dl = request.getParameter("chfl_dl");
				if (chfl_dl == null)
					chfl_dl = "";
				html += "<option value=''>请选择</option>";
				for (int i = 0; i < dataChfl_Dl.length; i += 2) {
					html += "<option value='" + dataChfl_Dl[i] + "'"
							+ (dataChfl_Dl[i].equalsIgnoreCase(chfl_dl) ? "selected"
									: "") + " >" + dataChfl_Dl[i + 1]
							+ "</option>";
				}
			}
			html += "</select> ";
			html += "<input type='submit' value='确定'> ";
		}
		String[] out = new String[2];
		out[0] = html;
		// The defaulted locals above are scoped to their blocks, so the raw parameters are read
		// again. The grid is only produced when both values are non-blank.
		String ck = request.getParameter("ck");
		String chfl_dl = request.getParameter("chfl_dl");
		if (!WebUtil.isBlank(ck) && !WebUtil.isBlank(chfl_dl)) {
			String[] dataCh = null;
			{
				//{a.chlx,a.id,a.chbm,a.chmc,b.id,b.ch_id,a.ggxh }
				String sql = "select a.chlx,a.id,a.chbm,a.chmc,b.id,b.ch_id,a.ggxh "
						+ " from jc_chda a left join jc_ckchdz b" +
								" on a.id = b.ch_id" +
								" and b.ck='" + sqlText(ck) + "' " +
								" where a.chlx like '" + sqlText(chfl_dl) + "%'" +
								" order by a.chlx,a.id";
				// Rows come back flattened, seven values per row, in the column order of the
				// select.
				dataCh = SqlQuery.queryRows(sql);
			}
			String htmlCh = "<table class=\"ck_ch_table\">" + cr;
			String scriptCh = "<script language=javascript><!--" + cr;
			LowerCaseMap groupMap = StockWarehouse.groupByCategory(dataCh);
			// keys and groupobjs are parallel arrays: groupobjs[i] holds the String[7] rows of
			// category keys[i].
			Object[] chlxss = (Object[]) groupMap.getIgnoreCase("keys");
			Object[] chlxobjss = (Object[]) groupMap.getIgnoreCase("groupobjs");
			htmlCh += "<tr><td class=\"ck_ch_out_table_title_td1\">按存货分类批量选择</td><td  class=\"ck_ch_out_table_title_td2\">选择存货</td></tr>"
					+ cr;
			for (int i = 0; i < chlxss.length; i++) {
				htmlCh += "<tr  bgcolor='#999999' height='1'><td colspan='2'></td></tr>"
						+ cr;
				// check_chlxN copies the category checkbox state to each item checkbox in that
				// category. It addresses them through form2, so the page's form must use that
				// name.
				scriptCh += "function check_chlx"
						+ i
						+ "(mycheckbox) {"
						+ cr;
				htmlCh += "<tr>" + 
						"<td class='ck_ch_out_table_lx_td'><input type='checkbox' name='chlx"+ i
						+ "' value='1' onclick='check_chlx"+ i
						+ "(this)'>"
						+ OptionService.translateCodes("239",(String) chlxss[i]) + "</td>" + cr;
				htmlCh += "<td class='ck_ch_out_table_ch_td'><table border='0' width=\"100%\">" + cr;
				for (int i1 = 0; i1 < ((Object[]) chlxobjss[i]).length; i1++) {
					// Item checkboxes are named ch_id_ plus the item id (column 1), the name
					// saveWarehouseChannels reads.
					scriptCh += "form2.ch_id_"
							+ ((String[]) ((Object[]) chlxobjss[i])[i1])[1]
							+ ".checked=mycheckbox.checked;" + cr;
					// A new inner row starts every third item, and row classes alternate by row
					// number. Example: item 3 closes row 0 and opens class ck_ch_inner_table_tr1,
					// and item 6 opens tr0.
					if (i1 % 3 == 0) {
						if (i1 > 0)
							htmlCh += "</tr>";
						htmlCh += "<tr class='ck_ch_inner_table_tr"+ (i1/3)%2+ "'>";
					}
					// The box is pre-checked unless column 5 is empty. old_ch_id_ carries that
					// column back so the save can tell previous links from new ones. chbm_, chmc_
					// and ggxh_ carry the values the insert needs.
					htmlCh += "<td align=\"right\" width='10%'>"+
							"<input type='checkbox' name='ch_id_"
							+ ((String[]) ((Object[]) chlxobjss[i])[i1])[1]
							+ "' value='1' "
							+ (
							((String[]) ((Object[]) chlxobjss[i])[i1])[5]
									.equalsIgnoreCase("") ? "" : "checked") 
									+ ">"
									+ "</td>"
									+ "<td align='left'  width='23%'>"
									+ "(" + ((String[]) ((Object[]) chlxobjss[i])[i1])[2] + ")" + ""
									+ ((String[]) ((Object[]) chlxobjss[i])[i1])[3]
									+ " 规格："+ ((String[]) ((Object[]) chlxobjss[i])[i1])[6]+ ""+ 
									"<input type='hidden' name='old_ch_id_"
									+ ((String[]) ((Object[]) chlxobjss[i])[i1])[1]
									+ "' "
									+ "value='"+ (((String[]) ((Object[])chlxobjss[i])[i1])[5])+ "'>" 
									+ cr
									+ "<input type='hidden' name='chbm_"
									+ ((String[]) ((Object[]) chlxobjss[i])[i1])[1]
									+ "' "																				 
									+ "value='"
									+ (((String[]) ((Object[]) chlxobjss[i])[i1])[2])
									+ "'>" 
									+ cr
									+ "<input type='hidden' name='chmc_"
									+ ((String[]) ((Object[]) chlxobjss[i])[i1])[1]
									+ "' " 																			
									+ "value='"
									+ (((String[]) ((Object[]) chlxobjss[i])[i1])[3])
									+ "'>" 
									+ cr
									+ "<input type='hidden' name='ggxh_"
									+ ((String[]) ((Object[]) chlxobjss[i])[i1])[1]
									+ "' "											
									+ "value='"
									+ (((String[]) ((Object[]) chlxobjss[i])[i1])[6])
									+ "'>" 
									+ "</td>"+ cr;
				}
				// Pads the last inner row to three cells. Example: 7 items leaves 7 % 3 = 1, so 2
				// empty cell pairs are added.
				if (((Object[]) chlxobjss[i]).length % 3 > 0) {
					int n = 3 - ((Object[]) chlxobjss[i]).length % 3;
					for (int i1 = 0; i1 < n; i1++) {
						htmlCh += "<td width='10%'>&nbsp;</td><td width='23%'>&nbsp;</td>";
					}
				}
				htmlCh += "</tr>";
				htmlCh += "</table></td></tr>" + cr;
				scriptCh += "}" + cr;
			}
			scriptCh += "--></script>" + cr;
			htmlCh += "</table>";
			// The chosen warehouse travels back as ck_id, HTML-escaped, because
			// saveWarehouseChannels reads ck_id rather than ck.
			htmlCh += "<input type='hidden' name='ck_id' value='" + htmlText(ck) + "'>"
					+ cr;

			out[1] = htmlCh + cr + scriptCh;
			return out;
		}
		out[1] = "";
		return out;
	}

	//按存货分类（每行第一列）对连续的7列记录分组
	private static LowerCaseMap groupByCategory(String[] dataCh)
			throws Exception {
		// Splits flattened 7-column rows into runs of equal category (column 0, compared ignoring
		// case). Input must be sorted by category, and its length must be a multiple of 7.
		ArrayList<Object> keyss = new ArrayList();
		ArrayList<Object> groupobjss = new ArrayList();
		ArrayList<Object> groupobjs = new ArrayList();
		// An empty input leaves key null, skips the loop and the final flush, and yields two empty
		// arrays.
		String key = dataCh.length > 0 ? dataCh[0] : null;
		for (int i = 0; i < dataCh.length; i += 7) {
			// A category change closes the current group. Example: categories A,A,B give keys
			// [A,B] and groups [[r0,r1],[r2]]. Unsorted input such as A,B,A would yield A twice.
			if (key.equalsIgnoreCase(dataCh[i]) == false) {
				keyss.add(key);
				// toArray snapshots the group before clear() reuses the list for the next
				// category.
				groupobjss.add(groupobjs.toArray());
				groupobjs.clear();
				key = dataCh[i];
			}
			String[] obj = new String[7];
			obj[0] = dataCh[i];
			obj[1] = dataCh[i + 1];
			obj[2] = dataCh[i + 2];
			obj[3] = dataCh[i + 3];
			obj[4] = dataCh[i + 4];
			obj[5] = dataCh[i + 5];
			obj[6] = dataCh[i + 6];
			groupobjs.add(obj);
		}
		// Flushes the last group, which the loop never closes itself.
		if (key != null) {
			keyss.add(key);
			groupobjss.add(groupobjs.toArray());
		}
		LowerCaseMap out = new LowerCaseMap();
		out.putIgnoreCase("keys", keyss.toArray());
		out.putIgnoreCase("groupobjs", groupobjss.toArray());
		return out;
	}

	/**
	 * 保存仓库与存货的关系
	 * 数据库中jc_ckchdz 存放所有的仓库^与^存货档案的对照关系
	 * 1。没有的要新增
	 * 2.以前有的，现在没有选中的，要删除
	 * @param request
	 * @throws Exception
	 */
	public static void saveWarehouseChannels(HttpServletRequest request)
			throws Exception {
		// Syncs item links for warehouse ck_id. It inserts checked items that had no link and
		// deletes previously linked items that are now unchecked.
		List<String> sql = new ArrayList();
		List<String> chids = new ArrayList();
		List<String> old_chids = new ArrayList();
		//仓库存货对照表
		//jc_ckchdz(ID,CK,CHBM,CHMC,GGXH,CH_ID)
		for (Enumeration en = request.getParameterNames(); en.hasMoreElements();) {
			var idk = (String) en.nextElement();
			// indexOf == 0 is a prefix test. "old_ch_id_..." does not start with "ch_id_", so the
			// two branches never overlap.
			if (idk.indexOf("ch_id_") == 0) {
				chids.add(idk.substring("ch_id_".length()));
			} else if (idk.indexOf("old_ch_id_") == 0) {
				var old_ch_id_v = request.getParameter(idk);
				// A non-empty old value means the item was already linked when the page was built.
				if (old_ch_id_v.length() > 0)
					old_chids.add(idk.substring("old_ch_id_".length()));
			}
		}
		for (int i = 0; i < chids.size(); i++) {
			if (old_chids.contains(chids.get(i)) == false) {
				// The new row id is a generated serial followed by the warehouse id. Code, name
				// and spec come from the hidden fields written for that item.
				var sql2 = "insert into jc_ckchdz " +
						"(id,ck,chbm,chmc,ggxh,ch_id) values " +
						"('" + sqlText(WebUtil.generateSerialId()
						+ request.getParameter("ck_id")) + "',";
				sql2 += "'" + sqlText(request.getParameter("ck_id")) + "',";
				sql2 += "'" + sqlText(request.getParameter("chbm_"
						+ chids.get(i))) + "',";
				sql2 += "'" + sqlText(request.getParameter("chmc_"
						+ chids.get(i))) + "',";
				sql2 += "'" + sqlText(request.getParameter("ggxh_"
						+ chids.get(i))) + "',";
				sql2 += "'" + sqlText(chids.get(i)) + "') ";
				sql.add(sql2);
			}
		}
		for (int i = 0; i < old_chids.size(); i++) {
			if (chids.contains(old_chids.get(i)) == false) {
				{
					var ck = request.getParameter("ck_id");
					var ch_id = old_chids.get(i);
					// Deletions are added only when OptionService.isEnabled() returns false.
					// Otherwise previously linked items stay linked even when unchecked.
					var ckyy = OptionService.isEnabled();
					if (ckyy == false) {
						sql.add("delete from jc_ckchdz "
								+ " where ck='"
								+ sqlText(request.getParameter("ck_id")) + "'"
								+ " and ch_id='" + sqlText(old_chids.get(i))
								+ "' ");
					}
				}
			}
		}
		String[] sqls = new String[sql.size()];
		for (int i = 0; i < sqls.length; i++) {
			sqls[i] = sql.get(i);
		}
		// Every insert and delete from this submission goes through this one executeScript call.
		SqlUpdater.executeScript(sqls);
	}

	/**
	 * Builds the opening-stock entry table for one warehouse. Unlike the other selectors there is
	 * no blank option, so the first permitted warehouse is used when none is submitted.
	 */
	public static String[] buildInitStockTableHtml(HttpServletRequest request)
			throws Exception {
		String cr = "\r\n";
		String[] dataCk = null;
		String html0;
		{
			html0 = "请选择仓库：<select name='ck' >";
			{
				String opt = "242";
				if ((dataCk = OptionService.getOptionsForUser(opt, request)) != null
						&& dataCk.length != 0) {
				} else {
					throw new LFException("没有权限查看任何仓库的信息，请进行相应授权。");
				}
				String ck = request.getParameter("ck");
				if (ck == null)
					ck = "";
				for (int i = 0; i < dataCk.length; i += 2) {
					html0 += "<option value='"
							+ dataCk[i]
							+ "'"
							+ (dataCk[i].equalsIgnoreCase(ck) ? "selected" : "")
							+ " >" + dataCk[i + 1] + "</option>";
				}
			}
			html0 += "</select> ";
			html0 += "<input type='submit' value='确定'> ";
		}
		String[] out = new String[2];
		out[0] = html0;
		String ck = request.getParameter("ck");
		if (ck == null || ck.length() == 0) {
			// dataCk holds id/name pairs, so index 0 is the first permitted warehouse id.
			ck = dataCk[0];
		}
		{
			String allowedCk = null;
			for (int i = 0; i < dataCk.length; i += 2) {
				// The submitted id must match a permitted option, ignoring case. The option's own
				// spelling then replaces it. Example: "w1" becomes "W1".
				if (dataCk[i].equalsIgnoreCase(ck)) {
					allowedCk = dataCk[i];
					break;
				}
			}
			if (allowedCk == null) {
				throw new LFException("没有权限查看该仓库的信息，请进行相应授权。");
			}
			ck = allowedCk;
		}
		String[] dataCh;
		{
			//每行11列：chlx,id,chbm,chmc,b.id,ch_id,ggxh,jldw,jcdj,jcsl,jcje
			String sql = "select a.chlx,a.id,a.chbm,a.chmc,b.id,b.ch_id,a.ggxh"
					+ ",a.jldw" +
					",case when c.jcdj is null then 0 else c.jcdj end as jcdj" +
					",case when c.jcsl is null then 0 else c.jcsl end as jcsl" +
					",case when c.jcje is null then 0 else c.jcje end as jcje" +
					"  from jc_chda a inner join jc_ckchdz b on a.id = b.ch_id" +
					" left join kc_kcspz c on a.id =c.ch_id" +
					" and b.ck=c.ck_id" +
					" where b.ck='" + sqlText(ck) + "'" +
					" order by a.chlx,a.id";
			dataCh = SqlQuery.queryRows(sql);
		}
		String html1 = "<table class=\"ck_ch_table\">" + cr;

		html1 += "<tr>";
		html1 += "<td class=\"ck_ch_out_table_title_td1\" nowrap>存货编码</td>";
		html1 += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>存货名称</td>";
		html1 += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>规格型号</td>";
		html1 += "<td align='center' class=\"ck_ch_out_table_title_td2\" nowrap>单位</td>";
		html1 += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>期初数量</td>";
		html1 += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>期初金额</td>";
		html1 += "</tr>" + cr;
		for (int i = 0; i < dataCh.length; i += 11) {
			// i advances by 11, so i % 2 alternates 0,1,0 (i = 0,11,22) and gives striped rows.
			html1 += "<tr class='ck_ch_inner_table_tr" + (i % 2)
					+ "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className="
					+ "\"ck_ch_inner_table_tr" + (i % 2) + "\";'>";
			// Hidden chbm_ names, keyed by item id, are what saveInitStock enumerates. chmc_,
			// ggxh_ and dw_ supply the other inserted columns.
			html1 += "<td nowrap>"
					+ dataCh[i + 2] + "&nbsp;"
					+ "<input type=hidden name='chbm_"
					+ dataCh[i + 1]
					+ "' "
					+ "value='"
					+ (dataCh[i + 2])
					+ "'>" + "</td>";
			html1 += "<td nowrap>"
					+ dataCh[i + 3] + "&nbsp;"
					+ "<input type=hidden name='chmc_"
					+ dataCh[i + 1]
					+ "' "
					+ "value='"
					+ (dataCh[i + 3])
					+ "'>" + "</td>";
			html1 += "<td nowrap>"
					+ dataCh[i + 6] + "&nbsp;"
					+ "<input type=hidden name='ggxh_"
					+ dataCh[i + 1]
					+ "' "
					+ "value='"
					+ (dataCh[i + 6])
					+ "'>" + "</td>";
			html1 += "<td  align='center' nowrap>"
					+ dataCh[i + 7] + "&nbsp;"
					+ "<input type=hidden name='dw_"
					+ dataCh[i + 1]
					+ "' "
					+ "value='"
					+ (dataCh[i + 7])
					+ "'>" + "</td>";

			// Quantity and amount inputs are prefilled from columns 9 (jcsl) and 10 (jcje) and
			// posted as sl_ and je_ plus the item id.
			html1 += "<td nowrap><input type=text onFocus=\"this.select()\" " +
					" regName =\"期初数量\"  reg = \"_int_\" " +
					" name='sl_" + dataCh[i + 1] + "'" +
					" value='" + dataCh[i + 9] + "'>" +
					"</td>";
			html1 += "<td nowrap><input type=text onFocus=\"this.select()\" " +
					" regName =\"期初金额\"  reg = \"_real_\"  " +
					" name='je_" + dataCh[i + 1] + "'" +
					" value='" + dataCh[i + 10] + "'>" +
					"</td>";

			html1 += "</tr>";
		}
		html1 += "</table>";
		html1 += "<input type='hidden' name='ck_id' value='" + htmlText(ck) + "'>" + cr;

		out[1] = html1;
		return out;

	}

	/**
	 * Replaces the opening-stock record of each item posted by buildInitStockTableHtml. The
	 * session's userInfo row identifies the user recorded in jzr.
	 */
	public static void saveInitStock(HttpServletRequest request)
			throws Exception {
		UserLogin loginInfo = new UserLogin();
		loginInfo.fillFromRow((String[]) request.getSession().getAttribute(
				"userInfo"));
		double dj = 0;
		List<String> sqls = new ArrayList();
		for (Enumeration en = request.getParameterNames(); en.hasMoreElements();) {
			var idk = (String) en.nextElement();
			if (idk.indexOf("chbm_") == 0) {
				var ch_id = idk.substring("chbm_".length());
				// The delete runs before the insert for the same item, so saving again replaces
				// the record instead of adding a second one.
				String sql2 = "delete from kc_kcspz"
						+ " where ck_id='" + sqlText(request.getParameter("ck_id")) + "' ";
				sql2 += "and ch_id='" + sqlText(ch_id) + "'";
				sqls.add(sql2);
				// The id is a generated serial plus the warehouse id. The warehouse name comes
				// from option list 242 for that id.
				sql2 = "insert into kc_kcspz"
						+ " (id,rls,ywlx,djlx,ck_id,ckmc,chbm,chmc,ch_id,ggxh,dw,jcdj,jcsl,jcje,jzzt,jiezbz,jzr,jzrq) values "+
						"('" + sqlText(WebUtil.generateSerialId()
						+ request.getParameter("ck_id")) + "',"+
						"'000000000'," +
						"'405','期初',"+//ywlx,djlx,
						"'" + sqlText(request.getParameter("ck_id")) + "'," +
						"'" + sqlText(OptionService.translateCodes(
								"242",request.getParameter("ck_id")))  + "',"+
						"'" + sqlText(request.getParameter("chbm_"+ch_id)) + "'," +
						"'" + sqlText(request.getParameter("chmc_"+ch_id)) + "'," +
						"'" + sqlText(ch_id)+ "'," +
						"'" + sqlText(request.getParameter("ggxh_"+ch_id)) + "'," +
						"'" + sqlText(request.getParameter("dw_"+ch_id)) + "'," +
						"";
				// dj is reset for each item so a failed parse cannot carry over the previous
				// item's price.
				dj = 0;
				try {
					// Unit price is amount / quantity when quantity is positive. Example: je 100
					// and sl 4 give 25.0. A missing or non-numeric value, or quantity 0, leaves 0.
					double je0 = Double.valueOf(request.getParameter("je_"
							+ ch_id));
					double sl0 = Double.valueOf(request.getParameter("sl_"
							+ ch_id));
					if (sl0 > 0)
						dj = je0 / sl0;
				} catch (Exception ex) {
				}
				//jcdj
				sql2 += "" + dj + ",";
				//jcsl
				sql2 += "" + sqlNumber(request.getParameter("sl_"+ch_id)) + ",";
				//jcje
				sql2 += "" + sqlNumber(request.getParameter("je_"+ch_id)) + ",";
				// jzzt, jiezbz, jzr
				sql2 += "'1','1','" + sqlText(loginInfo.userId) + "',";
				sql2 += "'"+ WebUtil.today() + "') ";
				sqls.add(sql2);
			}

		}
		{
			String[] sqlsp = new String[sqls.size()];
			for (int i = 0; i < sqlsp.length; i++) {
				sqlsp[i] = sqls.get(i);
			}
			SqlUpdater.executeScript(sqlsp);
		}
	}

	/**
	 * Builds a search form with warehouse and keyword fields, plus a table of stock upper, lower
	 * and safety limits for the chosen warehouse's linked items.
	 */
	public static String[] buildStockLimitHtml(HttpServletRequest request)
			throws Exception {
		String cr = "\r\n";
		String html0;
		String ck;
		String keywords;
		{
			html0 = "请选择仓库：<select name='ck'> ";
			{
				String[] dataCk = null;
				String opt = "242";
				if ((dataCk = OptionService.getOptionsForUser(opt, request)) != null
						&& dataCk.length != 0) {
				} else {
					throw new LFException("没有权限查看任何仓库的信息，请进行相应授权。");
				}
				// These values are kept outside the block because the query below filters on them.
				ck = request.getParameter("ck");
				keywords = request.getParameter("keywords");
				if (ck == null)
					ck = "";
				if (keywords == null)
					keywords = "";
				html0 += "<option value=''>请选择</option>";
				boolean allowed = ck.length() == 0;
				for (int i = 0; i < dataCk.length; i += 2) {
					allowed = allowed || dataCk[i].equalsIgnoreCase(ck);
					html0 += "<option value='"
							+ dataCk[i]
							+ "'"
							+ (dataCk[i].equalsIgnoreCase(ck) ? "selected" : "")
							+ " >" + dataCk[i + 1] + "</option>";
				}
				if (!allowed)
					throw new LFException("没有权限查看该仓库的信息，请进行相应授权。");
			}
			html0 += "</select>"
					+ " 编码或名称：<input type='text' name='keywords' value='" + htmlText(keywords)
					+ "'>";
			html0 += "<input type='submit' name='search' value='搜索'>";
		}
		String[] out = new String[2];
		out[0] = html0;
		{
			// The table is built even when no warehouse is chosen. The query then filters on ck =
			// ''.
			String[] dataCh = null;
			{
				//每行9列：id,ch_id,chbm,chmc,zgkc,zdkc,aqkc,ggxh,jldw
				String sql = "select a.id,a.ch_id,a.chbm,a.chmc,a.zgkc,a.zdkc,a.aqkc,b.ggxh,b.jldw"
						+ " from jc_ckchdz a,jc_chda b "
						+ " where a.ck='"
						+ sqlText(ck)
						+ "' and a.ch_id=b.id";
				// The keyword matches item code or name anywhere. sqlText only doubles quotes, so
				// % and _ typed by the user still act as LIKE wildcards.
				if (keywords.length() > 0) {
					sql += " and (a.chbm like '%" + sqlText(keywords)
							+ "%' or a.chmc like '%" + sqlText(keywords) + "%')";
				}
				sql += " order by a.chbm";
				dataCh = SqlQuery.queryRows(sql);
			}

			String htmlCh = "<table class=\"ck_ch_table\">" + cr;

			htmlCh += "<tr>";
			htmlCh += "<td class=\"ck_ch_out_table_title_td1\" nowrap>存货编码</td>";
			htmlCh += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>存货名称</td>";
			htmlCh += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>规格型号</td>";
			htmlCh += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>计量单位</td>";
			htmlCh += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>库存上限</td>";
			htmlCh += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>库存下限</td>";
			htmlCh += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>安全库存</td>";
			htmlCh += "</tr>" + cr;
			// A step of 9 is odd, so i % 2 alternates row styles the same way as in the
			// opening-stock table.
			for (int i = 0; i < dataCh.length; i += 9) {
				htmlCh += "<tr class='ck_ch_inner_table_tr" + (i % 2)
						+ "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className="
						+ "\"ck_ch_inner_table_tr" + (i % 2) + "\";'>";
				// Fields here are keyed by item code (column 2), not item id, because
				// saveStockLimits updates rows by chbm.
				htmlCh += "<td nowrap>"
						+ dataCh[i + 2] + "&nbsp;"
						+ "<input type=hidden name='chbm_"
						+ dataCh[i + 2]
						+ "' "
						+ "value='"
						+ (dataCh[i + 2])
						+ "'>" + "</td>";
				htmlCh += "<td nowrap>"
						+ dataCh[i + 3] + "&nbsp;"
						+ "<input type=hidden name='chmc_"
						+ dataCh[i + 2]
						+ "' "
						+ "value='"
						+ (dataCh[i + 3])
						+ "'>" + "</td>";
				htmlCh += "<td nowrap>"
						+ dataCh[i + 7] + "&nbsp;"
						+ "</td>";
				htmlCh += "<td nowrap>"
						+ dataCh[i + 8] + "&nbsp;"
						+ "</td>";
				htmlCh += "<td nowrap><input type=text onFocus=\"this.select()\" "
						+ " regName =\"库存上限\"  reg = \"_int_\" "
						+ " name='zgkc_"
						+ dataCh[i + 2]
						+ "'"
						+ " value='"
						+ WebUtil.parseIntSafe(dataCh[i + 4])
						+ "'>"
						+ "</td>";
				htmlCh += "<td nowrap><input type=text onFocus=\"this.select()\" "
						+ " regName =\"库存下限\"  reg = \"_int_\"  "
						+ " name='zdkc_"
						+ dataCh[i + 2]
						+ "'"
						+ " value='"
						+ WebUtil.parseIntSafe(dataCh[i + 5])
						+ "'>"
						+ "</td>";
				htmlCh += "<td nowrap><input type=text onFocus=\"this.select()\" "
						+ " regName =\"安全库存\"  reg = \"_int_\"  "
						+ " name='aqkc_"
						+ dataCh[i + 2]
						+ "'"
						+ " value='"
						+ WebUtil.parseIntSafe(dataCh[i + 6])
						+ "'>"
						+ "</td>";

				htmlCh += "</tr>";
			}

			htmlCh += "</table>";
			htmlCh += "<input type='hidden' name='ck_id' value='" + htmlText(ck) + "'>"
					+ cr;
			out[1] = htmlCh;
			return out;
		}
	}

	/**
	 * Writes the three limits of each posted item back to its warehouse-item link, matched by
	 * warehouse ck_id and item code.
	 */
	public static void saveStockLimits(HttpServletRequest request)
			throws Exception {
		UserLogin loginInfo = new UserLogin();
		loginInfo.fillFromRow((String[]) request.getSession().getAttribute(
				"userInfo"));
		List<String> sqls = new ArrayList();
		for (Enumeration en = request.getParameterNames(); en.hasMoreElements();) {
			var idk = (String) en.nextElement();
			if (idk.indexOf("chbm_") == 0) {
				var chbm = idk.substring("chbm_".length());

				String sql2 = "update jc_ckchdz set ";
				// Blank limits are stored as null. A non-numeric limit throws before anything is
				// executed.
				sql2 += " zgkc=" + sqlNumber(request.getParameter("zgkc_" + chbm)) + ",";
				sql2 += " zdkc=" + sqlNumber(request.getParameter("zdkc_" + chbm)) + ",";
				sql2 += " aqkc=" + sqlNumber(request.getParameter("aqkc_" + chbm)) + "";
				sql2 += " where ck='" + sqlText(request.getParameter("ck_id")) + "'"
						+ " and chbm='" + sqlText(chbm) + "'";
				sqls.add(sql2);
			}
		}
		String[] sqlsp = null;
		{
			sqlsp = new String[sqls.size()];
			for (int i = 0; i < sqlsp.length; i++) {
				sqlsp[i] = sqls.get(i);
			}
			SqlUpdater.executeScript(sqlsp);
		}
	}

	//获取仓库信息（id,ckmc）
	private static String[] queryWarehouses(HttpServletRequest request)
			throws Exception {
		// Returns id/name pairs of the warehouses passing the permission condition for jc_cksz,
		// which is appended as the whole where clause.
		var v = PermissionHelper.getListCondition("jc_cksz", request);
		String sql = "select id,ckmc from jc_cksz where " + v;
		return SqlQuery.queryRows(sql);
	}

	//转换为SQL字符串常量的内容（单引号成对）
	private static String sqlText(String value) {
		// Doubles single quotes for use inside a quoted SQL literal. Example: O'Neil becomes
		// O''Neil. A null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	//转换为HTML文本或属性值中可安全输出的内容
	private static String htmlText(String value) {
		// & is replaced first. If it came later, the entities added for < > " ' would be escaped a
		// second time, for example &lt; becoming &amp;lt;.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	//转换为SQL数值常量，未提交或为空时为null
	private static String sqlNumber(String value) {
		// Missing or blank input becomes SQL null. Other input must parse as BigDecimal, or
		// NumberFormatException propagates. Example: " 1e3 " becomes "1000".
		if (value == null || value.trim().length() == 0)
			return "null";
		return new BigDecimal(value.trim()).toPlainString();
	}

	//生成存货所属仓库的复选框
	public static String buildWarehouseCheckboxHtml(String channelId,
			HttpServletRequest request) throws Exception {

		// Renders one checkbox per warehouse from queryWarehouses, named ck_ plus the warehouse id
		// for saveChannelWarehouses.
		String cr = "\r\n";
		var dataWh = queryWarehouses(request);
		String[] dataWhSelected = new String[0];
		{
			//jc_ckchdz(ID,CK,CHBM,CHMC,GGXH,CH_ID)
			if (WebUtil.isBlank(channelId) == false) {
				String sql = "select ck from jc_ckchdz where ch_id = '"
						+ sqlText(channelId) + "'";
				dataWhSelected = SqlQuery.queryRows(sql);
			}
		}
		var htmlCh = "<table class=\"ck_ch_table\">" + cr;
		htmlCh += "<tr>";
		htmlCh += "<td align = left> ";
		htmlCh += " 所属仓库： ";
		htmlCh += "</td>";
		htmlCh += "<td cospan = 3> &nbsp;";
		{
			for (int i = 0; i < dataWh.length / 2; i++) {
				boolean selWh = false;
				for (int i2 = 0; i2 < dataWhSelected.length; i2++) {
					if (dataWhSelected[i2].equalsIgnoreCase(dataWh[i * 2])) {
						selWh = true;
						break;
					}
				}
				// A box is left unchecked only for an existing item not linked to that warehouse.
				// For a new item every warehouse starts checked.
				if (selWh == false && WebUtil.isBlank(channelId) == false) {
					htmlCh += "<input type='checkbox' name='ck_" + dataWh[i * 2]
							+ "' >" + dataWh[i * 2 + 1];
				} else {
					htmlCh += "<input type='checkbox' name='ck_" + dataWh[i * 2]
							+ "' checked>" + dataWh[i * 2 + 1];
				}
				// i - i/2*2 is i mod 2, so a line break follows every second warehouse (i = 1, 3,
				// 5...).
				if (i - i / 2 * 2 == 1)
					htmlCh += " <br> ";
			}
		}
		htmlCh += " </td></tr>" + cr;
		htmlCh += "</table>";
		return htmlCh;
	}

	//保存存货所属的仓库
	public static void saveChannelWarehouses(String channelId,
			HttpServletRequest request) throws Exception {
		// Syncs an item's warehouse links with the submitted ck_ checkboxes, but only within the
		// warehouses queryWarehouses returns. Links to other warehouses are left untouched.
		List<String> sql = new ArrayList();
		var dataWh = queryWarehouses(request);
		// Both IN lists start with '' so they are never empty, which keeps the generated SQL valid
		// when nothing is listed or checked.
		String notckids = "''";
		for (int i = 0; i < dataWh.length / 2; i++) {
			notckids += ",'" + sqlText(dataWh[2 * i]) + "'";
		}
		String ckids = "''";
		for (Enumeration en = request.getParameterNames(); en
				.hasMoreElements();) {
			var idk = (String) en.nextElement();
			if (idk.indexOf("ck_") == 0) {
				ckids += ",'" + sqlText(idk.substring("ck_".length())) + "'";
			}
		}
		// Removes links to permitted warehouses whose box was not checked.
		sql.add(" delete jc_ckchdz where ch_id = '"
				+ sqlText(channelId)	+ "' and ck in (" + notckids + ")"
				+ " and ck not in (" + ckids + ")");
		// Refreshes the copied code, name and spec on the remaining permitted links from the item
		// record.
		sql.add(" update jc_ckchdz set chbm = a.chbm,chmc = a.chmc,ggxh = a.ggxh"
				+ " from jc_chda a where jc_ckchdz.ch_id = a.id"
				+ " and a.id = '" + sqlText(channelId) + "' and jc_ckchdz.ck in (" + notckids + ")");
		// Adds links for checked, permitted warehouses that are not yet linked. The id is built as
		// a.id + b.id, and the item columns are copied from jc_chda.
		sql.add(" insert into jc_ckchdz"
				+ " (id,ck,chbm,chmc,ggxh,ch_id) "
				+ " select a.id +b.id id,b.id ck"
				+ ",a.chbm"
				+ ",a.chmc"
				+ ",a.ggxh"
				+ ",a.id ch_id"
				+ "  from jc_chda a ,jc_cksz b"
				+ " where a.id = '" + sqlText(channelId) + "' "
				+ " and b.id in (" + ckids + ")"
				+ " and b.id in (" + notckids + ")"
				+ " and not exists (select 1 from jc_ckchdz c"
				+ " where c.ch_id = a.id and c.ck = b.id)"
				+ "  ");

		String[] sqls = new String[sql.size()];
		for (int i = 0; i < sqls.length; i++) {
			sqls[i] = sql.get(i);
		}
		// The delete, update and insert run in that order in a single executeScript call.
		SqlUpdater.executeScript(sqls);
	}

}
