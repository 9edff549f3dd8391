/*
 * Builds the admin pages and SQL scripts that register a new menu module or attach existing forms
 * and lists to a module. menuModuleForm renders inputs named modul_ename, modul_cname, link_addr
 * and menu_id, which addMenuModule reads back on submit. billModuleForm looks up the bills tied to
 * one business table and renders them as a multi-select named bills, which bindBillsToModule
 * reads. Both add methods build a delete script and an insert script line by line, save them
 * through SpecialDbScripts.saveScript, and then run the saved script by the id it returns.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 用于新增一个模块
 * 1、菜单模块注册
 * 2、业务表模块注册
 *
 */
public final class ModuleFormBuilder {

    /**
     * 增加一个菜单模块，同时注册菜单编号
     * 传入的参数：
     * modul_ename：模块英文名称
     * modul_cname: 模块中文名称
     * link_addr：连接JSP页面的路径
     * menu_id: 菜单编号
     * @param request
     */
    public static void addMenuModule(HttpServletRequest request) throws Exception {
        // sql collects the insert statements and rollbackStr collects the matching deletes; each
        // statement ends with r (CRLF), so the saved script holds one statement per line.
        String sql = "";
        String r = "\r\n";
        String modul_ename = request.getParameter("modul_ename");
        String modul_cname = request.getParameter("modul_cname");
        String link_addr  = request.getParameter("link_addr");
        String menu_id  = request.getParameter("menu_id");

        //入参基本判断
        if(!WebUtil.isBlank(modul_ename)&&
           !WebUtil.isBlank(modul_cname)&&
           !WebUtil.isBlank(link_addr)&&
           !WebUtil.isBlank(menu_id))
        {
        }
        else
        {
            // If any of the four parameters is blank, the method stops here, before any query runs
            // or any script is built.
            throw new Exception("录入的信息不全！");
        }

        //菜单编号注册判断
        MenuTreeBuilder.checkMenuCode(menu_id);

        //生成并保存新增菜单模块脚本
        String title = "菜单模块<"+ modul_cname +">注册";
        //写入SQL前转义单引号
        modul_ename = escapeSql(modul_ename);
        // The title above is built before escaping, so it keeps the name as typed. From here on,
        // every value goes into SQL literals with its single quotes doubled.
        modul_cname = escapeSql(modul_cname);
        link_addr = escapeSql(link_addr);
        menu_id = escapeSql(menu_id);
        // select_sql only keeps the text of the lookup query, and nothing later reads it.
        String rollbackStr = "";
        String select_sql = "";
        String modulType = "";
        // An existing module type whose name equals the Chinese module name is reused. When
        // several match, only the first returned id is taken, and no insert or delete is scripted
        // for it.
        String[] modulTypes = SqlQuery.queryRows(select_sql = "select id from xt_modul_type where name = '"+modul_cname+"'");
        if(modulTypes!=null && modulTypes.length > 0)
        {
            modulType = modulTypes[0];
        }
        else
        {
            // No type matched, so a fresh serial id is generated. Its insert and its compensating
            // delete are both added to the scripts, so rolling back removes only a type this call
            // created.
            modulType = WebUtil.generateSerialId();
            rollbackStr = rollbackStr +
                          "delete xt_modul_type where id = '"+ modulType +"'" + r;
            sql = sql +
                  "insert into xt_modul_type ( id,name,sfksq,sfkgcd,code_order) values( '"+ modulType +"','"+modul_cname+"','1','1','9999')" + r;
        }
        // The module id is the English name plus "_Mod"; for example, "order" gives "order_Mod".
        // The same id is written into the permission row and the menu tree row below.
        rollbackStr = rollbackStr +
                      "delete xt_modul where id = '"+ modul_ename +"_Mod'"  + r;
        sql = sql +
              "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id) values( '"+ modul_ename +"_Mod','"+modul_cname+"','','"+ link_addr +"','','','','','"+ modulType +"','')"  + r;
        // Grants the 'admin' permission group data_qx '4' on the new module. With the example
        // above, the row id is "order_Mod_admin".
        rollbackStr = rollbackStr +
                      "delete xt_qxz_qx where id = '"+ modul_ename +"_Mod_admin' and qxz_id='admin' " + r;
        sql = sql +
              "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+ modul_ename +"_Mod_admin','admin','"+ modul_ename +"_Mod','4')"  + r;
        rollbackStr = rollbackStr +
                      "delete xt_menu_tree where id = '"+ menu_id +"'"  + r;
        // The menu tree row links menu_id to the module. The script saved next is the deletes
        // followed by the inserts, so the deletes for the same ids come before any insert. The
        // rollback argument holds only the deletes.
        sql = sql +
              "insert into xt_menu_tree (id,name,modul_id) values('"+ menu_id +"','"+modul_cname+"','"+ modul_ename +"_Mod')"  + r;
        //存入数据库
        String id = SpecialDbScripts.saveScript(title, title, rollbackStr, rollbackStr + sql);
        //执行脚本
        SpecialDbScripts.runScriptsForId(id);
    }

    /**
     * 获取菜单模块注册的界面
     * @param request
     * @return
     * @throws Exception
     */
    public static String menuModuleForm (HttpServletRequest request) throws Exception
    {
        // Only builds an HTML fragment and touches no database. list_cur_style is the background
        // colour of every input row.
        String table = "";
        String r = "\r\n";
        String list_cur_style = "#FFCCCC";
        //最外层
        table = table +
                "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";
        table = table+"'';";
        table = table + "\">"+r;
        table = table +
                  "              <tr>" + r;
        table = table +
                  "\t\t\t\t<td colspan=3    class='list_search_title_td'>"+ r;
        table = table +
                  "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;菜单模块挂接"+ r;
        table = table +
                  "                  </div>" + r;
        table = table +
                  "\t\t\t\t</td>" + r;
        table = table +
                  "              </tr>" + r;
        //第二层
        table = table +
                  "        <tr>" + r;
        table = table +
                  "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + r;
        //约束条件定义
        table = table +
                  "        <tr bgcolor=\""+list_cur_style+"\">" + r;
        table = table +
                  "          <td   class='list_search_title_td'  align=\"center\" >模块英文名称： "+ r;

        // Each input's name must match the parameter addMenuModule reads. regName holds the label,
        // reg is set to "_r_" and the input_required class marks the field. The red asterisk
        // follows the input.
        table=table+"<input name=\"" +

                "modul_ename\"  size=40  type=\"text\"  value=\"\"  ";
        table=table+ "regName =\""+"模块英文名称"+ "\"";
        String dataType = "_r_";

        //加入验证
        table = table +
                  "  reg = \"" + dataType + "\"";

        table = table +
                  "  class=\"input_required\"";

        table=table+"> "+
                "<span style=\"color:red;\">&nbsp;*</span></td>"+ r;
        table = table +
                  "        </tr>" + r;

        table = table +
                  "        <tr bgcolor=\""+list_cur_style+"\">" + r;
        table = table +
                  "          <td   class='list_search_title_td'  align=\"center\" >模块中文名称： "+ r;

        table=table+"<input name=\"" +

                "modul_cname\"  size=40  type=\"text\"  value=\"\"  ";
        table=table+ "regName =\""+"模块中文名称"+ "\"";
        dataType = "_r_";

        //加入验证
        table = table +
                  "  reg = \"" + dataType + "\"";

        table = table +
                  "  class=\"input_required\"";

        table=table+"> "+
                "<span style=\"color:red;\">&nbsp;*</span></td>"+ r;
        table = table +
                  "        </tr>" + r;

        table = table +
                "        <tr bgcolor=\""+list_cur_style+"\">" + r;
        table = table +
                "          <td   class='list_search_title_td'  align=\"center\" >连接JSP页面(/emadmin/jsp/common/xxx.jsp)： "+ r;

        table=table+"<input name=\"" +

                "link_addr\"  size=40  type=\"text\"  value=\"\"  ";
        table=table+ "regName =\""+"连接JSP页面"+ "\"";
        dataType = "_r_";

        //加入验证
        table = table +
                "  reg = \"" + dataType + "\"";

        table = table +
                "  class=\"input_required\"";

        table=table+"> "+
                "<span style=\"color:red;\">&nbsp;*</span></td>"+ r;
        table = table +
                "        </tr>" + r;

        table = table +
                "        <tr bgcolor=\""+list_cur_style+"\">" + r;
        table = table +
                "          <td   class='list_search_title_td'  align=\"center\" >菜单编号： "+ r;

        // The menu number entered here is passed to MenuTreeBuilder.checkMenuCode when the form is
        // submitted.
        table=table+"<input name=\"" +

                "menu_id\"  size=40  type=\"text\"  value=\"\"  ";
        table=table+ "regName =\""+"菜单编号"+ "\"";
        dataType = "_r_";

        //加入验证
        table = table +
                "  reg = \"" + dataType + "\"";

        table = table +
                "  class=\"input_required\"";

        table=table+"> "+
                "<span style=\"color:red;\">&nbsp;*</span></td>"+ r;
        table = table +
                "        </tr>" + r;

        //结尾
        table = table +
                  "          </table></td>" + r;
        table = table +
                  "        </tr>" + r;
        table = table +
                  "      </table>" + r;
        //隐藏域
        table = table+"<input name=\"modul_id\" value=\""+WebUtil.escapeHtmlQuote(String.valueOf(request.getParameter("modul_id")))+"\" type=hidden>"+ r;
        // The hidden modul_id echoes the request parameter. String.valueOf turns a missing
        // parameter into the text "null", and the value is escaped for the quoted attribute.
        return table;
    }

    /**
     * 输入表复选框
     * @param titles
     * @return
     */
    private static String billSelectHtml (String[] titles) throws Exception
    {
        // Builds a multi-select named bills showing 5 rows, with reg "_rs_" and class
        // select_required. Each entry of titles becomes one option, used as both its value and its
        // text.
        String html = null;
        html = "<select name=\"" + "bills"+"\"";
        html = html + " regName =\"" + " + 挂接到的表单 + " + "\"";
        String dataType = "_rs_";
        //加入验证
        String className = "select_required";
        html = html + "  reg = \"" + dataType + "\"";
        html = html + " class=\"" + className + "\"";
        html = html + " size=5";
        html = html +" multiple";
        html = html + ">";

           // The loop condition also checks titles, so a null or empty array gives a select with
           // no options instead of an exception.
           for(int i=0;titles!=null && titles.length > 0&&i < titles.length;i++)
           {
               html = html + "      <option value=\"" + com.lf.lfbase.util.WebUtil.escapeHtmlQuote(titles[i]) + "\"";
               html = html + ">"+titles[i]+"</option>";
           }
        // The asterisk is placed after the closing select tag, outside the list.
        html = html + "</select>"+"<span style=\"color:red;\">&nbsp;*</span>";
        return html;
    }

    /**
     * 获取将单据或列表挂接到一个模块上面的界面
     * id：业务表名称
     * @param request
     * @return
     * @throws Exception
     */
    public static String billModuleForm (HttpServletRequest request) throws Exception
    {
        // Looks up forms and lists by business table name, then renders the same first three
        // inputs as menuModuleForm plus the bill selector. It throws when nothing can be attached.
        String table = "";
        String sql = "";
        String r = "\r\n";
        String list_cur_style = "#FFCCCC";
        // id is the business table name; a blank value is rejected before any query runs.
        String id = request.getParameter("id");
        if(WebUtil.isBlank(id))
        {
            throw new Exception("没有相关的业务表！");
        }
        //写入SQL前转义单引号
        id = escapeSql(id);
        // The first branch matches lists whose table_names equals the table or starts with it
        // followed by a comma. LIKE wildcards are escaped with '!' so they match literally; for
        // example, "a_b" becomes the pattern 'a!_b,%'. The union adds bills of type '3' that have
        // an area of type '0' on the same table.
        String[] bill_id_arr = SqlQuery.queryRows(sql = "select id from xt_list where table_names='"+id+"' "
                                                        +" or table_names  like '"+id.replace("!", "!!").replace("%", "!%").replace("_", "!_")+",%' escape '!' union "
                                                        +" select a.id from xt_bills a, xt_bill_area b "
                                                        +" where a.id =b.bill_id and a.bill_type='3' "
                                                        + " and area_type ='0' and table_name = '"+id +"' ");
        // The method fails when the union returns no rows or when its first id is blank.
        if(bill_id_arr != null && bill_id_arr.length >= 1)
        {
            if(WebUtil.isBlank(bill_id_arr[0]))
            {
                throw new Exception("不存在需要挂接到的业务表！");
            }
        }
        else
        {
            throw new Exception("不存在需要挂接到的业务表！");
        }

        //最外层
        table = table +
                "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";
        table = table+"'';";
        table = table + "\">"+r;
        table = table +
                  "              <tr>" + r;
        table = table +
                  "\t\t\t\t<td colspan=3    class='list_search_title_td'>"+ r;
        table = table +
                  "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;表单模块挂接"+ r;
        table = table +
                  "                  </div>" + r;
        table = table +
                  "\t\t\t\t</td>" + r;
        table = table +
                  "              </tr>" + r;
        //第二层
        table = table +
                  "        <tr>" + r;
        table = table +
                  "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + r;
        //约束条件定义
        table = table +
                  "        <tr bgcolor=\""+list_cur_style+"\">" + r;
        table = table +
                  "          <td   class='list_search_title_td'  align=\"center\" >模块英文名称： "+ r;

        table=table+"<input name=\"" +

                "modul_ename\"  size=40  type=\"text\"  value=\"\"  ";
        table=table+ "regName =\""+"模块英文名称"+ "\"";
        String dataType = "_r_";

        //加入验证
        table = table +
                  "  reg = \"" + dataType + "\"";

        table = table +
                  "  class=\"input_required\"";

        table=table+"> "+
                "<span style=\"color:red;\">&nbsp;*</span></td>"+ r;
        table = table +
                  "        </tr>" + r;

        table = table +
                  "        <tr bgcolor=\""+list_cur_style+"\">" + r;
        table = table +
                  "          <td   class='list_search_title_td'  align=\"center\" >模块中文名称： "+ r;

        table=table+"<input name=\"" +

                "modul_cname\"  size=40  type=\"text\"  value=\"\"  ";
        table=table+ "regName =\""+"模块中文名称"+ "\"";
        dataType = "_r_";

        //加入验证
        table = table +
                  "  reg = \"" + dataType + "\"";

        table = table +
                  "  class=\"input_required\"";

        table=table+"> "+
                "<span style=\"color:red;\">&nbsp;*</span></td>"+ r;
        table = table +
                  "        </tr>" + r;

        table = table +
                "        <tr bgcolor=\""+list_cur_style+"\">" + r;
        table = table +
                "          <td   class='list_search_title_td'  align=\"center\" >连接JSP页面(/emadmin/jsp/common/xxx.jsp)： "+ r;

        table=table+"<input name=\"" +

                "link_addr\"  size=40  type=\"text\"  value=\"\"  ";
        table=table+ "regName =\""+"连接JSP页面"+ "\"";
        dataType = "_r_";

        //加入验证
        table = table +
                "  reg = \"" + dataType + "\"";

        table = table +
                "  class=\"input_required\"";

        table=table+"> "+
                "<span style=\"color:red;\">&nbsp;*</span></td>"+ r;
        table = table +
                "        </tr>" + r;

        table = table +
                  "        <tr bgcolor=\""+list_cur_style+"\">" + r;
        table = table +
                  "          <td   class='list_search_title_td'  align=\"center\" > 挂接的表单："+ r;

        // Every id the lookup returned becomes a selectable option, so the user picks which ones
        // to attach.
        table = table + billSelectHtml(bill_id_arr)+ r;
        table = table + "</td>"+ r;
        table = table +
                  "        </tr>" + r;

        //结尾
        table = table +
                  "          </table></td>" + r;
        table = table +
                  "        </tr>" + r;
        table = table +
                  "      </table>" + r;
        //隐藏域
        table = table+"<input name=\"modul_id\" value=\""+WebUtil.escapeHtmlQuote(String.valueOf(request.getParameter("modul_id")))+"\" type=hidden>"+ r;
        // The hidden modul_id is built the same way as in menuModuleForm.
        return table;
    }

    /**
	 * 表单、列表挂接到模块上面
	 * modul_ename：模块英文名称
	 * modul_cname: 模块中文名称
	 * link_addr：连接JSP页面的路径
	 * bills: 挂接的表单
	 * @param request
	 */
	public static void bindBillsToModule(HttpServletRequest request) throws Exception {
		// Follows the same pattern as addMenuModule, but instead of a menu tree row it writes one
		// xt_bill_modul_define row for each selected bill.
		String sql = "";
		String r = "\r\n";

		String modul_ename = request.getParameter("modul_ename");
		String modul_cname = request.getParameter("modul_cname");
		String link_addr  = request.getParameter("link_addr");

		// getParameterValues returns one entry per selected option of the bills multi-select, and
		// null when nothing was selected; the check below rejects both a null and an empty array.
		String[] bills = request.getParameterValues("bills");

		//入参基本判断
		if(!WebUtil.isBlank(modul_ename)&&
			!WebUtil.isBlank(modul_cname)&&
			!WebUtil.isBlank(link_addr)&&
			bills!=null&&bills.length >= 1)
		{
		}
		else
		{
			throw new Exception("录入的信息不全！");
		}

		//生成并保存模块挂接脚本
		String title = "模块<"+ modul_cname +">挂接";
		//写入SQL前转义单引号
		modul_ename = escapeSql(modul_ename);
		modul_cname = escapeSql(modul_cname);
		link_addr = escapeSql(link_addr);
		String rollbackStr = "";
		String select_sql = "";
		String modulType = "";
		// Module type lookup and creation work exactly as in addMenuModule: reuse the first type
		// named like the Chinese name, or script a new one.
		String[] modulTypes = SqlQuery.queryRows(select_sql = "select id from xt_modul_type where name = '"+modul_cname+"'");
		if(modulTypes!=null && modulTypes.length > 0)
		{
			modulType = modulTypes[0];
		}
		else
		{
			modulType = WebUtil.generateSerialId();
			rollbackStr = rollbackStr +
						  "delete xt_modul_type where id = '"+ modulType +"'" + r;
			sql = sql +
				  "insert into xt_modul_type ( id,name,sfksq,sfkgcd,code_order) values( '"+ modulType +"','"+modul_cname+"','1','1','9999')" + r;
		}
		rollbackStr = rollbackStr +
					  "delete xt_modul where id = '"+ modul_ename +"_Mod'"  + r;
		// Unlike addMenuModule, this module row sets pk_index to '0' and display_bill_type to '0'
		// instead of leaving them empty.
		sql = sql+"insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index, "+
                "filter,display_bill_id,display_bill_type,modul_type "+
                ",next_modul_id) values ( '"+ modul_ename +
                "_Mod','"+modul_cname+"','',"+" '"+ link_addr +"','0','','','0','"+ modulType +"','') "+
                r;
		rollbackStr = rollbackStr +
					  "delete xt_qxz_qx where id = '"+ modul_ename +"_Mod_admin' and qxz_id='admin' " + r;
		sql = sql +
			  "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+ modul_ename +"_Mod_admin','admin','"+ modul_ename +"_Mod','4')"  + r;

		// bills has at least one entry here, because the input check above throws otherwise.
		for(int i = 0;i < bills.length ;i++)
		{
			//名称含list的为列表(1)，否则为表单(0)
			String the_type= "";
			// "list" anywhere in the bill id, in any letter case, marks a list (type "1"); every
			// other id is a form (type "0"). For example, "OrderList" gives "1" and "OrderForm"
			// gives "0".
			if(bills[i].toLowerCase().indexOf("list") >= 0)
			{
				the_type = "1";
			}
			else
			{
				the_type = "0";
			}
			// The row id joins a fixed prefix, the escaped module name and the escaped bill id;
			// for example, "order" and "OrderList" give "XTBMD_order_OrderList". The delete added
			// below targets that same id.
			String tempId = "XTBMD_" + modul_ename + "_" + escapeSql(bills[i]);
			rollbackStr = rollbackStr+"delete from xt_bill_modul_define where id = '"+tempId+"'"+ r;
			sql = sql+"insert into xt_bill_modul_define  (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)values "+
		          " ('"+tempId+"','"+escapeSql(bills[i])+"',"+
		          "'"+the_type+"','"+modul_ename+"_Mod','"+modul_cname+"','0','0','0')"+ r;
		}
		//存入数据库
		String id = SpecialDbScripts.saveScript(title, title, rollbackStr, rollbackStr + sql);
		//执行脚本
		SpecialDbScripts.runScriptsForId(id);
	}

    /**
     * 转义SQL字符串常量中的单引号
     */
    private static String escapeSql(String value)
    {
        // A null value stays null. Otherwise each single quote is doubled, so O'Neil becomes
        // O''Neil and stays inside a quoted SQL literal.
        return value == null ? null : value.replace("'", "''");
    }

}
