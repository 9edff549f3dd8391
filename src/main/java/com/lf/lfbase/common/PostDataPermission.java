/*
 * Builds HTML fragments for editing a post's permissions and saves the submitted results back,
 * using hand-built SQL strings whose literal values pass through escapeSql. Two flows share this
 * class. buildPermissionForm renders a two-list picker of forbidden form items, and
 * saveForbidItems stores the chosen items as one comma-joined row, then clears QxItemCache.
 * buildPermissionRows renders one row per module reachable from a menu, and savePermissions reads
 * those rows back by the same index suffixes. It then adds dependent and next modules and replaces
 * the stored rows in one script. buildModuleIdList supplies the quoted module IN-list that both
 * the rendering and the deletion are scoped to.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.Api;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public final class PostDataPermission {  

    /**
     * Only a lookup that yields exactly one value is accepted; zero rows and duplicate ids both
     * end in the exception below.
     */
    public static String getPostName(String postId) throws Exception {
    	String  sql="select name from xt_qxz" 
        		+"  where id ='"+escapeSql(postId)+"'";
        
        String[] values = SqlQuery.queryRows(sql);
        if (values != null && values.length ==1){
        	return values[0];
        }
        throw new Exception ("找不到id为"+postId+"的岗位记录！");
    }

    /**
     * Replaces the forbidden-item row for the given id. The delete runs first, so an empty
     * selection leaves no row at all rather than an empty one.
     */
    public static void saveForbidItems(HttpServletRequest request) throws Exception {
    	String postId = request.getParameter("id");
    	if (WebUtil.isBlank(postId)){
    		throw new Exception("没有找到需要修改的岗位和表单定义");
    	}
    	String sql = "delete xt_qxz_qx_items" +
			" where id = '"+escapeSql(postId)+"'";
		SqlUpdater.executeUpdate(sql);
    			
    	// "selectitem" is the right-hand list rendered by buildPermissionForm, so only options
    	// still in that list at submit time are stored.
    	String [] forbidItemsArray = request.getParameterValues("selectitem");
    	if (forbidItemsArray == null || forbidItemsArray.length==0) {
    		// The cache is cleared on both exit paths so readers never see the deleted row.
    		QxItemCache.clearCache();
     		return;
    	}
		// Joining with a leading comma and dropping the first character gives e.g. ["a","b"] ->
		// ",a,b" -> "a,b".
		String forbidItems = "";
		for(int i = 0; i < forbidItemsArray.length; i++) {
			forbidItems = forbidItems +"," +  forbidItemsArray[i];
		}	
		forbidItems = forbidItems.substring(1);

		sql = "insert xt_qxz_qx_items" +
    		"(id,forbid_items) values ('"+escapeSql(postId)+"','" +
    		escapeSql(forbidItems)+"')";
		SqlUpdater.executeUpdate(sql);
		QxItemCache.clearCache();
    }    
 
    public static String buildPermissionForm(HttpServletRequest request) throws Exception {
    	
    	// The id parameter is the table id and post id joined by BillSettings.tripleDollarMarker;
    	// exactly two parts are required.
    	String postId=request.getParameter("id"); //岗位和表单的id
    	if (WebUtil.isBlank(postId)){
    		 return "没有找到岗位和表单的名称！";
    	}
    	//分割 岗位和表单
    	String  sql="";
    	String[] values=null;
    	String tableId="", queryId="";//表单id, 岗位id
    	// Anything other than two parts, e.g. a missing marker or an extra one, returns the
    	// message string instead of throwing, so callers receive text in place of HTML.
    	values = WebUtil.splitTrimmed(postId, BillSettings.tripleDollarMarker);
    	if(values.length ==2){
    		tableId=values[0];       		
    		queryId=values[1];
    	}else{
    		return "没有找到岗位的名称！";
    	}
    	    	
    	//读取岗位名称
    	sql="select name from xt_qxz" 
    		+"  where id ='"+escapeSql(queryId)+"'";
        
        String postName="";
        values = SqlQuery.queryRows(sql);
        if (values != null && values.length ==1){
        	postName=values[0];
        }else{
        	 return "没有找到岗位的名称！";
        }
        
        //读取表单名称
        String tableName="";
        // The display name is shown with its '子表' text replaced by '内容'.
        sql="select replace (display_name,'子表','内容')" 
		+" from xt_tables"
		+"  where id ='"+escapeSql(tableId)+"'";
		values = SqlQuery.queryRows(sql);
		if (values != null && values.length ==1){
			tableName=values[0];
		}else{
			return "没有找到表单的名称！";
		}

		//读取表单要定义的数据项目, is_hidden='0'为显示的项目
		sql="select colume_name id,display_name name from xt_tables_define"
			+" where is_hidden='0'"
			+" and table_name = '"+escapeSql(tableId)+"'";
		// The rows come back flattened as column id, display name pairs, so fewer than two values
		// means no visible item is defined.
		values = SqlQuery.queryRows(sql);
        if (values == null || values.length < 2){
         	return "没有找到表单的数据项目定义！";
        }
		
        //读取已经设置禁用的数据项目
        String[] postDataRays=null ;
        // The forbidden row is keyed by the full combined id, the same value saveForbidItems later
        // stores under.
        sql="select forbid_items from xt_qxz_qx_items"  
			+" where id = '"+escapeSql(postId)+"'";
		String[] forbidValues = SqlQuery.queryRows(sql);
        if (forbidValues != null && forbidValues.length ==1){
        	//按逗号分隔数据到数组
        	postDataRays = WebUtil.splitTrimmed(forbidValues[0],"," );
        }
        
 
		String table = "\r\n<table  width=\"100%\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>";
		table   = table   + "\r\n"+"  <tr>";
		table   = table   + "\r\n"+"    <td align=\"center\" class=\"tabletitle\" colspan = 4>"+"岗位数据权限定义"+"</td>";
		table   = table   + "\r\n"+"  </tr>";
		table   = table   + "\r\n"+"  <tr>";
	    table   = table   + "\r\n"+"<td width=\"20%\" align=\"right\">"+"岗位:"+"</td>";
	    table   = table   + "\r\n"+"<td width=\"20%\" align=\"right\">"+postName+"</td>";
	    table   = table   + "\r\n"+"<td width=\"20%\" align=\"right\">"+"表单:"+"</td>";
	    table   = table   + "\r\n"+"<td width=\"20%\" align=\"right\">"+tableName+"</td>";
	    
		table   = table   + "\r\n"+"  </tr>";
	    table   = table   + "\r\n"+"</table>";
		
	    // The combined id is posted back unchanged so saveForbidItems deletes and inserts under
	    // the same key.
	    table   = table   + "\r\n"+"<input name=\"id\" value=\""+escapeHtmlAttribute(postId)+"\" type=hidden>";
	    table   = table   + "\r\n"+"<input name=\"modul_id\" value=\""+"view_qxz_date_qx_index_listModul"+"\" type=hidden>";
	    
	    String nonSelectedHtml  = "";
	    String selectedHtml = "";
	    nonSelectedHtml   = nonSelectedHtml   + "\r\n"+"<td rowspan=\"2\" align=right  class='list_search_title_td'>";
	    nonSelectedHtml   = nonSelectedHtml   + "\r\n"+"<select name=\"nonselectitem\" size=\"6\"  multiple style=width:200px>";	    
	    
	    selectedHtml   = selectedHtml   + "\r\n"+"<td rowspan=\"2\" align=left  class='list_search_title_td'>";
	    selectedHtml   = selectedHtml   + "\r\n"+"<select name=\"selectitem\" size=\"6\"  multiple style=width:200px>";

	    // Stored item ids are copied into a list only to use contains; the match is exact and
	    // case-sensitive.
	    ArrayList  list = new ArrayList();
	    if (postDataRays != null){
	    	for (int i=0;i<postDataRays.length;i++){
	    		list.add(postDataRays[i]);
	    	}
	    }
	    
	    // Walks the id/name pairs two at a time: ids already forbidden go to the right-hand
	    // "selectitem" list, all others to the left-hand list.
	    for (int i=0;i<values.length; i=i+2){
	    	if (list.contains(values[i])){  	
	    		//放到右边
				selectedHtml   = selectedHtml   + "\r\n"+ "\t<option value=\""+values[i]+"\" >"+values[i+1]+"</option>";
	    	}else{
	    		//放到左边
	    		nonSelectedHtml   = nonSelectedHtml   + "\r\n"+ "\t<option value=\""+values[i]+"\" >"+values[i+1]+"</option>";
	    	}
	    }

	    nonSelectedHtml   = nonSelectedHtml   + "\r\n"+"</select>"+"\r\n"+"</td>";
	    selectedHtml   = selectedHtml   + "\r\n"+"</select>"+"\r\n"+"</td>";

	    // The forward arrow passes the left list then the right list to copySelectedListItem; the
	    // back arrow below reverses that order.
	    String middleKHtml = "";
	    middleKHtml   = middleKHtml   + "\r\n"+"<td align=center  class='list_search_title_td'>";
	    middleKHtml   = middleKHtml   + "\r\n"+"<input type=\"button\" value=\"  -->  \" name=\"add\" "+"onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\">";
	    middleKHtml   = middleKHtml   + "\r\n"+"</td>";

	    // This row holds only the back-arrow cell. The two side cells span two rows, so this cell
	    // falls under the forward arrow in the middle column.
	    String  middleUpdateHtml = "";
	    middleUpdateHtml   = middleUpdateHtml   + "\r\n"+"<tr>";
		middleUpdateHtml   = middleUpdateHtml   + "\r\n"+"<td align=center  class='list_search_title_td'>";
		middleUpdateHtml   = middleUpdateHtml   + "\r\n"+"<input type=\"button\" value=\"  <--  \" name=\"del\" "+"onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\">";
		middleUpdateHtml   = middleUpdateHtml   + "\r\n"+"</td>";
		middleUpdateHtml   = middleUpdateHtml   + "\r\n"+"</tr>";
	    
		table   = table   + "\r\n"+"<table  width=\"100%\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>";
		table   = table   + "\r\n"+"  <tr>";
		table   = table   + "\r\n"+"    <td align=\"center\" class=\"tabletitle\" colspan = 3>"+"岗位禁用数据项目"+"</td>";
		table   = table   + "\r\n"+"  </tr>";		

		//两个主标题
		table   = table   + "\r\n"+" <tr>";
		table   = table   + "\r\n"+"    <td align=center  class='list_search_title_td'>"+"备选择数据项"+"</td>";
	    table   = table   + "\r\n"+"    <td align=right  class='list_search_title_td'>"+"&nbsp;"+"</td>";
        table   = table   + "\r\n"+"    <td align=center  class='list_search_title_td'>"+"已选择数据项"+"</td>";
		table   = table   + "\r\n"+" </tr>";		
		
	    //主体
		table   = table   + "\r\n"+"  <tr>";
	    table   = table   + "\r\n"+nonSelectedHtml;
 	    table   = table   + "\r\n"+middleKHtml;
	    table   = table   + "\r\n"+selectedHtml;
		table   = table   + "\r\n"+"  </tr>";
	    
		table   = table   + "\r\n"+middleUpdateHtml;
		table   = table   + "\r\n"+"</table>";		    
		
		return table;
		
    }
    	
    /**
     * Despite the parameter name, callers pass a menu id. The LIKE prefix match also picks up
     * every menu-tree id that starts with it. Returns "" when no module is found; otherwise it
     * returns a quoted IN-list of the start modules plus every module linked to them.
     */
    private static String buildModuleIdList(String postId)throws Exception, SQLException {

		//获得所有菜单下的模板ID
    	String sql ="select distinct modul_id from xt_menu_tree,xt_modul" +
    		" where xt_menu_tree.id like '"+escapeSql(postId)+"%'"+
    		" and xt_modul.id = xt_menu_tree.modul_id " +
    		"and  xtbz = '0' ";
    	String[] menuValues = SqlQuery.queryRows(sql);
    	ArrayList moduleIds = new ArrayList();
    	// Case-insensitive set of modules already collected, used to add each module only once.
    	LowerCaseMap moduleTableLink = new LowerCaseMap();
    	String sql1="",sql2="";

        if (menuValues != null && menuValues.length >= 1){
        	//添加所有的菜单模板
        	for (int i = 0; i < menuValues.length; i++){
        		moduleIds.add(menuValues[i]);
        		moduleTableLink.putIgnoreCase(menuValues[i], menuValues[i]);
        	}
        }else{//菜单下没有模板时返回空
        	return "";        	
        }
    	String moduleID="";
    	// currIndex marks where the batch found in the previous pass begins, so each pass queries
    	// only the newly added modules.
    	int currIndex=0;
    	String ids="",id="";
    	//逐层加入新找到的关联模板, 直到没有新的模板
    	while (currIndex < moduleIds.size()){
        	String [] nextModuleIds = null;
        	// A fixed first literal lets each real id be appended as ",'id'" and keeps the IN-list
        	// non-empty.
        	ids="'aaaaaaaaaaaaaaaaa'";
        	for (int i=currIndex;i<moduleIds.size();i++ ){
        		id=(String)moduleIds.get(i);
        		ids=ids+",'"+id+"'";
        	}
        	currIndex=moduleIds.size();
        	
        	sql1="select distinct modul_id from xt_bill_modul_define where  is_depand = '1' and bill_id in"+
        	"(select display_bill_id from xt_modul where id in ( "+ids+" ))";

           	sql2="select next_modul_id from xt_modul" +
        		" where id in ("+ids+")";
        	
            sql=" select  d.id from xt_count a   ,xt_modul b,xt_list c, xt_modul d "+
    		"where  a.id = b.display_bill_id"+
    		"\tand a.list_id = c.id "+
   		    "and c.id = d.display_bill_id"+
       		" and b.id in (" + ids + ")";
    		// Three link kinds are unioned: dependent modules of the displayed bill, the next
    		// module, and modules reached through xt_count and xt_list. For example, start [M1] ->
    		// pass 1 returns [M2, M1], only M2 is new -> pass 2 queries M2 alone and gets nothing
    		// -> stop.
    		sql=sql1+" union "+sql2+" union "+sql;	
        	nextModuleIds = SqlQuery.queryRows(sql);

    		if (nextModuleIds != null && nextModuleIds.length >= 1){
           		for (int i=0; i < nextModuleIds.length; i++){
           			if (WebUtil.isBlank(nextModuleIds[i])){
           				continue;
           			}
           			moduleID = (String)moduleTableLink.getIgnoreCase(nextModuleIds[i]);	
	           		if (WebUtil.isBlank(moduleID)){
	           			//尚未加入的模块
	           			moduleIds.add(nextModuleIds[i]);
	           			moduleTableLink.putIgnoreCase(nextModuleIds[i], nextModuleIds[i]);
	           		}
	           	}
        	}else{
        		// The outer loop also ends when a pass adds nothing, because currIndex then equals
        		// the list size.
        		break;
        	}
       	}

    	//构造查询岗位权限指定模板的语句
    	ids="'a'";
    	for (int i=0; i < moduleIds.size(); i++){
    		id=(String)moduleIds.get(i);
    		ids=ids+",'"+id+"'";
    	}
    	return ids;    	
    }

    
    /**
     * Returns the table rows, without the enclosing table, for every module reachable from
     * initMenuId, ordered by module name. Each row's field names end in its index, which
     * savePermissions reads back through mid_, bm_, zdbm_ and zdbmbh_ plus the same index.
     */
    public static String buildPermissionRows(
    		String postId, String initMenuId, HttpServletRequest request) throws Exception, SQLException {

     	//找到该菜单下所有的模板ID
    	String allModuleIDs = buildModuleIdList(initMenuId);
    	if(WebUtil.isBlank(allModuleIDs)){
    		return "";
    	}
    	
    	//定义所有设置的信息
    	ArrayList  allDeptPermissions= new ArrayList();
		    	
		String sql="select id,modul_name from xt_modul where id in ( "+
			allModuleIDs+" ) order by modul_name";
		String[] values = SqlQuery.queryRows(sql);
		DeptPermissions dpt;
		// Rows arrive as flattened id/name pairs.
		for (int i=0;i<values.length/2; i++){
			dpt=new DeptPermissions();
			dpt.roleId=values[i*2];
			dpt.roleName=values[i*2+1];
			allDeptPermissions.add(dpt);
		}
		

		//读取结果
		sql="select modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx from xt_qxz_qx"
			+" where qxz_id ='"+escapeSql(postId)+"'";
		values = SqlQuery.queryRows(sql);
		if (values != null && values.length > 0){
			//填充保存的信息数据到dpt
			for (int i=0;i<values.length/4; i++){
				for (int j=0; j<allDeptPermissions.size();j++){
					dpt=(DeptPermissions)allDeptPermissions.get(j);
			    	if( values[i*4].equalsIgnoreCase(dpt.roleId) ){
			    		//找到已经设置的模板权限	
			    		dpt.enabled=true;
			    		dpt.level=values[i*4+1];
			    		dpt.note=values[i*4+2];
			    		dpt.defaultState=values[i*4+3];

			       		//更新到数组
						allDeptPermissions.remove(j);
		    			allDeptPermissions.add(j,dpt);
			    	}			
				}
		    }
		}
		
		//读取数据权限选项
		String comboxData="";
		sql="select code_value,code_title from xt_inneroption_code where group_name = '"+"数据权限"+"' and ischild='1'"  +
		" and enabled='1'"+ " order by code_order ";
		String[] codeValues = SqlQuery.queryRows(sql);
		
		//部门表下拉框的数据
		String[] deptValues = OptionService.getOptionsForUser("000", request);		

		//是否包括下级部门的选项
		String[] subDeptOptions = new String[4];
		subDeptOptions[0]="0";
		subDeptOptions[1]="不包括下级部门";
		subDeptOptions[2]="1";
		subDeptOptions[3]="包括下级部门";
				
		String all="",html="";

		int i=0;
		DeptPermissions dpts;
		String leftct;
		String checked;
		
		html="";
		for (i=0;i<allDeptPermissions.size(); i++){
			dpts=(DeptPermissions)allDeptPermissions.get(i);		
			if (dpts.enabled){
				checked=" checked";
			}else{
				checked=" ";
			}
			
			html=html   + "   <tr>" + "\r\n";

			String key= Integer.toString(i+1);	
			html=html   + "    <td nowrap align=\"center\" width='20'>"+key+"&nbsp;"+"</td>"+"\r\n";
			// The checkbox value is the module id. An unchecked box is not submitted, which is how
			// savePermissions tells selected rows apart.
			all="<input type=\"checkbox\" name=\"mid_"+Integer.toString(i)+"\" value=\""+dpts.roleId+"\"  "+checked+">"; 
			html=html   + "<td nowrap width='200'>"+all+dpts.roleName+"</td>"+"\r\n";

			html=html   + "    <td nowrap width=\"200\" >";
			comboxData=buildCodeSelect(codeValues,Integer.toString(i),dpts.level);
			html=html+comboxData+"\r\n";
			html=html   + "    </td>";

			leftct=dpts.note;	
			html=html   + "    <td>";
			html=html   + buildDeptSelect(deptValues,"zdbm_"+Integer.toString(i),leftct)+"\r\n";
			html=html   + " ";
			// subDeptOptions only passes the length check; the rendered select always posts "1".
			html=html   + buildHiddenFlagSelect(subDeptOptions,"zdbmbh_"+Integer.toString(i))+"\r\n";
			html=html   + "    </td>";
			
			html=html   + "  </tr>"+"\r\n";
		}
		
		return html;
    }  

    //数据权限下拉框, 值为2时附加详情链接
    private static String buildCodeSelect(String[] values,String sqlVal, String sqlValue){
       	String html="";
      	if (values==null || values.length<2){
       		return "";
       	}
      	html=html+"<select name=\"bm_"+sqlVal +"\"   onchange=\"_show_zdbm"+"('"+sqlVal+"')"+"\"" +"> "+"\r\n";
    	for (int i=0;i<values.length/2; i++){
			if (sqlValue!=null && values[i*2].equalsIgnoreCase(sqlValue) ){
				html=html+ "\t" +"     <option value=\""+values[i*2]+"\"  selected>"+values[i*2+1]+"</option>"+"\r\n";
			}else{
				html=html+ "\t" +"     <option value=\""+values[i*2]+"\"  >"+values[i*2+1]+"</option>"+"\r\n";
			}
		}
		html=html+"</select>";

		// Only the saved level "2" gets the visible detail link; other levels rely on the onchange
		// handler.
		if (sqlValue!=null && sqlValue.equalsIgnoreCase("2") ){
			html=html+"<a id=\"show_detail_"+sqlVal +"\" style=\"display:''\" href=\"#\""+" onClick=\"_show_zdbm"+"('"+sqlVal+"')"+"\""+"> －＞详情"+"</a>"+"\r\n";
		}

		return html;
    }

    //隐藏的下拉框, 只有一个选中的值1
    private static String buildHiddenFlagSelect(String[] values,String name){
       	if (values==null || values.length<2){
    		return "";
    	}
     	String html="<select name=\""+name+"\"  style=\"display:none\"><option value='1' selected></option> "+"\r\n";
    	return html+"</select>"+"\r\n";
    }

    //隐藏的部门多选框, selectedValues 为 ",编码,编码," 形式
    private static String buildDeptSelect(String[] values,String name,String selectedValues){
    	if (values==null || values.length<2){
    		return "";
    	}
    	String html="<select name=\""+name+"\" style=\"display:none\" size=\"4\" multiple> "+"\r\n";
    	for (int i=0;i<values.length/2; i++){
    		// Searching for ",code," keeps "001" from matching inside ",001002,". Indent depth is
    		// length/3 - 1, so "001" gets 0 and "001002" gets 1.
    		if (selectedValues!=null && selectedValues.indexOf(","+values[i*2]+",")>-1){
    			html=html+ "\t" +"     <option value=\""+values[i*2]+"\"  selected>"
    				+WebUtil.treeIndentHtml(values[i*2].length()/3-1)+values[i*2+1]+"</option>"+"\r\n";
    		}else{
    			html=html+ "\t" +"     <option value=\""+values[i*2]+"\"  >"
    				+WebUtil.treeIndentHtml(values[i*2].length()/3-1)+values[i*2+1]+"</option>"+"\r\n";
    		}
    	}
    	return html+"</select>"+"\r\n";
    }
	
    /**
     * Reads the posted rows, widens them with dependent and next modules, then deletes this post's
     * rows for the menu's modules and inserts the new ones in one script.
     */
    public static void savePermissions(HttpServletRequest request) throws Exception, SQLException {
    	ArrayList  allDeptPermissions= new ArrayList();
    	
    	String postId="";
    	
    	postId=request.getParameter("qxz_id");
    	if (WebUtil.isBlank(postId)){
    		return ;
    	}
    	
    	int i=0, lineCount=0;
    	
    	if (WebUtil.isBlank(request.getParameter("lc"))){
    		return ;
    	}
    	
    	// lc is the number of rendered rows, so indices 0..lc-1 are checked and unchecked rows are
    	// skipped.
    	lineCount=WebUtil.parseIntSafe(request.getParameter("lc"));

    	for (int j=0;j<lineCount;j++){

    		if (WebUtil.isBlank(request.getParameter("mid_"+j))){
    			continue;
    		}
    		
     		DeptPermissions dpt=new DeptPermissions();
    		dpt.roleId=request.getParameter("mid_"+j);

    		dpt.level=request.getParameter("bm_"+j);

    		// The selected departments are joined as ",c1,c2," to match the format buildDeptSelect
    		// searches, e.g. ["001","002"] -> ",001,002,". With no selection the result is ",".
    		String []testA=request.getParameterValues("zdbm_"+j);
    		String valueStr="";

    		for (i=0; testA!=null && i < testA.length;i++){
    			valueStr=valueStr+"," + testA[i];
    			if(Api.debug.equalsIgnoreCase("1")){
    				System.out.println(valueStr);
    			}
    		}
    		dpt.note=valueStr+",";		    		

    		dpt.defaultState=request.getParameter("zdbmbh_"+j);

    		allDeptPermissions.add(dpt);
    	}
   	   	
    	ArrayList  addDeptPermissions= new ArrayList();
    	
    	// Modules used by any menu carry their own settings, so dependency propagation never
    	// starts from them.
    	LowerCaseMap menuModules=new LowerCaseMap();//存在于菜单中,则不要触发影响模板其他模块
    	LowerCaseMap modulesParentDepandMap=new LowerCaseMap();//模板被哪个模板或单据影响
    	LowerCaseMap modulesParentNextMap=new LowerCaseMap();//模板的下一个模板
    	
    	
        String sql="";
    	String [] values=null;
    	DeptPermissions dpt = null;
    	//选中模块所依赖的模块也一并加入, 权限值与选中模块相同, 菜单中的模块除外

    	String moduleID="",parentId="";
            	
    	sql="select modul_id from xt_menu_tree";
    	values = SqlQuery.queryRows(sql);
    		
    	for (i=0; i < values.length; i=i+1){
    		moduleID=values[i];
    		menuModules.putIgnoreCase(moduleID, "menu");
    	}
      	        	
        //全部依赖关系
    	sql="select xt_modul.id ,xt_bill_modul_define.modul_id from xt_modul ,xt_bill_modul_define "+ 
		" where  is_depand = '1' and xt_modul.display_bill_id = xt_bill_modul_define.bill_id and xt_modul.id not like '%"+
		"_listPrintModul' and xt_modul.id not like '%_listExportExcelModul'";
		values = SqlQuery.queryRows(sql);
		if (values != null && values.length > 0){
			for (i=0; i < values.length/2; i++){
				modulesParentDepandMap.putIgnoreCase(values[i*2+1],values[i*2]);
			}
		}
		        	
    	//被选中的模板
    	for (i=0; i < allDeptPermissions.size();i++){
    		addDeptPermissions.add((DeptPermissions)allDeptPermissions.get(i));
    	}
    	
    	// Worklist pass: each new dependant is created with the same level, departments and flag,
    	// and it is pushed to the front so its own chain is followed next. It ends because
    	// containsModul stops any module from being added twice.
    	while (addDeptPermissions.isEmpty()==false){
    		dpt=(DeptPermissions)addDeptPermissions.get(0);
    		addDeptPermissions.remove(dpt);
    		
			if (menuModules.getIgnoreCase(dpt.roleId)!=null){
				//包含在菜单中的模板
				continue;
			}
    	      			
			parentId=(String)modulesParentDepandMap.getIgnoreCase(dpt.roleId);//依赖它的模板ID		

			//当前依赖关系中, parentId的权限是否已经设置
			if (containsModul(allDeptPermissions, parentId)==false){
				//没有, 以当前模块的权限设置
				DeptPermissions dpts=new DeptPermissions();
				dpts.roleId=parentId;
				dpts.level=dpt.level;
				dpts.defaultState=dpt.defaultState;
				dpts.note=dpt.note;
				
				allDeptPermissions.add(dpts);
				//继续处理它的依赖关系
				addDeptPermissions.add(0, dpts);
			}
    	}
 
 		addDeptPermissions.clear();
           
    	// Maps a module id to its next module. Only rows with a non-empty next_modul_id are kept.
    	sql = "select id,next_modul_id from xt_modul where next_modul_id <>''";
    	
      	values = SqlQuery.queryRows(sql);
		if (values != null && values.length > 0){
			for (i=0; i < values.length/2; i++){
				modulesParentNextMap.putIgnoreCase(values[i*2],values[i*2+1]);
			}
		}

    	// New next-modules go to addDeptPermissions rather than the list being walked, so only one
    	// step of next links is followed. The second check stops two modules that share a next
    	// module from adding it twice.
    	for (i=0; i < allDeptPermissions.size();i++){
    		dpt =(DeptPermissions)allDeptPermissions.get(i);
    		
    		parentId=(String)modulesParentNextMap.getIgnoreCase(dpt.roleId);//下一个模板ID		
    		//parentId的权限是否已经设置
    		if (containsModul(allDeptPermissions, parentId)==false && containsModul(addDeptPermissions, parentId)==false){
    			//没有, 以当前模块的权限设置
    			DeptPermissions dpts=new DeptPermissions();
    			dpts.roleId=parentId;
    			dpts.level=dpt.level;
    			dpts.defaultState=dpt.defaultState;
    			dpts.note=dpt.note;
    			addDeptPermissions.add(0, dpts);
    		}
    	}
    	
    	//加入到总的列表中
    	for (i=0;i<addDeptPermissions.size();i++){
    		allDeptPermissions.add((DeptPermissions)addDeptPermissions.get(i));
    	}

    	// Without menu_id nothing is deleted or inserted, and the computed list is discarded.
    	if ( WebUtil.isBlank(request.getParameter("menu_id"))){
    		return ;
    	}
    	
    	String currMenuId;
    	currMenuId=request.getParameter("menu_id");

    	String allModuleIDs = buildModuleIdList(currMenuId);
    	
    	// The delete is limited to modules reachable from the menu, so settings for other menus
    	// survive. When the list is empty the delete is left out.
    	sql="delete from xt_qxz_qx where qxz_id = '"+escapeSql(postId)+"' and modul_id in (" +allModuleIDs+")";
    	ArrayList  updateArray= new ArrayList();
    	if (!WebUtil.isBlank(allModuleIDs)){
    		updateArray.add(sql);
    	}

    	String id2=null;
        i=0;		
    	while(!allDeptPermissions.isEmpty()){
    		if (i >= allDeptPermissions.size()){
    			break;
    		}
    			
    		// Each inserted row gets a fresh id from WebUtil.generateSerialId.
    		id2 = WebUtil.generateSerialId();		    		
    		dpt =(DeptPermissions)allDeptPermissions.get(i);
    		sql="insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx) values('"+
    		id2+"','"+escapeSql(postId)+"','"+escapeSql(dpt.roleId)+"','"+escapeSql(dpt.level)+"','"+escapeSql(dpt.note)+"','"+escapeSql(dpt.defaultState)+"')";

			updateArray.add(sql);
			i++;
    	}
   
    	String updateSql[] = new String[updateArray.size()];
		updateArray.toArray(updateSql);
		// The delete is queued before the inserts, so the script removes old rows before writing
		// new ones.
		SqlUpdater.executeScript(updateSql);

    }

    /**
     * A blank parentId counts as present, so callers stop when a module has no dependant or next
     * module. Ids are compared case-insensitively.
     */
    private static boolean containsModul(ArrayList theList,String parentId) {
    	if (WebUtil.isBlank(parentId)){
    		return true;
    	}
    	
    	int i=0;
    	DeptPermissions dpt;
		//当前列表中, parentId的权限是否已经设置
		for (i=0;i<theList.size();i++){
			dpt=(DeptPermissions)theList.get(i);
			if (dpt.roleId.equalsIgnoreCase(parentId)){
				return true;
			}
		}
		return false;
	}

    public static String countModules() throws Exception, SQLException {
     	// Counts modules with xtbz '0', the same flag buildModuleIdList filters on, and returns
     	// the single count value.
     	String sql = "select count(*) from " + "xt_modul"+" where xtbz = '0'";
		String [] values = SqlQuery.queryRows(sql);
		return values[0];
    }

    //转义拼入SQL字符串常量的单引号
    private static String escapeSql(String value) {
    	// Doubles single quotes so a value stays inside its SQL literal, e.g. O'Neil -> O''Neil.
    	return value == null ? null : value.replace("'", "''");
    }

    //转义输出到HTML属性值中的字符
    private static String escapeHtmlAttribute(String value) {
    	// Ampersands are replaced first so entities made by the later replacements are not escaped
    	// again: "<" becomes "&lt;", not "&amp;lt;".
    	if (value == null) {
    		return "";
    	}
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    		.replace("\"", "&quot;").replace("'", "&#39;");
    }
    
 }
