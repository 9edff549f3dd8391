/*
 * Builds an HTML form for deriving a special list from an existing list, and saves that form as a
 * SQL script that recreates the list under a new id, together with its keyword items, module
 * links, module, admin permission and menu entry. buildCreatePage wraps buildSpecialListForm,
 * which loads the source list named by request parameter "id" and fills its select boxes through
 * the three option builders. The posted form goes to saveList, which reads "list_id" and the same
 * select names and rewrites the ListModel object returned by ConfigCache.getOrCreate. saveList
 * then collects delete statements and insert statements separately, and stores and runs them
 * through SpecialDbScripts under the list title.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.ConfigCache;
import com.lf.lfbase.common.ListFilterItem;
import com.lf.lfbase.common.ListItem;
import com.lf.lfbase.common.ListModel;
import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 根据已有列表创建特殊列表
 * 1、生成特殊列表的表单界面
 * 2、保存特殊列表、挂接模块、菜单和权限的脚本并执行
  */
public  final  class SpecialListCreator {	 
	
	/**
	 * 保存列表 
	 * 1. 列表本身（先删除再插入）
	 * 2. xt_list_keyword_item
	 * 3. xt_bill_modul_define
	 * 4. xt_modul
	 * 5. xt_qxz_qx
	 * 6. xt_menu_tree
	 */
	public  static  void  saveList(HttpServletRequest request ) throws Exception{
		String defaultFilter ="";
		String listId ="" ;
	 
		listId = request.getParameter( "list_id"  );
		// A blank list_id stops the save before any model is loaded or any SQL is built.
		if ( WebUtil.isBlank(listId) ){			
			throw new Exception( "列表不存在！"  );
		}
		// Everything below changes this model object in place (filter, hot links, item visibility,
		// order and ids), and its buildDeleteSql and buildInsertSql later turn those changes into
		// SQL.
		ListModel tempListModel = ConfigCache.getOrCreate( listId ); 
		
		//设置筛选条件 
		defaultFilter = request.getParameter( "default_filter"  );
		// A blank posted filter clears the default filter rather than keeping the source list's
		// filter.
		if ( !WebUtil.isBlank( defaultFilter  )) {
			tempListModel.defaultFilter = defaultFilter;
		} else{
			tempListModel.defaultFilter = "";
		}
		
		//菜单编号		
		String menu_id = request.getParameter("menu_id");
		// The menu id is checked before any SQL is built; it later becomes the key of the deleted
		// and reinserted xt_menu_tree row.
		MenuTreeBuilder.checkMenuCode(  menu_id );
		
		//英文名称
		String list_name = request.getParameter("list_name");		
		//设置高级查询菜单	
		String [] advanceSearchIds =  request.getParameterValues( "selectadvancesearch" );	
		
		// Keeps only hot links whose id matches a posted selectadvancesearch value, ignoring case,
		// in the posted order; the contains check stops a hot link being added twice when its id
		// is posted twice. Example: posted [B, A] against hot links A, B, C gives [B, A].
		ArrayList  templeSelectAdvanceSearch =  new ArrayList();
		for( int ii=0;   advanceSearchIds!=null && ii < advanceSearchIds.length  ; ii++){
			for(int kk=0; kk < tempListModel.hotLinks.length ;kk++){
				if( !templeSelectAdvanceSearch.contains( tempListModel.hotLinks[kk]  ) && ( tempListModel.hotLinks[kk].id.equalsIgnoreCase(advanceSearchIds[ii])) ){
					templeSelectAdvanceSearch.add( tempListModel.hotLinks[kk] );
				} 
			} 
		} 
		
		// The untyped list is copied into a typed array; when nothing is posted, hotLinks becomes
		// an empty array, not null.
		ListFilterItem [] tempSelectAdvanceSearchHotlink =  new ListFilterItem[templeSelectAdvanceSearch.size()];
		for( int  tt=0;  tt < templeSelectAdvanceSearch.size() ;tt++ ){
			tempSelectAdvanceSearchHotlink[ tt ] =( ListFilterItem ) templeSelectAdvanceSearch.get(tt);
		} 
		tempListModel.hotLinks = tempSelectAdvanceSearchHotlink;
		
		String [] selections =  request.getParameterValues( "selectdefaultitem" );	
		String defaultItem = "";
		
		// Every item is hidden first, so only items named in selectdefaultitem or selectitem end
		// up visible.
		for( int  tt=0; tt <  tempListModel.listItems.size()   ;tt++ ){
			ListItem tempListItem = (ListItem)tempListModel.listItems.get(tt);
			tempListItem.hidden = "1";
		} 
		
		// Each matching default item is unhidden and its column name is appended after a comma, so
		// two matches a and b give ",a,b" before splitting.
		for( int ii=0;  selections!=null && ii < selections.length  ; ii++){
			for(int kk=0; kk < tempListModel.listItems.size() ;kk++){
				ListItem tempListItem = (ListItem)tempListModel.listItems.get( kk );
				if( tempListItem.itemId.equalsIgnoreCase(selections[ii]) ){
					//默认选项
					tempListItem.hidden = "0";
					defaultItem += "," + tempListItem.columnName ;
				}
			} 
		} 
		// When no default item matched, selectedItems becomes an empty array instead of keeping
		// the source list's selection.
		if ( ! WebUtil.isBlank( defaultItem ) ){
			tempListModel.selectedItems	= WebUtil.splitTrimmed( defaultItem, "," );
		}else{
			tempListModel.selectedItems	= new String [0];
		}
	 
		
		//设置可选的项目
		String [] selectItems =  request.getParameterValues( "selectitem" );	
		
		// Items posted in selectitem get rowIndex 1000, 1100, 1200 and so on, in posted order;
		// posting x then y gives x=1000 and y=1100. Items not posted keep their old rowIndex but
		// stay hidden unless they were posted as default items.
		int  rowIndex =  1000;//从1000开始
		for( int ii=0;  selectItems!=null && ii < selectItems.length  ; ii++){
			for(int kk=0; kk < tempListModel.listItems.size() ;kk++){
				ListItem tempListItem = (ListItem)tempListModel.listItems.get( kk );
				if( tempListItem.itemId.equalsIgnoreCase(selectItems[ii]) ){
					tempListItem.rowIndex  = rowIndex;
					rowIndex += 100;
					tempListItem.hidden = "0";
				}	
			} 
		}
		 
		String sqlTemp = "";
		String splitRN = "\r\n";
		//设置表的关键字语句 
		String tempSql  ="select table_name,table_col_name from xt_list_keyword_item where list_id = '" + escapeSql( tempListModel.listId ) + "'"  ;	
		// The rows come back as one flat array, and the loop at 167 reads it in pairs of
		// table_name and table_col_name.
		String [] tempMulcons = SqlQuery.queryRows( tempSql  );
		//设置  xt_bill_modul_define 的sql语句
		
		String tempModulId = "''";
		String [] tempModulIds = request.getParameterValues( "selectmodulonlist" );	
		for( int tt=0;   tempModulIds!=null && tt < tempModulIds.length  ;tt++ ){
			tempModulId += ",'" + escapeSql( tempModulIds[tt] ) + "'";
		} 
		String tempSql2  =" select id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,id_table_col_name,modulid_table_col_name from xt_bill_modul_define where bill_id = '" + escapeSql( tempListModel.listId ) + "' " +
		 " and modul_id in (" + tempModulId + " )" ;	
		// Flat array of ten columns per row, read in steps of ten by the loop at 176.
		String [] tempModulDefines = SqlQuery.queryRows( tempSql2 );
		String  partId = "";
		// With a blank name the new id equals the source id, so the saved list replaces the source
		// list. With name abc on list L, list_name becomes "_abc" and partId becomes "L__abc".
		if( WebUtil.isBlank( list_name  )) {	
			partId = tempListModel.listId;
			list_name="";
		} else{
			list_name ="_" + list_name;
			partId = tempListModel.listId + "_" + list_name;
		}  
		tempListModel.listId = partId;
		 
		//hotlink
		for( int tt=0;   tempListModel.hotLinks != null && tt < tempListModel.hotLinks.length  ;tt++ ){
			//更新id之前，要更新引用id
			tempListModel.hotLinks[tt].listId = partId;	 
			tempListModel.hotLinks[tt].id = tempListModel.hotLinks[tt].id + list_name;	 
		}  
	 
		//表的字段 
		for( int tt=0;  tempListModel.listItems !=null && tt < tempListModel.listItems.size()  ;tt++ ){
			ListItem tempListItem = ( ListItem ) tempListModel.listItems.get(tt);
			tempListItem.listId = partId;
			tempListItem.itemId =  tempListItem.itemId + list_name;			 
		}
		 
		//设置list的标题
		String partTitle = request.getParameter( "list_title"  );
		// A blank title leaves the model's title unchanged, but the script is then named after the
		// new list id.
		if ( !WebUtil.isBlank( partTitle  )) {
			tempListModel.listTitle = partTitle;
		} else {
			partTitle = tempListModel.listId;	//脚本名不能为空，否则会执行全部脚本
		}
		
		//先删除部分信息，再添加：sql 保存删除语句，insertSql 保存插入语句
		String sql = tempListModel.buildDeleteSql();
		String insertSql = "";
		
		//设置表的关键字语句 
		sqlTemp = "";
		// Each keyword row id joins partId, table name and column name with no separator; partId
		// L__abc, table T and column C give "L__abcTC".
		for( int tt=0; tempMulcons!=null && tt < tempMulcons.length  ;tt=tt+2 ){
			sqlTemp =  " insert into xt_list_keyword_item ( id,list_id,table_name,table_col_name) values('" + escapeSql( partId + tempMulcons[ tt ] + tempMulcons[ tt +1 ] )+"',"+
			    "'"  + escapeSql( partId )  +"','" + escapeSql( tempMulcons[ tt ] ) + "','"  +  escapeSql( tempMulcons[ tt +1 ] ) +  "') " + splitRN ;
			insertSql += sqlTemp;
		} 
	 
		
		//设置  xt_bill_modul_define 的sql语句 
		sqlTemp = "";
		// Columns 0 and 1 (old id and old bill_id) are dropped: the new id is partId plus
		// modul_id, bill_id becomes partId, and columns 2 to 9 are copied through.
		for( int tt=0;   tempModulDefines!=null && tt < tempModulDefines.length  ;tt=tt+10 ){
			sqlTemp =  " insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,id_table_col_name,modulid_table_col_name) values('" + escapeSql( partId + tempModulDefines[tt + 3 ] )+"',"+
			    "'"  + escapeSql( partId )  +"','" + escapeSql( tempModulDefines[ tt + 2 ] ) + "','"  +  escapeSql( tempModulDefines[tt + 3] ) +  "',"+
			    "'"  + escapeSql( tempModulDefines[ tt + 4] ) + "','"  +  escapeSql( tempModulDefines[tt + 5] ) +  "','"+
			    escapeSql( tempModulDefines[ tt + 6] ) + "','"  +  escapeSql( tempModulDefines[tt + 7] ) +  "',"+
			    "'"  + escapeSql( tempModulDefines[ tt + 8] ) + "','"  +  escapeSql( tempModulDefines[tt + 9] ) +  "'"+
			    ")" + splitRN ;
			insertSql += sqlTemp;
		} 
		// The list's own insert statements follow the keyword and module-link inserts in the same
		// script.
		insertSql += tempListModel.buildInsertSql() ;	
		
		
		//插入对应的模块
		String tempModulId3 = tempListModel.listId +"_Modul" ;
		sqlTemp = "" ;	
		sqlTemp = sqlTemp + "   delete  from xt_modul where id =  '"+ escapeSql( tempModulId3 ) + "'" +splitRN;
		sql += sqlTemp;
		
		//查询原列表模块的链接地址
		String tempMenuName = request.getParameter("menu_name");	 
		// Uses the original list_id parameter, so the link address comes from the source list's
		// modules, leaving out addresses that contain "print"; only the first returned row is
		// used.
		String tempSql3  ="select link_addr from xt_modul where display_bill_id = '" + escapeSql( listId ) + "' "+
			" and link_addr not like '%print%' ";
		
		String [] tempString3 = SqlQuery.queryRows( tempSql3 ); 
		if ( tempString3.length == 0 ) tempString3 = new String[] { "/emadmin/jsp/common/list.jsp" }; //原列表没有模块时用列表页
		// The new module shows the new list id and takes its name from the menu_name parameter.
		sqlTemp = "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id) values( '"
			           + escapeSql( tempModulId3 ) + "','"  + escapeSql( tempMenuName ) + "','','"  +  escapeSql( tempString3[0] ) + "','0','','" + escapeSql( tempListModel.listId ) + "','1','3','')"+ splitRN;
		insertSql += sqlTemp;	
		
		//设置基础权限文件的sql
		sqlTemp = "" ;	
		// The admin group gets one permission row on the new module, and like the module it is
		// deleted before it is inserted.
		String tempQxId = tempListModel.listId +"_listQxzQx" ;
		//创建新的权限
		sqlTemp = sqlTemp + "delete from xt_qxz_qx where id = '" + escapeSql( tempQxId )+"' and qxz_id='admin' "+ splitRN;
		sql += sqlTemp;	
		sqlTemp = "";
		sqlTemp = sqlTemp + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+escapeSql( tempQxId )+"','admin','"+escapeSql( tempModulId3 )+"','4')" + splitRN;
		insertSql += sqlTemp;
		
		//插入新的菜单
		sqlTemp = "" ;	
		//删除原有的菜单
		sqlTemp = sqlTemp + "delete from xt_menu_tree where id = '" + escapeSql( menu_id ) + "'" + splitRN;
		sql += sqlTemp;
		//创建新的菜单
		sqlTemp = "" ;	
		// The menu entry points at the new module and uses the same menu_name as the module.
		sqlTemp = sqlTemp + "insert into xt_menu_tree (id,name,modul_id) values('"+ escapeSql( menu_id ) +"','" + escapeSql( tempMenuName ) + "','" + escapeSql( tempModulId3 ) + "')" + splitRN;
		insertSql += sqlTemp;

		// Any script with this name is removed before saving, so a reused title replaces the old
		// script. It is then run by name, with the delete statements placed ahead of the inserts.
		SpecialDbScripts.deleteScriptByName( partTitle  );		
		SpecialDbScripts.saveScript(  partTitle ,partTitle, sql , sql + insertSql );
		SpecialDbScripts.runScriptsByName( partTitle );
	}
	
	//把sql字符串中的单引号转义
	private static String escapeSql( String value ) {
		// Null passes through unchanged, and Java string concatenation then writes it as the text
		// null, so a missing parameter becomes 'null' in the SQL.
		if ( value == null ) {
			return null;
		}
		// Doubling quotes keeps a value inside its SQL literal: it's becomes it''s.
		return value.replace( "'", "''" );
	}
	
	//把html属性值中的特殊字符转义
	private static String escapeHtml( String value ) {
		if ( value == null ) {
			return null;
		}
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// "<" becomes "&lt;", not "&amp;lt;". Double quotes are replaced because every caller puts
		// the value inside a double-quoted attribute or text.
		return value.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}
	 
	/**
	 * 建立根据list表 构造模块 的界面设置
	 */
	public   static  String   buildCreatePage(HttpServletRequest request) throws Exception{ 
		// The form posts to create_special_list.jsp and is submitted through the save button's
		// formCreatListSubmit handler; the url and modul_id request parameters are passed on as
		// hidden fields.
		String ret ="";
		String splitRN = "\r\n";

		ret+="<form name=\"form1\" method=\"post\" action=\"create_special_list.jsp\"  onSubmit=\"return doCheck(form1)\">"+splitRN;		
		
		ret+= buildSpecialListForm( request ) + splitRN;

		ret+= "<table width=\"100%\"  border=\"0\">"+splitRN;
		ret+="  <tr>"+splitRN;
		ret+="    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\""+escapeHtml( request.getParameter("url") )+"\">"+
		"<input type=\"button\" name=\"B1\" value=\"保存\"  onClick=\"formCreatListSubmit()\" ></td>"+splitRN;
		ret+="  </tr>"+splitRN;
		ret+="</table>"+splitRN;
		
		ret+="<input name=\"_control_modul_id\" value=\""+ escapeHtml( request.getParameter("modul_id") ) +"\" type=hidden>\r\n";
		
		ret+="</form>"+splitRN;

		return ret;
	}
	
	//获得模块选项	 
	private static String  buildModuleOptions( ListModel  listModel   ) throws Exception{
		
		String ret ="";
		String splitRN = "\r\n";

		// A null model gives an empty string, so the select box stays empty.
		if ( listModel == null ){
			return ret;
		}
		
		// Selects the modules linked to this list through xt_bill_modul_define; the rows come back
		// flat as id then name.
		String sql = "select id,modul_name from xt_modul where id in (select modul_id from "+
		"xt_bill_modul_define where bill_id in (select id from xt_list where id = '"+escapeSql( listModel.listId ) +"'))";
		
		String result[] =  SqlQuery.queryRows(  sql );
		// Reads the rows in pairs; each option value is a module id, which saveList puts into the
		// IN list of its module-link query.
		for( int ii=0;   result!=null && ii < result.length  ;ii = ii + 2 ){
			ret += "	<option value=\""+result[ii+0]+"\" >"+  result[ii+1]+ "</option>";
			ret+= splitRN;
		}

		return ret;
	}
	
	//获得高级查询的选项	 
	private static String  buildAdvancedSearchOptions( ListModel listModel ) {
		String ret ="";
		String splitRN = "\r\n";

		// A null or empty hot link array gives an empty string.
		if (   listModel == null || listModel.hotLinks == null || listModel.hotLinks.length < 1 ){
			return ret;
		}
		for( int ii=0;   ii < listModel.hotLinks.length  ;ii++ ){
			// Each option value is the hot link id, which saveList compares, ignoring case,
			// against the model's hot link ids.
			ret += "	<option value=\""+listModel.hotLinks[  ii ].id+"\" >"+  listModel.hotLinks[  ii ].itemTitle + "</option>";	
			ret+= splitRN;
		} 
		return ret;
	} 
	//获得列表项目的选项（跳过隐藏的项目）	 
	private static String  buildListItemOptions(   ListModel listModel ) {
		String ret ="";
		String splitRN = "\r\n";

		if (   listModel == null || listModel.listItems == null || listModel.listItems.size() < 1 ){
			return ret;
		}
		for( int ii=0;   ii < listModel.listItems.size()  ;ii++ ){
			ListItem listItem =  (ListItem)listModel.listItems.get( ii );
			// Items hidden in the source list are never offered, so they stay hidden in the new
			// list.
			if( listItem.hidden.equalsIgnoreCase("1")  ) {
				continue;
			}
			ret += "	<option value=\""+listItem.itemId+"\" >"+  listItem.title + "</option>";	
			ret+= splitRN;
		} 
		return ret;
	}
	
	//得到特殊列表的表单 
	private static  String   buildSpecialListForm(HttpServletRequest request) throws Exception{
		String ret = "";
		String listId ="" ;
		String splitRN = "\r\n";
		
		String bgcolor= "#FFCCCC" ;//表格背景色,
		 
		// The form reads "id", while saveList reads "list_id"; the hidden list_id input written
		// below carries this value into the post.
		listId = request.getParameter( "id" );
		
		if( WebUtil.isBlank(listId) ) {
			throw new Exception( "列表不存在"  );
		}
		ListModel listModel = ConfigCache.getOrCreate( listId );  
		
		
		ret +="      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";	  
		ret +="'';"; 
		ret +="\">"+ splitRN;
		ret +="              <tr>"+ splitRN;
		ret +="				<td colspan=3    class='list_search_title_td'>" + splitRN;	
		ret +="				  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;特殊列表设置&lt;" + escapeHtml( listModel.listTitle ) + "&gt;" + splitRN;								
		ret +="                  </div>" + splitRN;
		ret +="				</td>"+ splitRN;
		ret +="              </tr>"+ splitRN;			
		ret +="        <tr>"+ splitRN;
		ret +="          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">"+ splitRN;
		 
		
		//设置英文名称和列表标题
		ret +="        <tr bgcolor=\""+ bgcolor + "\">"+ splitRN;
		// list_name has no required marker, unlike list_title, menu_id and menu_name, so a blank
		// name is accepted and leads to replacing the source list.
		ret +="          <td  class='list_search_title_td'  align=\"center\" >英文名称(空替换正常的列表)："+ splitRN;
		ret +="<input name=\"list_name\"  type=\"text\"  "+
			    "  value=\"\"  regName =\"英文名称\" " +      
			    " > "+ "</td>"+ splitRN;		
		ret +="          <td  colspan=2 class='list_search_title_td'  align=\"center\" >"+"列表标题： "+  splitRN;
		ret +="<input name=\"list_title\"  type=\"text\""+
		    "  value=\"\"  regName =\"列表标题\" " +      
		    " reg = \"_r_\"  class=\"input_required\"> "+ "</td>"+ splitRN;
		ret +="        </tr>"+ splitRN;
		
		//设置菜单编号和菜单名称
		ret +="        <tr bgcolor=\""+ bgcolor + "\">"+ splitRN;
		ret +="          <td  class='list_search_title_td'  align=\"center\" >菜单编号："+ splitRN;
		ret +="<input name=\"menu_id\"  type=\"text\""+
			    "  value=\"\"  regName =\"菜单编号\" " +      
			    " reg = \"_r_\"  class=\"input_required\"> "+ "<input name=\"list_id\"  type=\"hidden\""+
			    "  value=\""+escapeHtml( listId )+"\" " +      
			    ">"+ "</td>"+ splitRN;		
		ret +=" <td colspan=2 class='list_search_title_td'  align=\"center\" >"+"菜单名称："+  splitRN;
		ret +="<input name=\"menu_name\"  type=\"text\""+
		    "  value=\"\"  regName =\"菜单名称\" " +      
		    " reg = \"_r_\"  class=\"input_required\"> "+ "</td>"+ splitRN;
		ret +="        </tr>"+ splitRN;
		ret +="        </tr>"+ splitRN;
		ret +="        <tr bgcolor=\""+ bgcolor + "\">"+ splitRN;
		ret +="          <td  class='list_search_title_td'  align=\"center\" >筛选条件："+ splitRN;
		// The filter box starts with the source list's filter, and saveList stores whatever is
		// posted back, blank included.
		ret +="<input name=\"default_filter\"  type=\"text\""+
			    "  value=\""+ escapeHtml( listModel.defaultFilter ) +"\" >"+ "   </td>"+ splitRN;		
		ret +="        </tr>"+ splitRN;			
		
		//////////////////////////////
		//高级查询设置
		ret += "<tr>"+splitRN;
		ret += "    <td align=center  class='list_search_title_td'>备选择高级查询项目</td>"+splitRN;
		ret += "    <td align=right  class='list_search_title_td'>&nbsp;</td>"+splitRN;
		ret += "    <td align=center  class='list_search_title_td'>已选择高级查询项目</td>"+ splitRN;		
		ret += " </tr>"+splitRN;
		ret += "  <tr>"+splitRN;
		ret += "<td rowspan=\"2\" align=right  class='list_search_title_td'>"+splitRN;
		// The left box starts empty and every hot link starts in the right box, so all of them are
		// kept unless the user moves some left.
		ret += "<select name=\"nonselectadvancesearch\" size=\"6\"  multiple style=width:200px>"+ splitRN;		
		ret += "</select>"+splitRN;
		ret += "</td>"+ splitRN;
		ret += "<td align=center  class='list_search_title_td'>"+splitRN;
		ret += "<input type=\"button\" value=\"  -->  \" name=\"add\""+
		" onClick=\"copySelectedListItem(form1.nonselectadvancesearch,form1.selectadvancesearch)\">"+ splitRN;		
		ret += "</td>"+splitRN;
		ret += "<td rowspan=\"2\" align=left  class='list_search_title_td'>"+splitRN;
		ret += "<select name=\"selectadvancesearch\" size=\"6\"  multiple style=width:200px  >"+ splitRN;	
		
		ret += buildAdvancedSearchOptions( listModel ) ;			
		
		ret += "</select>"+splitRN;
		ret += "</td>"+splitRN;
		ret += "  </tr>"+splitRN;
		ret += "<tr>"+splitRN;
		ret += "<td align=center  class='list_search_title_td'>"+splitRN;
		ret += "<input type=\"button\" value=\"  <--  \" name=\"del\""+
		" onClick=\"copySelectedListItem(form1.selectadvancesearch,form1.nonselectadvancesearch)\">"+ splitRN;		
		ret += "</td>"+splitRN;
		ret += "</tr>"+splitRN;
		
		ret +=""+splitRN;	
		
		ret +=""+splitRN;	
		//////////////////////////////////
		//高级查询设置 //精选结果设置
		ret += "<tr>"+splitRN;
		ret += "    <td align=center  class='list_search_title_td'>备选择精选选择项目</td>"+splitRN;
		ret += "    <td align=right  class='list_search_title_td'>&nbsp;</td>"+splitRN;
		ret += "    <td align=center  class='list_search_title_td'>已选择精选选择项目</td>"+ splitRN;		
		ret += " </tr>"+splitRN;
		ret += "  <tr>"+splitRN;
		ret += "<td rowspan=\"2\" align=right  class='list_search_title_td'>"+splitRN;
		// In this block the hot links start in the left box, so the right box starts empty.
		ret += "<select name=\"nonselect_up_advancesearch\" size=\"6\"  multiple style=width:200px>"+ splitRN;	
		
		ret += buildAdvancedSearchOptions( listModel ) ;
		
		ret += "</select>"+splitRN;
		ret += "</td>"+ splitRN;
		ret += "<td align=center  class='list_search_title_td'>"+splitRN;
		ret += "<input type=\"button\" value=\"  -->  \" name=\"add\""+
		" onClick=\"copySelectedListItem(form1.nonselect_up_advancesearch,form1.select_up_advancesearch)\">"+ splitRN;		
		ret += "</td>"+splitRN;
		ret += "<td rowspan=\"2\" align=left  class='list_search_title_td'>"+splitRN;
		ret += "<select name=\"select_up_advancesearch\" size=\"6\"  multiple style=width:200px  >"+ splitRN;		
		ret += "</select>"+splitRN;
		ret += "</td>"+splitRN;
		ret += "  </tr>"+splitRN;
		ret += "<tr>"+splitRN;
		ret += "<td align=center  class='list_search_title_td'>"+splitRN;
		ret += "<input type=\"button\" value=\"  <--  \" name=\"del\""+
		" onClick=\"copySelectedListItem(form1.select_up_advancesearch,form1.nonselect_up_advancesearch)\">"+ splitRN;		
		ret += "</td>"+splitRN;
		ret += "</tr>"+splitRN;
		
		ret +=""+splitRN;	
		
		ret +=""+splitRN;	
		
		//////////////////////////////////
		//设置特殊列表的列表项目
		ret += "<tr>"+splitRN;
		ret += "    <td align=center  class='list_search_title_td'>备选择列表项目</td>"+splitRN;
		ret += "    <td align=right  class='list_search_title_td'>&nbsp;</td>"+splitRN;
		ret += "    <td align=center  class='list_search_title_td'>已选择列表项目</td>"+ splitRN;		
		ret += " </tr>"+splitRN;
		ret += "  <tr>"+splitRN;
		ret += "<td rowspan=\"2\" align=right  class='list_search_title_td'>"+splitRN;
		ret += "<select name=\"nonselectitem\" size=\"6\"  multiple style=width:200px>"+ splitRN;	
		 
		ret += "</select>"+splitRN;
		ret += "</td>"+ splitRN;
		ret += "<td align=center  class='list_search_title_td'>"+splitRN;
		ret += "<input type=\"button\" value=\"  -->  \" name=\"add\""+
		" onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\">"+ splitRN;		
		ret += "</td>"+splitRN;
		ret += "<td rowspan=\"2\" align=left  class='list_search_title_td'>"+splitRN;
		// Only visible source items are prefilled on the selected side; saveList numbers them in
		// the order they are posted.
		ret += "<select name=\"selectitem\" size=\"6\"  multiple style=width:200px  >"+ splitRN;	
		
		ret += buildListItemOptions( listModel ) ;			
		
		ret += "</select>"+splitRN;
		ret += "</td>"+splitRN;
		ret += "  </tr>"+splitRN;
		ret += "<tr>"+splitRN;
		ret += "<td align=center  class='list_search_title_td'>"+splitRN;
		ret += "<input type=\"button\" value=\"  <--  \" name=\"del\""+
		" onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\">"+ splitRN;		
		ret += "</td>"+splitRN;
		ret += "</tr>"+splitRN;
		
		ret +=""+splitRN;	
		
		ret +=""+splitRN;	
		
		
		ret += "<tr>"+splitRN;
		ret += "    <td align=center  class='list_search_title_td'>备选择默认列表项目</td>"+splitRN;
		ret += "    <td align=right  class='list_search_title_td'>&nbsp;</td>"+splitRN;
		ret += "    <td align=center  class='list_search_title_td'>已选择默认列表项目</td>"+ splitRN;		
		ret += " </tr>"+splitRN;
		ret += "  <tr>"+splitRN;
		ret += "<td rowspan=\"2\" align=right  class='list_search_title_td'>"+splitRN;
		ret += "<select name=\"nonselectdefaultitem\" size=\"6\"  multiple style=width:200px>"+ splitRN;	
		 
		ret += "</select>"+splitRN;
		ret += "</td>"+ splitRN;
		ret += "<td align=center  class='list_search_title_td'>"+splitRN;
		ret += "<input type=\"button\" value=\"  -->  \" name=\"add\""+
		" onClick=\"copySelectedListItem(form1.nonselectdefaultitem,form1.selectdefaultitem)\">"+ splitRN;		
		ret += "</td>"+splitRN;
		//当前选择的修改
		ret += "<td rowspan=\"2\" align=left  class='list_search_title_td'>"+splitRN;
		// Visible items also start as default items; saveList unhides each posted one and collects
		// its column name into selectedItems.
		ret += "<select name=\"selectdefaultitem\" size=\"6\"  multiple style=width:200px  >"+ splitRN;	
		
		ret += buildListItemOptions( listModel ) ;	
		
		ret += "</select>"+splitRN;
		ret += "</td>"+splitRN;
		ret += "  </tr>"+splitRN;
		ret += "<tr>"+splitRN;
		ret += "<td align=center  class='list_search_title_td'>"+splitRN;
		ret += "<input type=\"button\" value=\"  <--  \" name=\"del\""+
		" onClick=\"copySelectedListItem(form1.selectdefaultitem,form1.nonselectdefaultitem)\">"+ splitRN;		
		ret += "</td>"+splitRN;
		ret += "</tr>"+splitRN;
		
		ret +=""+splitRN;	
		
		ret +=""+splitRN;	
		
		//////////////////////////////////
		//设置特殊列表的对应模块			
		ret += "<tr>"+splitRN;
		ret += "    <td align=center  class='list_search_title_td'>备选择列表挂接的模块</td>"+splitRN;
		ret += "    <td align=right  class='list_search_title_td'>&nbsp;</td>"+splitRN;
		ret += "    <td align=center  class='list_search_title_td'>已选择列表挂接的模块</td>"+ splitRN;		
		ret += " </tr>"+splitRN;
		ret += "  <tr>"+splitRN;
		ret += "<td rowspan=\"2\" align=right  class='list_search_title_td'>"+splitRN;
		ret += "<select name=\"nonselectmodulonlist\" size=\"6\"  multiple style=width:200px>"+ splitRN;	
		 
		ret += "</select>"+splitRN;
		ret += "</td>"+ splitRN;
		ret += "<td align=center  class='list_search_title_td'>"+splitRN;
		ret += "<input type=\"button\" value=\"  -->  \" name=\"add\""+
		" onClick=\"copySelectedListItem(form1.nonselectmodulonlist,form1.selectmodulonlist)\">"+ splitRN;		
		ret += "</td>"+splitRN;
		//当前选择的修改
		ret += "<td rowspan=\"2\" align=left  class='list_search_title_td'>"+splitRN;
		// Every module linked to the source list starts selected; moving one left drops its link
		// from the new list.
		ret += "<select name=\"selectmodulonlist\" size=\"6\"  multiple style=width:200px  >"+ splitRN;	
		
		ret += buildModuleOptions( listModel ) ;
		
		ret += "</select>"+splitRN;
		ret += "</td>"+splitRN;
		ret += "  </tr>"+splitRN;
		ret += "<tr>"+splitRN;
		ret += "<td align=center  class='list_search_title_td'>"+splitRN;
		ret += "<input type=\"button\" value=\"  <--  \" name=\"del\""+
		" onClick=\"copySelectedListItem(form1.selectmodulonlist,form1.nonselectmodulonlist)\">"+ splitRN;		
		ret += "</td>"+splitRN;
		ret += "</tr>"+splitRN;
		
		ret +=""+splitRN;	
		
		ret +=""+splitRN;	
		//////////////////////////////////
		
		
		
		ret +="          </table></td>"+ splitRN;
		ret +="        </tr>"+ splitRN;
		ret +="      </table>"+ splitRN;	

		return ret ;
	}
}
