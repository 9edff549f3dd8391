/*
 * Loads a form definition from xt_bills, xt_bill_area, xt_bill_area_item and the module tables
 * through SqlQuery, then turns it into HTML: an editable form, a print view and a row of action
 * links. It has a header, one main area, sub areas and list buttons. loadBill must run first,
 * because every renderer reads the mainArea, subAreas, template and buttons it fills. Rendering
 * replaces each column's "control_id_" marker and each sub area's "subarea:" or "control_subarea_"
 * marker in the template, then appends hidden inputs and generated scripts. Renderers change
 * column and button state in place, so copy() builds a new template from each area's and button's
 * own copy(). Also builds SQL text that deletes or saves the definition.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

//对应数据库中定义的表 xt_bills   
public final class BillTemplate  implements Cloneable {
	/**
	 * Set from xt_bills.id by loadBill. It is written into the _control_bill_id_ hidden input and
	 * compared with fixed ids to choose stamps and filter buttons.
	 */
	public String	  billId                   ;  //表单ID
	/**
	 * Built from the single xt_bill_area row with area_type '0'. Every status getter and renderer
	 * reads the values of its columns.
	 */
	public BillArea   mainArea             ;  //主区域
	/**
	 * One entry per 11-value block of area_type '1' rows. fillFromRows fills them in this index
	 * order from rows 1 onward of its data.
	 */
	public BillArea	[] subAreas          ;              //子区域列表
	/**
	 * Stays null when the bill has no list-button rows; renderButtons then returns only the
	 * related-record links.
	 */
	public ListMenuAction[] buttons          ;              //列表按钮
	public String	  billName                 ;  //表单名称 
	public String	  billType                 ;  //表单类型 
	/**
	 * HTML holding the control markers. loadBill inserts otherProperty right after the first
	 * "<table".
	 */
	public String	  template                 ;  //表单HTML模板 
	public String	  xtbz                     ;  //系统标志
	public String	  otherProperty            ;  //其他属性
	/**
	 * Comma list split by loadBill. Main columns named here are rendered with the current user's
	 * permission groups, and collectQxBmValues reads their values.
	 */
	public String[]  qxBmCols                ;  //权限部门字段
	/**
	 * Comma list split by loadBill. generateSequenceToken overwrites its first element.
	 */
	public String[]  qxRyCols                ;  //权限人员字段
	/**
	 * Replaced from the request on every renderForm call, and the same object is handed to every
	 * sub area.
	 */
	public MainRecordRef referenceKey         ; 
	/**
	 * When true, a stamp image is added to the form and the print view. renderButtons reloads it
	 * from BillRules.checkExists for the current record.
	 */
	public boolean   stamped = false          ;
	
	public BillTemplate(){
	}
	
	//表名、字段名只能由字母、数字、下划线和点组成
	private static boolean isSqlName(String name){
		// Trimming means a name with surrounding spaces still passes. For example, "a.b_c1" is
		// accepted, while "a b", "x;y" or a blank string is rejected.
		String myName = name.trim();
		if ( myName.length() < 1 ) return false;
		for(int i=0;i<myName.length();i++){
			char c = myName.charAt(i);
			if ( !Character.isLetterOrDigit(c) && c!='_' && c!='.' ) return false;
		}
		return true;
	}
	
	//输出到HTML属性中的文字需要转义
	private static String escapeHtml(String s){
		// A null input comes back as null. Otherwise each of & < > " ' becomes an entity, so "a<b"
		// becomes "a&lt;b".
		if ( s == null ) return s;
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			switch(c){
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}
	
	//输出到脚本字符串中的文字需要转义
	private static String escapeJs(String s){
		if ( s == null ) return s;
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if ( c=='\\' || c=='\'' || c=='"' || c=='<' || c=='>' || c=='&' || c=='\r' || c=='\n' ){
				sb.append(String.format("\\u%04x",(int)c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Does the same fill as fillFromReference but from the referenceKey field, which renderForm
	 * must set first. It also makes every popup-backed main column whose popup reads the upstream
	 * table non-editable.
	 */
	private void fillFromCurrentReference() throws Exception {
		if ( referenceKey==null || WebUtil.isBlank(referenceKey.mainTable)||WebUtil.isBlank(referenceKey.keyColumn)||WebUtil.isBlank(referenceKey.mainId) ){ return ; }

        //如果参照的上游表就是本表单主表，则不需要参照上游数据了 
		if ( referenceKey.mainTable.trim().equalsIgnoreCase(mainArea.tableName.trim()) ){ return ; }
		
		//对隶属关系的，如果找到了下游表，则要禁止这个隶属字段的手动输入
		for(int i=0;i<mainArea.columns.length;i++){
			if ( WebUtil.isBlank(mainArea.columns[i].popupSourceId)){ continue ; }
			// The popup spec is looked up without a request. Only its tableName is compared,
			// case-insensitively, with the upstream table.
			Popup myPopup = PopupBuilder.getPopupSpec(mainArea.columns[i].popupSourceId,(HttpServletRequest)null);
			if ( myPopup.tableName.equalsIgnoreCase(referenceKey.mainTable)){
				//是这个字段的值来源于上游的，所以要禁止手动录入，改按钮方式
				mainArea.columns[i].itemType     = "20";
				mainArea.columns[i].isReadonly   = "1";
			}
		}
		
		
		//如果本表单主表的内容不是空白的，则属于修改原有数据的情形，也不需要继续参照上游数据 
		String myMainPkValue ="";
		// Finds the current primary key value. If several columns share the key name, the last
		// match wins.
		for(int i=0;i<mainArea.columns.length;i++){
			if ( mainArea.columns[i].tableColName.equalsIgnoreCase(mainArea.pkColName ) ) {
				myMainPkValue = mainArea.columns[i].value;
			}
		}
		//有主键值，已记录过
		if ( !WebUtil.isBlank(myMainPkValue) ) return;
		   
		
		
		//查找上下游表关联字段名称
		MasterSubLink link = MasterSubLinkCache.findRelation(referenceKey.mainTable,mainArea.tableName);
		if ( link==null ){ return; }
		if ( link.mainFields.length<1 ){ return; }
		// Table and key column names go into the SQL text unquoted, so they must pass isSqlName;
		// only mainId is quote-escaped.
		if ( !isSqlName(referenceKey.mainTable) || !isSqlName(referenceKey.keyColumn) ){ return; }

		
		//找到上游db中的对应记录，并赋值给下游的关联字段
		
		String sql = " select ";
		for(int i=0;i<link.mainFields.length;i++){
			sql += link.mainFields[i] +",";
		}
		// Drops the trailing comma. For example, mainFields {a,b} gives " select a,b".
		sql = sql.substring(0,sql.length()-1);
		sql += " from  " +  referenceKey.mainTable + " where " +  referenceKey.keyColumn + " = '" +  WebUtil.escapeSqlQuote(referenceKey.mainId)+"'" ;
		// Values are read by position: row[j] fills the main column whose tableColName equals
		// subFields[j], so mainFields[j] and subFields[j] must describe the same link.
		String[] row = SqlQuery.queryRows(sql);
		// With no upstream row, the form keeps its current values.
		if ( row==null||row.length==0 ){ return; }
		//在db上存在，则遍历本地表单中的控件，对有一致名称的目标字段写入取得的值
		for(int i=0;i<mainArea.columns.length;i++){
			//现在找到此字段的相应的值，以填充
			for(int j=0;j< link.subFields.length;j++){
				//当字符相同时保存所填充的字段值
				if ( mainArea.columns[i].tableColName.equalsIgnoreCase(link.subFields[j])  ) {
					//表单当前的字段＝db刚查询到的结果
					mainArea.columns[i].value = row[j];
				}
			}
		}
		
	}
	
	
	/**
	 * Prefills linked main columns of a new record from the upstream record named by attachment.
	 * It returns without change when the reference is incomplete, points at this bill's own main
	 * table, or the record already has a key. It also returns when no link with main fields exists
	 * or the names fail isSqlName.
	 */
	private void fillFromReference(MainRecordRef attachment) throws Exception {
		//参数不完整时不执行填充
		if ( attachment==null || WebUtil.isBlank(attachment.mainTable)||WebUtil.isBlank(attachment.keyColumn)||WebUtil.isBlank(attachment.mainId) ){ return ; }
		//如果参照的上游表就是本表单主表，则不需要参照上游数据了 
		if ( attachment.mainTable.trim().equalsIgnoreCase(mainArea.tableName.trim()) ){ return ; }
		
		//如果本表单主表的内容不是空白的，则属于修改原有数据的情形，也不需要继续参照上游数据 
		String myMainPkValue ="";
		for(int i=0;i<mainArea.columns.length;i++){
			if ( mainArea.columns[i].tableColName.equalsIgnoreCase(mainArea.pkColName ) ) {
				myMainPkValue = mainArea.columns[i].value;
			}
		}
		//有主键值，已记录过
		if ( !WebUtil.isBlank(myMainPkValue) ) return;
		   
		
		
		//查找上下游表关联字段名称
		MasterSubLink link = MasterSubLinkCache.findRelation(attachment.mainTable,mainArea.tableName);
		if ( link==null ){ return; }
		if ( link.mainFields.length<1 ){ return; }
		if ( !isSqlName(attachment.mainTable) || !isSqlName(attachment.keyColumn) ){ return; }
		
		//找到上游db中的对应记录，并赋值给下游的关联字段
		
		String sql = " select ";
		for(int i=0;i<link.mainFields.length;i++){
			sql += link.mainFields[i] +",";
		}
		sql = sql.substring(0,sql.length()-1);
		// Builds the same select as fillFromCurrentReference. Here, too, only mainId is escaped;
		// the two names were checked by isSqlName just above.
		sql += " from  " +  attachment.mainTable + " where " +  attachment.keyColumn + " = '" +  WebUtil.escapeSqlQuote(attachment.mainId)+"'" ;
		String[] row = SqlQuery.queryRows(sql);
		if ( row==null||row.length==0  ){ return; }
		//在db上存在，则遍历本地表单中的控件，对有一致名称的目标字段写入取得的值
		for(int i=0;i<mainArea.columns.length;i++){
			//现在找到此字段的相应的值，以填充
			for(int j=0;j< link.subFields.length;j++){
				//当字符相同时保存所填充的字段值
				if ( mainArea.columns[i].tableColName.equalsIgnoreCase(link.subFields[j])  ) {
					//表单当前的字段＝db刚查询到的结果
					mainArea.columns[i].value = row[j];
				}
			}
		}
		
		
	}

	//根据模板生成HTML表单内容
	private String renderForm(HttpServletRequest request) throws Exception{
		
		//复制模板内容
		String  formHtml = new String(template);
		
		// Runs before the reference fill and computeValue, so linked controls receive the column
		// values that were loaded.
		syncLinkedControls();
		
		
		//构造当前用户的对象
		UserLogin loginer = new UserLogin();
		// The session attribute "userInfo" must hold a String[] user row; loginer.userName is
		// passed on to every control renderer.
		loginer.fillFromRow( (String[])request.getSession().getAttribute("userInfo") );
	    //取当前用户的所有角色，以实现权限控制，根据权限动态调整表单
		String[] userQxz = PermissionCheck.getUserQxzList(request);
		
	    //取得参照表达信息（指向头表）
		referenceKey = MainRecordRef.fromRequest(request,mainArea.tableName);
		//初始化子表的参照信息（与主表的一样）
		for(int i=0;i<this.subAreas.length;i++){
			// Sub areas get the same reference object, not a copy, so they see later changes to
			// it.
			this.subAreas[i].attachment = this.referenceKey;
		}
		
		//在指定的参照信息中找到上游表的一条记录，并填充本表单对应字段
		fillFromReference(referenceKey);
		// Both fills run. The second one also locks popup columns that read the upstream table,
		// because fillFromReference does not.
		fillFromCurrentReference();
		
		// Name of the main column that links to the upstream table. That column becomes a hidden
		// lookup instead of an input, but only when the request names an upstream table.
		String myLinkMainField = MasterSubLinkCache.findForeignKey(referenceKey.mainTable,mainArea.tableName);
		//处理表头栏
		for(int i=0;i<mainArea.columns.length;i++){
			//基于当前上下文的数据来调整数据对象的内容，所以不是静态的，是动态的
			mainArea.columns[i].computeValue(loginer,mainArea.tableName,referenceKey);
			//从上游表参数找入的数据项本身有下拉列表
			if ( !WebUtil.isBlank(referenceKey.mainTable) && mainArea.columns[i].itemName.equalsIgnoreCase(myLinkMainField)){
				String myParentId = mainArea.columns[i].renderLookupHidden(referenceKey);
				formHtml = WebUtil.replaceHtmlTagBefore(formHtml,"control_id_"+mainArea.columns[i].itemName.trim(),myParentId );
				// The linked column skips normal rendering, so it never gets the permission
				// handling below.
				continue;
			}
			
			String myTag = "";
			if ( mainArea.columns[i].userSourced){
				myTag = mainArea.columns[i].renderUserLookup();
			}else {
				//替换主表模板的控件标签
				if ( PermissionCheck.containsValue(qxBmCols,mainArea.columns[i].tableColName) ){
					myTag = mainArea.columns[i].renderHtml(false,userQxz,loginer.userName,request);
				} else { 
					myTag = mainArea.columns[i].renderHtml(false,null    ,loginer.userName,request);
				}
			}
			// The marker searched for is "control_id_" plus the trimmed itemName, so each template
			// marker must match that form.
			formHtml = WebUtil.replaceHtmlTagBefore(formHtml,"control_id_"+mainArea.columns[i].itemName.trim(),myTag );
		}

		
		//盖章标志
		String myTag = "_stamp_";  
		String hongzi  =  "";
		if ( stamped ) {
			hongzi = hongzi + "<span><img src=\""+BillSettings.emadminPath+"images/stamp_hongzi.gif\"></span>";
		}
			
		
		// A position greater than zero counts as found. Otherwise the stamp HTML, which is empty
		// when not stamped, is put at the front of the form.
		if ( formHtml.indexOf(myTag) > 0 ){
			formHtml = WebUtil.replacePathSegment(formHtml,myTag,hongzi);
		} else {
			//不能识别盖章位置，就统一放在最上方
			formHtml = hongzi + formHtml;
		}
		
		
		//放置子表的张数
		formHtml+="<input name=\""+"_subArea_num"+"\" value=\""+subAreas.length+"\" type=hidden>\r\n";
		//处理每个子区域
		for(int i2=0;i2< subAreas.length;i2++){
			//放置子表对应的ID值
			formHtml+="<input name=\""+"_subArea_area_id"+i2+"\" value=\""+subAreas[i2].areaId.trim()+"\" type=hidden>\r\n";
			//构造子表数据
			myTag =  "subarea:"+subAreas[i2].areaId.trim()+ "" ; 
			String myTag2 =  "control_subarea_"+subAreas[i2].areaId.trim() ;
			// Each sub area renders with a null permission list.
			String detailsHtml = subAreas[i2].render(null,loginer.userName,request);
			
			// The "subarea:" marker is preferred; "control_subarea_" is used only when it is
			// missing.
			if ( formHtml.indexOf(myTag) > 0 ){
				formHtml = WebUtil.replacePathSegment(formHtml,myTag,detailsHtml);
			} else {
				formHtml = WebUtil.replaceHtmlTagBefore(formHtml,myTag2,detailsHtml);
			}
		}
		

		//处理隐藏的控制字段
		formHtml = formHtml + "<input name="+"_control_bill_id_" + " value="+this.billId+" type=hidden>";
		// Echoes the request's id parameter, HTML-escaped, as the primary key the form posts back.
		formHtml+="<input name=\""+"lfbaseprimarykey"+"\" value=\""+escapeHtml(request.getParameter("id"))+"\" type=hidden>\r\n";
		formHtml= formHtml + MainRecordRef.hiddenFieldsFor(request,mainArea.tableName);
		String myModulId = request.getParameter("modul_id");
		formHtml+="<input name=\""+"_control_modul_id"+"\" value=\""+escapeHtml(myModulId)+"\" type=hidden>\r\n";
		
		// Columns marked hidden, for example those markControlsPresent found missing from the
		// template, are still rendered at the end so their values post back.
		for(int i=0;i<mainArea.columns.length;i++){
			//隐藏的字段直接输出到表单尾部
			if ( mainArea.columns[i].isHidden.equalsIgnoreCase("1") ){
				String myHiddenTag = mainArea.columns[i].renderHtml(false,null,loginer.userName,request);
				formHtml = formHtml + myHiddenTag;
			}
				
		}

		//生成处理脚本HTML标签 
		formHtml = formHtml + buildScriptBlock(request);
		
		return formHtml;
	}
	
	//根据权限数据标记不显示的控件
	public final void markHiddenControls(HttpServletRequest request) throws Exception{
		//处理表头栏
		for(int i=0;i<mainArea.columns.length;i++){
			if ( !PermissionCheck.checkBillAreaAccess(request,mainArea.tableName,mainArea.columns[i].tableColName )){
				mainArea.columns[i].isHidden  = "1";
			}
		}
		
		//处理每个子区域
		for(int i2=0;i2< subAreas.length;i2++){
			for(int i3=0;i3< subAreas[i2].columns.length;i3++){
				if ( !PermissionCheck.checkBillAreaAccess(request,subAreas[i2].tableName,subAreas[i2].columns[i3].tableColName )){
					subAreas[i2].columns[i3].isHidden  = "1";
				}
			}
		}
	}
	
	//根据模板生成打印用的HTML内容
	private String renderPrintBody(HttpServletRequest request) throws Exception{
		
		//复制模板内容
		String  formHtml = new String(template);
		
		
		
		//取得参照关键字
		MainRecordRef myAttachment = MainRecordRef.fromRequest(request,this.mainArea.tableName);
		//从上游表找邻居
		String myLinkMainField = MasterSubLinkCache.findForeignKey(myAttachment.mainTable,this.mainArea.tableName);
		
		
		//处理表头栏
		for(int i=0;i<mainArea.columns.length;i++){
			//从上游表参数找入的数据项本身有下拉列表
			if ( !WebUtil.isBlank(myAttachment.mainTable) && mainArea.columns[i].itemName.equalsIgnoreCase(myLinkMainField)){
				// Like the form, the upstream link column prints as the hidden lookup instead of a
				// value.
				String myParentId = mainArea.columns[i].renderLookupHidden(myAttachment);
				formHtml = WebUtil.replaceHtmlTagBefore(formHtml,"control_id_"+mainArea.columns[i].itemName.trim(),myParentId );
				continue;
			}

			
			if ( mainArea.columns[i].isHidden.equalsIgnoreCase("1") ){
				// Hidden columns print as a non-breaking space, so the template cell still has
				// content.
				String myTag = "&nbsp;";
				formHtml = WebUtil.replaceHtmlTagBefore(formHtml,"control_id_"+mainArea.columns[i].itemName.trim(),myTag );
			} else {
				String myTag = mainArea.columns[i].displayValue();
				//数值格式
				if ( mainArea.columns[i].dateFormat.equalsIgnoreCase("02")){
					// Text that cannot be parsed goes through parseDoubleSafe, then is grouped
					// with zero decimals under dateFormat "02".
					double myDouble = WebUtil.parseDoubleSafe(myTag);
					DecimalFormat df = new DecimalFormat(WebUtil.groupedNumberPattern(0));
					myTag = df.format(myDouble);
				}
				//如果是金额，则格式化为指定位数
				else if ( mainArea.columns[i].dateFormat.equalsIgnoreCase("03")){
					double myDouble = WebUtil.parseDoubleSafe(myTag);
					// Under dateFormat "03", the column's own decimalNum sets how many decimals
					// are printed.
					DecimalFormat df = new DecimalFormat(WebUtil.groupedNumberPattern(mainArea.columns[i].decimalNum));
					myTag = df.format(myDouble);
				} else if ( mainArea.columns[i].itemType.equalsIgnoreCase("090")){
					// Multi-line text under itemType "090" has its line breaks converted for HTML.
					myTag = WebUtil.toHtmlLineBreaks(myTag);
				}
				
				formHtml = WebUtil.replaceHtmlTagBefore(formHtml,"control_id_"+mainArea.columns[i].itemName.trim(),myTag );
			}
		}

		//盖章标志
		boolean zhidan   = false;
		boolean jizhang  = false;
		boolean shenhe   = false;
		boolean jiezhang = false;
		boolean feichu   = false;
		String myTag = "";
		//单据状态判断，盖相应的章
		String myTagValue = "_stamp_";
		String myTag2 = "";
		// Reads the status columns: shzt, jzzt, zdbz and jiezbz set their flag when equal to "1",
		// and enabled sets feichu when equal to "0".
		for(int i=0;i<mainArea.columns.length;i++){
			//已审核标志
			if ( mainArea.columns[i].tableColName.equalsIgnoreCase("shzt")){
				if ( mainArea.columns[i].value.equalsIgnoreCase("1") ){ shenhe     = true; }
			//已记账标志     
			} else if ( mainArea.columns[i].tableColName.equalsIgnoreCase("jzzt")){
				if ( mainArea.columns[i].value.equalsIgnoreCase("1") ){ jizhang      = true; }
			//已汇总标志     
			} else if ( mainArea.columns[i].tableColName.equalsIgnoreCase("hzzt")){
				if ( mainArea.columns[i].value.equalsIgnoreCase("1") ){ 
				}
			} else if ( mainArea.columns[i].tableColName.equalsIgnoreCase("gbzt")){
				if ( mainArea.columns[i].value.equalsIgnoreCase("1") ){ 
				}
			} else if ( mainArea.columns[i].tableColName.equalsIgnoreCase("zdbz")){
				if ( mainArea.columns[i].value.equalsIgnoreCase("1") ){ zhidan    = true; }
			} else if ( mainArea.columns[i].tableColName.equalsIgnoreCase("jiezbz")){
				if ( mainArea.columns[i].value.equalsIgnoreCase("1") ){ jiezhang    = true; }
			} else if ( mainArea.columns[i].tableColName.equalsIgnoreCase("enabled")){
				if ( mainArea.columns[i].value.equalsIgnoreCase("0") ){ feichu    = true; }
			} 
		}
		//打印盖章
		if ( stamped ) {
			myTag2 = myTag2 + "<span><span><img src=\""+BillSettings.emadminPath+"images/stamp_hongzi.gif\"></span></span>";
		}
		if ( shenhe     ) { myTag2 = myTag2 + "<span><span><img src=\""+BillSettings.emadminPath+"images/stamp_yishenhe.gif\"></span></span>"; }
		if ( jizhang    ) { myTag2 = myTag2 + "<span><span><img src=\""+BillSettings.emadminPath+"images/stamp_yijizhang.gif\"></span></span>";   }
		if ( zhidan    && !this.billId.equalsIgnoreCase("xt_tables_define_detailBill"))   { myTag2 = myTag2 + "<span><span><img src=\""+BillSettings.emadminPath+"images/stamp_yizhidan.gif\"></span></span>";   }
		if ( jiezhang   ) { myTag2 = myTag2 + "<span><span><img src=\""+BillSettings.emadminPath+"images/stamp_yijiezhang.gif\"></span></span>";  }
		if ( feichu     ) { 
			if ( this.billId.equalsIgnoreCase("cw_jzpz_detailBill")) {
				myTag2 = myTag2 + "<span><span><img src=\""+BillSettings.emadminPath+"images/stamp_yizuofei.gif\"></span></span>";   
			} else {
				myTag2 = myTag2 + "<span><span><img src=\""+BillSettings.emadminPath+"images/stamp_yijinyong.gif\"></span></span>";   
			}
		}
		
		// Same rule as the form: a stamp marker at position zero or absent puts the stamps at the
		// front.
		if ( formHtml.indexOf(myTagValue) > 0 ){
			formHtml = WebUtil.replacePathSegment(formHtml,myTagValue,myTag2);
		} else {
			//不能识别盖章位置，就统一放在最上方
			formHtml = myTag2 + formHtml;
		}
		
		
		//处理子区域 
		for(int i2=0;i2< this.subAreas.length;i2++){
			//子表对应的模板标签
			myTag =  "subarea:"+subAreas[i2].areaId.trim() + "" ; 
			String myTag3 =  "control_subarea_"+this.subAreas[i2].areaId.trim();
			// Sub areas print through renderReadOnly, not render.
			String detailsHtml = subAreas[i2].renderReadOnly(request);
			
			if ( formHtml.indexOf(myTag) > 0 ){
				formHtml = WebUtil.replacePathSegment(formHtml,myTag,detailsHtml);
			}  else {
				formHtml = WebUtil.replaceHtmlTagBefore(formHtml,myTag3,detailsHtml); 
			}
		}
		
		formHtml = formHtml + "<input name=_control_bill_id_ value="+this.billId+" type=hidden>";
		//参照信息的隐藏字段
		formHtml= formHtml + MainRecordRef.hiddenFieldsFor(request,mainArea.tableName);
		
		
		formHtml = "<div id='print_table'>\r\n"+formHtml+"</div>\r\n" ;
		return formHtml;
	}

	//读取基本信息（模板的名称等）和PAGE_AREA等的内容
	public final void loadBill (String billId) throws Exception{
		String sql = "";
		String[]  row ;
		SystemPreference.getPreference("isystemenabled");

		
		// Every id value is quote-escaped before it goes into the SQL text.
		sql = "select id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,other_property,xtbz  from xt_bills where id='"+WebUtil.escapeSqlQuote(billId)+"' ";
		String[] billRow = SqlQuery.queryRows(sql);
		
		
		sql = "select * from xt_bill_area  where bill_id='"+WebUtil.escapeSqlQuote(billId)+"' and area_type='0'";
		String[] mainAreaRow = SqlQuery.queryRows(sql);
		sql = "select * from xt_bill_area  where bill_id='"+WebUtil.escapeSqlQuote(billId)+"' and area_type='1'";
		String[] subAreaRow = SqlQuery.queryRows(sql);
		
		
		sql = "select a.id,a.bill_id,a.type,a.modul_id,a.modul_display_name,a.is_pop_up,a.link_type,a.link_place,b.script_function,b.link_addr,b.display_bill_id, b.display_bill_type,c.name,c.link_small_icon,b.filter,b.pk_index,c.link_big_icon ,b.modul_type,id_table_col_name,modulid_table_col_name from xt_bill_modul_define a,xt_modul b left join xt_modul_type c on b.modul_type = c.id ";
		sql = sql + " where a.modul_id = b.id and a.bill_id='"+WebUtil.escapeSqlQuote(billId)+"' and a.type='0' order by a.row_index,c.code_order ";
		String[] myListButtonRow = SqlQuery.queryRows(sql);

		// The 8 header values are read by position in the select's column order.
		if ( billRow == null ||  billRow.length != 8){ 
			return;
		}
		
		this.billId  = billRow[0];
		this.billName= billRow[1];
		this.billType= billRow[2];
		this.template= billRow[3];
		this.qxBmCols= WebUtil.splitTrimmed(billRow[4],",");
		this.qxRyCols= WebUtil.splitTrimmed(billRow[5],",");
		this.otherProperty= billRow[6];
		this.xtbz    = billRow[7];
		
		
		//在模板中的TABLE标签中增加自定义的属性，比如颜色等
		String TABLE_TAG = "<table";
		int tagIndex = this.template.indexOf(TABLE_TAG);
		if ( tagIndex>=0 ) {
			int pos = tagIndex + TABLE_TAG.length();
			// For example, "<table border=0>" with otherProperty "bgcolor=red" becomes "<table
			// bgcolor=red  border=0>".
			this.template = this.template.substring(0,pos) +" "+otherProperty + " "+this.template.substring(pos) ;
		}
		
		
		//加载主表和所有子表的所有字段设置
		if ( mainAreaRow==null ||  mainAreaRow.length != 11){ 
			throw new Exception("没有找到此模板");
		}
		
		this.mainArea = new BillArea();
		this.mainArea.load(mainAreaRow);
		// The main area is its own reference table; sub areas point at the main table.
		this.mainArea.refTableName = this.mainArea.tableName;
		String sqlOptionList = "select * from xt_bill_area_item " + " where " + " area_id='"+WebUtil.escapeSqlQuote(this.mainArea.areaId)+"' order by row_index";
		String[] subAreaItemList = SqlQuery.queryRows(sqlOptionList);
		String keyIndex = "0";
		if ( subAreaItemList.length > 0 ){
			// Items come back as one flat array of 40 values each, so 120 values make 3 columns.
			// Any leftover values beyond whole blocks are ignored.
			this.mainArea.columns = new  BillAreaItem  [subAreaItemList.length / 40];
			String[] currItemValue = new String[41];
			for(int j=0;j<subAreaItemList.length/40;j++){
				for(int i=0;i<40;i++){
					currItemValue[i] = subAreaItemList[j*40+i];
				}
				this.mainArea.columns[j] = new  BillAreaItem();
				this.mainArea.columns[j].loadFromRow(currItemValue);
				// Position in row_index order, used for input naming and for matching columns when
				// data is saved.
				this.mainArea.columns[j].rowIndex = j;    //设置该项在表中的行号，用于产生输入框时的位置号，也用于保存数据时的循环记录位置关系
				//查找主键在所有字段的内部位置编号
				if ( this.mainArea.columns[j].tableColName.trim().equalsIgnoreCase(this.mainArea.pkColName.trim() ) ) {
					// Keeps the primary key's column position as a string, for example "2" when it
					// is the third item. Every button later uses it as groupKey.
					keyIndex = Integer.toString(j);
				}
				
			}

			//根据模板内容，设置每个字段是隐藏还是显示            
			this.markControlsPresent();

		}



		
		
		//加载子表list
		if (subAreaRow == null || subAreaRow.length < 11 ) {
			subAreas = new BillArea[0];
		} else {
			subAreas = new BillArea [subAreaRow.length / 11];
			String[] curr = new String[11];
			for(int j=0;j<subAreaRow.length/11;j++){
				subAreas [j] = new BillArea();
				for(int k=0;k<11;k++){
					curr[k] = subAreaRow[j * 11 + k];
				}
				subAreas [j].load(curr);
				// Sub areas take the main table as their reference table.
				subAreas [j].refTableName = this.mainArea.tableName;
			
			
				sqlOptionList = "select * from xt_bill_area_item " + " where " + " area_id='"+WebUtil.escapeSqlQuote(subAreas [j].areaId)+"' order by row_index";
				subAreaItemList = SqlQuery.queryRows(sqlOptionList);
				
				// Sub area items use the same 40-values-per-item layout as the main area.
				if ( subAreaItemList.length > 0 ){
					subAreas [j].columns = new  BillAreaItem [subAreaItemList.length / 40];
					String[] currItemValue = new String[41];
					for(int j2=0;j2<subAreaItemList.length/40;j2++){
						for(int k=0;k<40;k++){
							currItemValue[k] = subAreaItemList[j2*40+k];
						}
						subAreas [j].columns[j2] = new  BillAreaItem();
						subAreas [j].columns[j2].loadFromRow(currItemValue);
						subAreas [j].columns[j2].rowIndex = j2;    //设置该项在表中的行号，用于产生输入框时的位置号，也用于保存数据时的循环记录位置关系
					}
				}
				
			}
		}
		
		//初始化列表所有按钮
		if ( myListButtonRow.length > 0 ){
			String[] currButtonValue = new String[20];
			// Button rows are 20 values each, in the select's column order.
			buttons = new ListMenuAction[myListButtonRow.length / 20];
			for(int i=0;i<myListButtonRow.length/20;i++){
				for(int i2=0;i2<20;i2++){
					currButtonValue[i2] = myListButtonRow[i*20+i2];
				}
				buttons[i] = new ListMenuAction();
				buttons[i].load(currButtonValue);
				//设置分组的字段编号，用于分别填充对应的ID
				buttons[i].groupKey = keyIndex;
			}
		}

	}

	//根据模板内容设置每个字段是否隐藏
	private void markControlsPresent(){
		String myTemplate = this.template;
		//检查此控件是否用在模板中
		for(int j=0;j<this.mainArea.columns.length;j++){
			if ( myTemplate.indexOf("control_id_"+this.mainArea.columns[j].itemName.trim()) > 0 ){
				this.mainArea.columns[j].isHidden = "0";
			} else {
				this.mainArea.columns[j].isHidden = "1";
			}
		}
		
	}

	/**
	 * Returns one string of delete statements separated by CRLF. Execution is left to the caller.
	 * Item popup controls, items and areas are deleted before the areas their subqueries select
	 * from. Button definitions, menus and admin permission rows that point at modules displaying
	 * this bill come before the xt_modul rows those subqueries read, so the statements must run in
	 * this order.
	 */
	public final String buildDeleteSql(){
		String myNewLine="\r\n";
		
		String sql = "";
		
		
		//删除模板头信息
		sql = sql + " delete from xt_bills where id =  '"+WebUtil.escapeSqlQuote(billId)+"'" + myNewLine; 
				
		
		//删除子区域定义 
		sql = sql + "   delete from xt_bill_area_item_popctrl " + 
		    " where bill_area_item_id in "+
		    " (select id from xt_bill_area_item "+
		    " where area_id in "+
		    " (  select id from xt_bill_area where bill_id =  '"+WebUtil.escapeSqlQuote(billId)+"'))  " + myNewLine;			
		sql = sql + "  delete from xt_bill_area_item " + 
			" where area_id in "+
			" (  select id from xt_bill_area where bill_id =  '"+WebUtil.escapeSqlQuote(billId)+"') " + myNewLine;			
		sql = sql + "   delete from xt_bill_area where bill_id =  '"+WebUtil.escapeSqlQuote(billId)+"' " + myNewLine;			
		sql = sql + "   delete from xt_bill_modul_define where bill_id =  '"+WebUtil.escapeSqlQuote(billId)+"' " + myNewLine;			
		//删除显示本表单的模块的按钮定义
		sql = sql + "   delete   from xt_bill_modul_define" +
		    " where modul_id in "+
		    " (select id from xt_modul where display_bill_id = '"+WebUtil.escapeSqlQuote(billId)+"') " + myNewLine;			
		//删除相关的菜单
		sql = sql + "   delete from xt_menu_tree" + 
		" where modul_id in"+
		" (select id from xt_modul where display_bill_id = '"+WebUtil.escapeSqlQuote(billId)+"') " + myNewLine;			
		//删除管理员的相关权限
		sql = sql + "   delete from xt_qxz_qx" + 
			" where modul_id in "     +
			" (select id from xt_modul where display_bill_id = '"+WebUtil.escapeSqlQuote(billId)+"') " + 
			" and qxz_id = 'admin' " + myNewLine;			
		//删除可能的关联模块定义
		sql = sql + "   delete from xt_modul" + 
			" where display_bill_id = '"+WebUtil.escapeSqlQuote(billId)+"'    " + myNewLine;			

		return sql;
	}
	
	//生成保存本表单定义的SQL语句
	public final ArrayList buildSaveSqls(){
		ArrayList list = new ArrayList<>();
		String myNewLine="\r\n";
		String deleteSql = "delete xt_bills where id = '"+WebUtil.escapeSqlQuote(billId)+"'" + myNewLine;
		deleteSql = deleteSql + mainArea.buildInsertSql();
		String insertSql = "insert into xt_bills (id                  ,bill_name           ,bill_type           ,bill_template       ,qx_bm_cols          ,qx_ry_cols          ,xtbz                ,other_property      )values('"
			+ WebUtil.escapeSqlQuote(billId) + "'," + "'" + WebUtil.escapeSqlQuote(billName) + "'," + "'" + WebUtil.escapeSqlQuote(billType) + "',"
			+ "'" + WebUtil.escapeSqlQuote(template) + "'," + "'"
			+ WebUtil.escapeSqlQuote(WebUtil.join(qxBmCols, ",")) + "'," + "'"
			+ WebUtil.escapeSqlQuote(WebUtil.join(qxRyCols, ",")) + "'," + "'" + WebUtil.escapeSqlQuote(xtbz) + "'," + "'"
			+ WebUtil.escapeSqlQuote(otherProperty) + "'" + ")";
		list.add(deleteSql);
		list.add(insertSql);
		return list;
	}
	
	//复制本表单定义
	public final BillTemplate copy(){
		BillTemplate myCopy = new BillTemplate();
		myCopy.mainArea = mainArea.copy();
		myCopy.billName = billName;
		myCopy.billType = billType;
		if ( subAreas != null && subAreas.length > 0 ){
			myCopy.subAreas = new BillArea[subAreas.length];
			for(int i=0;i<subAreas.length;i++){
				myCopy.subAreas[i] = subAreas[i].copy();
			}
		} else {
			myCopy.subAreas = new BillArea[0];
		}
		myCopy.billId = billId;
		if ( buttons != null && buttons.length > 0 ){
			myCopy.buttons = new ListMenuAction[buttons.length];
			for(int i=0;i<buttons.length;i++){
				myCopy.buttons[i] = buttons[i].copy();
			}
		}
		myCopy.qxBmCols = qxBmCols == null ? null : qxBmCols.clone();
		myCopy.qxRyCols = qxRyCols == null ? null : qxRyCols.clone();
		myCopy.template = this.template;
		myCopy.otherProperty = otherProperty;
		myCopy.xtbz = xtbz;
		if ( referenceKey != null ){
			myCopy.referenceKey = referenceKey.copy();
		}
		return myCopy;
	}
	
	/**
	 * Wraps the calculation and popup functions in one script element, with HTML comment markers
	 * inside it.
	 */
	private String buildScriptBlock(HttpServletRequest request) throws Exception{
		String formHtml = "";
		
		formHtml = formHtml + "\r\n<SCRIPT LANGUAGE='JavaScript'>";
		formHtml = formHtml + "\r\n    <!--\r\n";
		
		//计算列脚本
		formHtml = formHtml + buildCountScripts(); 


		//弹出窗口脚本
		formHtml = formHtml + buildPopupScripts(request); 



		
		formHtml = formHtml +  "\r\n    //-->";
		formHtml = formHtml +  "\r\n</SCRIPT>";

		return formHtml;
	}
	
	//创建计算函数
	private String buildCountScripts() throws Exception{
		String countScripts = "";
		
		for(int i=0;i<mainArea.columns.length;i++){

			if ( mainArea.columns[i].countTemplate == null || mainArea.columns[i].countTemplate.trim().length() < 1 ){ continue ; }
			String funcName = "";
			String currScripts = "\r\nfunction _count_mainarea_"+mainArea.columns[i].itemName+"() { ";
			
			currScripts +=  " \r\n                document.getElementsByName('"+mainArea.columns[i].itemName+"')[0].value="; 
			currScripts +=  "Math.round((";
				
			int index1 = 0;
			int index2 = 0;
			while(true){
				// The next "[" is searched for from the last "]". Text between them starts at
				// index2+1, or at 0 before the first bracket, so "2*[a]" keeps the leading "2*".
				index1 = mainArea.columns[i].countTemplate.indexOf("[",index2);
				if ( index1==-1 ){
					break;
				} else  if ( index1 > index2 ){
					//第一次为0 ,后面为 index2 + "]"的长度
					if ( index2 > 0 ){
						currScripts += mainArea.columns[i].countTemplate.substring(index2 + 1 , index1 );
					} else {          
						currScripts += mainArea.columns[i].countTemplate.substring(index2,index1);
					}
				}
				index2 = mainArea.columns[i].countTemplate.indexOf("]",index1);
				if ( index2==-1 ){
					// A "[" with no closing "]" rejects the whole script generation.
					throw new Exception("非法的计算列公式："+mainArea.columns[i].countTemplate);
				} else {
					funcName = "'"+mainArea.columns[i].countTemplate.substring(index1 + 1,index2 )+"'";
					currScripts +=  "parseFloat(document.getElementsByName("+funcName+")[0].value)";
				}
			}
			//增加后段字符
         int z = mainArea.columns[i].countTemplate.length();
         
         // Copies any text after the last "]", or the whole template when it has no brackets.
         currScripts +=  mainArea.columns[i].countTemplate.substring(index2 > 0 ? index2+1 : 0, mainArea.columns[i].countTemplate.length());
			
         
         funcName = WebUtil.powerOfTen(mainArea.columns[i].decimalNum);
         // The expression becomes Math.round((expr)*p)/p, where p is the powerOfTen text.
         currScripts +=  " )*"+funcName+")/"+funcName+"\r\n ";

			currScripts +=  "\r\n"+"}";
			
			countScripts += currScripts;
		}
		
		return countScripts;
	}
   

	//获取本表单中的权限相关的字段的值(部门值)
	private String[] collectQxBmValues(){

		if ( qxBmCols == null ) return null;
		String qx_bm_values[] = new String[qxBmCols.length];
		for(int i=0;i<qxBmCols.length;i++){
			for(int j=0;j<mainArea.columns.length;j++){
				if ( qxBmCols[i].equalsIgnoreCase(mainArea.columns[j].tableColName)){
					qx_bm_values[i] = mainArea.columns[j].value;
					break;
				}
			}
			
		}

		return qx_bm_values;
	}

	//获取本表单中的权限相关的字段的值(人员值)
	private String[] collectQxRyValues(){
		
		if ( qxRyCols == null ) return null;
		String qx_ry_values[] = new String[qxRyCols.length];
		for(int i=0;i<qxRyCols.length;i++){
			for(int j=0;j<mainArea.columns.length;j++){
				if ( qxRyCols[i].equalsIgnoreCase(mainArea.columns[j].tableColName)){
					qx_ry_values[i] = mainArea.columns[j].value;
					break;
				}
			}
			
		}

		return qx_ry_values;
	}
	
	//获取录入日期字段的值
	private String getLrrqValue() {
		String sqlData = "";
		
		for(int j=0;j<mainArea.columns.length;j++){
			if ( mainArea.columns[j].tableColName.equalsIgnoreCase("lrrq")){
				sqlData = mainArea.columns[j].value;
				break;
			}
		}
		return sqlData;
		
	}

	//获取本单据的审核状态
	private String getShztValue() {
		String sqlData = "";
		
		for(int j=0;j<mainArea.columns.length;j++){
			if ( mainArea.columns[j].tableColName.equalsIgnoreCase("shzt")){
				sqlData = mainArea.columns[j].value;
				break;
			}
		}
		return sqlData;
		
	}

	//获取本单据的制单标志
	private String getZdbzValue() {
		String sqlData = "";
		
		for(int j=0;j<mainArea.columns.length;j++){
			if ( mainArea.columns[j].tableColName.equalsIgnoreCase("zdbz")){
				sqlData = mainArea.columns[j].value;
				break;
			}
		}
		return sqlData;
		
	}

	//获取本单据的记账状态
	private String getJzztValue() {
		String sqlData = "";
		
		for(int j=0;j<mainArea.columns.length;j++){
			if ( mainArea.columns[j].tableColName.equalsIgnoreCase("jzzt")){
				sqlData = mainArea.columns[j].value;
				break;
			}
		}
		return sqlData;
		
	}

	//获取本单据的汇总标志
	private String getHzztValue() {
		String sqlData = "";
		
		for(int j=0;j<mainArea.columns.length;j++){
			if ( mainArea.columns[j].tableColName.equalsIgnoreCase("hzzt")){
				sqlData = mainArea.columns[j].value;
				break;
			}
		}
		return sqlData;
		
	}

	//获取本单据的过帐状态
	private String getGbztValue() {
		String sqlData = "";
		
		for(int j=0;j<mainArea.columns.length;j++){
			if ( mainArea.columns[j].tableColName.equalsIgnoreCase("gbzt")){
				sqlData = mainArea.columns[j].value;
				break;
			}
		}
		return sqlData;
		
	}

	//获取本单据的结帐状态
	private String getJiezbzValue() {
		String sqlData = "";
		
		for(int j=0;j<mainArea.columns.length;j++){
			if ( mainArea.columns[j].tableColName.equalsIgnoreCase("jiezbz")){
				sqlData = mainArea.columns[j].value;
				break;
			}
		}
		return sqlData;
		
	}
	//获取本记录的是否可用标志
	private String getEnabledValue() {
		String sqlData = "";
		
		for(int j=0;j<mainArea.columns.length;j++){
			if ( mainArea.columns[j].tableColName.equalsIgnoreCase("enabled")){
				sqlData = mainArea.columns[j].value;
				break;
			}
		}
		return sqlData;
		
	}

	/*返回描述本记录名称字段的文字 */
	public final String describeStatusField()  throws Exception{
		
		String notice = "";
		String fields = "";
		
		TableDefinition tableDef = TableMetaUtil.getTableInfo(this.mainArea.tableName);
		if ( WebUtil.isBlank(tableDef.nameColumn) ) return "";
		fields = tableDef.nameColumn;
		
		//从所有字段中找到所需要的字段，然后输出
		for(int j=0;j<this.mainArea.columns.length;j++){
			if ( this.mainArea.columns[j].tableColName.equalsIgnoreCase(fields)){
				notice = "[" + this.mainArea.columns[j].itemTitle + "] 是 “"+this.mainArea.columns[j].value+"”";
				break;
			}
		}
		
		return notice;
	}

	//根据此模板定义的各种按钮的列表展示形式
	public final String renderButtons(HttpServletRequest request,String linkTarget) 
		throws Exception
	{
		
		String buttonsHtml = "";
		//加入关联单据的链接
		String czlxType = "";				
		
		
		if ( this.mainArea.tableName.equalsIgnoreCase("xt_log")){
			String tableName = "";
			String ywId   = "";
			String myType = "";
			for(int i=0;i<mainArea.columns.length;i++){
				if ( mainArea.columns[i].tableColName.equalsIgnoreCase("ywb") ) 
				{
					tableName = mainArea.columns[i].value;
				}
				
				if ( mainArea.columns[i].tableColName.equalsIgnoreCase("yw_id") ) 
				{
					ywId   = mainArea.columns[i].value;
				}
				
				if ( mainArea.columns[i].tableColName.equalsIgnoreCase("opt") ) 
				{
					myType = mainArea.columns[i].value;
				}
			}
			
			// xt_log rows get the related link unless their opt value is "3"; the target module id
			// is the logged table name plus "_detailModul".
			if ( ! myType.equalsIgnoreCase("3")){
				buttonsHtml = buttonsHtml + "<td nowrap  align=\"left\"><a href='" +
					"/emadmin/jsp/common/detail.jsp?modul_id="+tableName+"_detailModul&id="+ywId+"' " +
							"class=\"bill_list_menu_link\">相关单据</a>&nbsp;&nbsp;";
				buttonsHtml = buttonsHtml + "</td>";
			}
		}
		
		if ( this.mainArea.tableName.equalsIgnoreCase("xt_warn_result")){
			String tableName = "";
			String ywId   = "";
			for(int i=0;i<mainArea.columns.length;i++){
				if ( mainArea.columns[i].tableColName.equalsIgnoreCase("table_name") ) 
				{
					tableName = mainArea.columns[i].value;
				}
				
				if ( mainArea.columns[i].tableColName.equalsIgnoreCase("yw_id") ) 
				{
					ywId   = mainArea.columns[i].value;
				}
			}
			
			buttonsHtml = buttonsHtml + "<td nowrap  align=\"left\"><a href='" +
			"/emadmin/jsp/common/detail.jsp?modul_id="+tableName+"_detailModul&id="+ywId+"' " +
					    "class=\"bill_list_menu_link\">相关单据</a>&nbsp;&nbsp;";
			buttonsHtml = buttonsHtml + "</td>";
		}
		
		if ( this.mainArea.tableName.equalsIgnoreCase("oa_alert")){
			String tableName = "";
			String ywId   = "";
			for(int i=0;i<mainArea.columns.length;i++){
				if ( mainArea.columns[i].tableColName.equalsIgnoreCase("table_name") ) 
				{
					tableName = mainArea.columns[i].value;
				}
				
				if ( mainArea.columns[i].tableColName.equalsIgnoreCase("yw_id") ) 
				{
					ywId   = mainArea.columns[i].value;
				}
			}
			
			// oa_alert rows get the link only when they name a table.
			if  ( !WebUtil.isBlank(tableName)) {
			
			buttonsHtml = buttonsHtml + "<td nowrap  align=\"left\"><a href='" +
			"/emadmin/jsp/common/detail.jsp?modul_id="+tableName+"_detailModul&id="+ywId+"' " +
					    "class=\"bill_list_menu_link\">相关单据</a>&nbsp;&nbsp;";
			buttonsHtml = buttonsHtml + "</td>";
			}
		}
		
		String czbm    = "";
		String czId    = "";
		String czbh    = "";
		// Column name whose value becomes djh for the related-bills link at the end.
		String tableTitle = BillRelations.lookupTitle(mainArea.tableName);
		String djh = "";
		//查找本记录的操作相关字段的值
		for(int i=0;i<mainArea.columns.length;i++){
			if ( mainArea.columns[i].itemName.equalsIgnoreCase("czbm")) {
				czbm     = mainArea.columns[i].value;
			}else  if ( mainArea.columns[i].itemName.equalsIgnoreCase("cz_id")) {
				czId     = mainArea.columns[i].value;
			}else  if ( mainArea.columns[i].itemName.equalsIgnoreCase("czbh")) {
				czbh     = mainArea.columns[i].value;
			}
			else if ( mainArea.columns[i].itemName.equalsIgnoreCase("czlx")) {
				czlxType = mainArea.columns[i].value;
			}
			else if ( mainArea.columns[i].itemName.equalsIgnoreCase(tableTitle)) {
				djh = mainArea.columns[i].value;
			}
		}
		
		//如果按钮定义不存在，就直接返回
		if ( this.buttons == null ){ return buttonsHtml; }
		//获取本表单中的权限相关的字段的值(部门值,人员值)
		String[] qxBmValues = collectQxBmValues();
		String[] qxRyValues = collectQxRyValues();
		boolean itsMyBill=false;
		// The first value of the main row is used as the record id for the ownership check, the
		// stamp check and the fallback reference query.
		String[] currRow = this.mainArea.getRowValues();
		if ( currRow != null ){
			itsMyBill = BillRelations.hasOperationRight(mainArea.tableName,currRow[0]);
		}
		
		//选中的盖章项目，必须实时根据数据库状态刷新
		if ( currRow != null ){
			stamped = BillRules.checkExists(mainArea.tableName,currRow[0]);
		}
		
		
		//根据参数对象，在表中查找有关的主键值，以匹配链接到相应的表单上，在表单中就能查到相应的记录
		String refMainKey = MainRecordRef.queryStringFor(request,mainArea.tableName);
		String listReturnId = request.getParameter("listretid"); //列表返回按钮对应的编号
		// When the request carries no reference, one is built from this record's own id.
		if ( WebUtil.isBlank(refMainKey) && currRow!=null && currRow.length>0){ refMainKey=MainRecordRef.buildQueryString(mainArea.tableName,currRow[0]); }
		String keyColumnValue = "";
		String sqlData = getZdbzValue();
		String shztValue   = getShztValue();
		String jiezbzValue   = getJiezbzValue();
		String jzztValue   = getJzztValue();
		String hzztValue   = getHzztValue();
		String gbztValue   = getGbztValue();
		String enabledValue   = getEnabledValue();
		String lrrqValue    = getLrrqValue();
		UserLogin loginer = UserLogin.currentUser(request);
		for(int index=0;index < this.buttons.length;index++){
			
			// Each button is first checked against its module id and the lrrq date value.
			if ( !PermissionCheck.checkFieldAccess(request,buttons[index].moduleId,lrrqValue) ){ continue ; }
			
			//特殊处理，删除时不允许删除超级处理角色
			if ( mainArea.tableName.equalsIgnoreCase("xt_bm") && 
				 buttons[index].moduleId.equalsIgnoreCase("Bill_Delete_XT_M103") ){
				boolean isSpecialRole=false;
				for(int i2=0;i2< this.mainArea.columns.length;i2++){
					if ( this.mainArea.columns[i2].tableColName.equalsIgnoreCase("id")){
						if ( this.mainArea.columns[i2].value.endsWith("100")){
							isSpecialRole= true;
							break;
						}
					}
				}
				
				if ( isSpecialRole ) {continue;}
			}
			
			//为按钮赋值 返回 
			buttons[index].listReturnId = listReturnId ;
		
			
			//对不符合当前用户权限的操作进行过滤
			if ( PermissionCheck.checkAccess(qxBmValues,qxRyValues,buttons[index].moduleId,request) ){
				ListMenuAction currButton = buttons[index];
				
				
				//根据单据状态过滤不能显示的按钮
				if (  ( buttons[index].typeCode.equalsIgnoreCase("1") || buttons[index].typeCode.equalsIgnoreCase("2") )
						&& ( ( czlxType.equalsIgnoreCase("1") && !czbm.equalsIgnoreCase(mainArea.tableName) ) || shztValue.equalsIgnoreCase("1") || enabledValue.equalsIgnoreCase("0") || buttons[index].stamp.equalsIgnoreCase("0") ) ) {
					
				//过帐标记
				} else if ( !WebUtil.isBlank(gbztValue) && gbztValue.equalsIgnoreCase("1") && !buttons[index].typeCode.equalsIgnoreCase("4") && !buttons[index].typeCode.equalsIgnoreCase("43") ) {
				} else if ( buttons[index].typeCode.equalsIgnoreCase("42")&& gbztValue.equalsIgnoreCase("1")  ) {
				} else if ( buttons[index].typeCode.equalsIgnoreCase("43")&& !gbztValue.equalsIgnoreCase("1")  ) {
					
				} else if ( buttons[index].typeCode.equalsIgnoreCase("9") && ( shztValue.equalsIgnoreCase("1") || enabledValue.equalsIgnoreCase("0") ) ) {
					
				} else if ( buttons[index].typeCode.equalsIgnoreCase("10") && ( shztValue.equalsIgnoreCase("0") || jzztValue.equalsIgnoreCase("1") || hzztValue.equalsIgnoreCase("1") || gbztValue.equalsIgnoreCase("1") || itsMyBill ) ) {
		    	
				//启用、禁用操作
				} else if ( buttons[index].typeCode.equalsIgnoreCase("28") && ( enabledValue.equalsIgnoreCase("1") || billId.equalsIgnoreCase("cw_jzpz_detailBill")   ) ) {
				//审核操作
				} else if ( buttons[index].typeCode.equalsIgnoreCase("29") && ! ( enabledValue.equalsIgnoreCase("1") && !shztValue.equalsIgnoreCase("1")  ) ) {

				} else if ( buttons[index].typeCode.equalsIgnoreCase("27") && ( shztValue.equalsIgnoreCase("0") || currRow==null  || stamped  )) {

				} else if ( buttons[index].typeCode.equalsIgnoreCase("11") && ( shztValue.equalsIgnoreCase("0") || jzztValue.equalsIgnoreCase("1")   ) ) {
				
		  		//解账操作
				} else if ( buttons[index].typeCode.equalsIgnoreCase("12") && ( jzztValue.equalsIgnoreCase("0") || jiezbzValue.equalsIgnoreCase("1")   ) ) {

				} else if ( buttons[index].typeCode.equalsIgnoreCase("40") && ( shztValue.equalsIgnoreCase("0") || hzztValue.equalsIgnoreCase("1") ) ) {

				} else if ( buttons[index].typeCode.equalsIgnoreCase("41") && ( hzztValue.equalsIgnoreCase("0")     ) ) {

				}
				
				else {
					String myUrl = request.getParameter("url");
					//生成按钮标签
					buttonsHtml = buttonsHtml + "<td nowrap>";
					//未设置分组字段的按钮不需要记录的ID
					cell:
					{
						// Buttons without a groupKey render with an empty key value.
						if ( WebUtil.isBlank(currButton.groupKey) ){
							buttonsHtml = buttonsHtml + currButton.renderLink("",myUrl,buttons[index].moduleId,refMainKey,linkTarget)+"&nbsp;&nbsp;";
							break cell;
						}

						//对于其他普通关联主表的按钮，先找到相应的ID列的值
						if ( currRow != null && currRow.length > 1){
							//缺省的本表对应的ID值
							keyColumnValue = currRow[WebUtil.parseIntSafe(buttons[index].groupKey)];
						}
						String buttonKeyValue = keyColumnValue;

						
						//需要判断是否有有效的ID，有的情况是用其他字段来决定modul id的
						if ( ! buttons[index].keyColumn.equalsIgnoreCase("id")){
							buttonKeyValue = "";
							for(int j2=0;j2<mainArea.columns.length;j2++){
								if ( mainArea.columns[j2].tableColName.equalsIgnoreCase(buttons[index].keyColumn) ){
									buttonKeyValue = mainArea.columns[j2].value;
									break;
								}
							}
							
							if ( WebUtil.isBlank(buttonKeyValue) ) break cell;
						}
						
						//检查是否需要按照另外字段的值来查找modul id
						if ( !WebUtil.isBlank(buttons[index].sortColumn)){
							for(int i=0;i< this.mainArea.columns.length;i++){
								if ( this.mainArea.columns[i].tableColName.equalsIgnoreCase(buttons[index].sortColumn) ){
									// Writes the column value into the button itself, so the
									// changed module id stays on this template after the call.
									buttons[index].moduleId = this.mainArea.columns[i].value;
									break;
								}
							}
						}
						
						
						
						//合理性检查工作
						if ( !buttons[index].existsInTable(mainArea.tableName,buttonKeyValue,loginer.userId,loginer.userName ) ) break cell;
						
						
						//生成按钮
						buttonsHtml = buttonsHtml + currButton.renderLink(buttonKeyValue,myUrl,buttons[index].moduleId,refMainKey,linkTarget)+"&nbsp;&nbsp;";
					}
					
					buttonsHtml = buttonsHtml + "</td>";

				}
				
			}
			
		}

		
		//加入关联单据的链接
		if ( billType.equalsIgnoreCase("3") && LayoutCache.isRelated(czbm,mainArea.tableName) ){
			buttonsHtml = buttonsHtml + "<td nowrap><a href='" +
			"/emadmin/jsp/common/bill_relate_list.jsp?table="+this.mainArea.tableName+"&djh="+escapeHtml(djh)+"&czbh="+escapeHtml(czbh)+"&cz_id="+escapeHtml(czId)+"&czbm="+escapeHtml(czbm)+"&id="+escapeHtml(keyColumnValue)+"' " +
					    "class=\"bill_list_menu_link\">相关单据</a>&nbsp;&nbsp;";
			buttonsHtml = buttonsHtml + "</td>";
		}
		//伪按钮区的按钮处理
		buttonsHtml = buttonsHtml + TableRelationCache.buildRelationLinks(this);
		  
		
		//表格的头尾处理
		//（必须基于完成了所有按钮的处理，包括正常按钮和伪按钮）
		if ( buttonsHtml.length() > 0){
			buttonsHtml =
			"<table><tr>" +buttonsHtml+
			"<td nowarp><a href='#' onclick='javascript:history.back(-1);'  class=\"bill_list_menu_link\">返回</a></td>"+
			"</tr></table>";
		}
		
		return buttonsHtml;
	}

	/*返回主键字段的当前值 */
	public final String getCurrentValue() {
		
		String notice = "";
		String pkFieldName = mainArea.pkColName;
		
		
		//从所有字段中找到所需要的字段，然后输出
		for(int j=0;j<this.mainArea.columns.length;j++){
			if ( this.mainArea.columns[j].itemName.equalsIgnoreCase(pkFieldName)){
				notice = this.mainArea.columns[j].value ;
				break;
			}
		}
		
		return notice;
	}

	//创建弹出窗口选择脚本 
	private String buildPopupScripts(HttpServletRequest request) throws Exception{
		String popupScripts = "";
		String currScripts = "";
		String funcName = "";

		for(int i=0;i<mainArea.columns.length;i++){

			if ( !mainArea.columns[i].itemType.equalsIgnoreCase("120") ) continue;
			
			
			if ( WebUtil.isBlank(mainArea.columns[i].popupValueItemIds) ) throw new Exception(mainArea.columns[i].itemTitle+" 的弹出窗口定义不正确，没有定义带入的位置！");
			
			if ( WebUtil.isBlank(mainArea.columns[i].popupValueIndexs) ) throw new Exception(mainArea.columns[i].itemTitle+" 的弹出窗口定义不正确，没有定义弹出参照的来源！");
			
			currScripts = "\r\nfunction _doSelect_mainarea_"+mainArea.columns[i].itemName+"() { ";
			
			currScripts +=  " \r\n                 var  mySubDialog = new Array(1);";

			
			//构造关键字：
			currScripts +=  " \r\n                 var  idValue='';";
			String popupUrlParam = "";
			
			Popup popup = PopupBuilder.getPopupSpec(mainArea.columns[i].popupSourceId,request);

			//存放上游表的ID的名称的临时缓存变量
			String upperStreamId = "";
			String selectedTable = "";   //上游字段对应的控件名称
			TableDefinition tableDef = TableMetaUtil.getTableInfo(this.mainArea.refTableName);
			//在当前定位的表单中取得所需要的关键字值，以计算出来表达式 
			for(int j=0; (popup.dynamicFilters!=null) && (j< popup.dynamicFilters.length);j++){
				funcName = popup.dynamicFilters[j].colName.trim();
				currScripts +=  " \r\n                 var  "+funcName+";";
				//从自定义条件的控件里面检查有关的记录的ID比如user_id.把这个ID提取出来
				for(int i2=0; (mainArea.columns[i].popupControls != null) && (i2< mainArea.columns[i].popupControls.length);i2++){
					
					if ( mainArea.columns[i].popupControls[i2].popColName.trim().equalsIgnoreCase(funcName)){
						upperStreamId = mainArea.columns[i].popupControls[i2].popColNameFromAreaItem.trim();
						break;
					}
				}
				// Reads the filter's value from the control named by the matching popup control,
				// or by the previous filter's match when none matches.
				currScripts += " \r\n            "+funcName+" = document.getElementsByName('"+upperStreamId+"')[0].value;";

				//当用户没有录入信息时，禁止进入弹出窗口 
				currScripts += " if ( "+funcName+".length<1)\r\n";
				currScripts += " {\r\n";
				
				//需要根据字段，找到相应的控件的名称
				selectedTable =PopupBuilder.queryItemName(mainArea.tableName,upperStreamId);
				
				
				currScripts += "alert(\"请先录入 "+tableDef.getFieldValue(selectedTable) +"  信息\");\r\n";
				currScripts += "document.getElementsByName('"+selectedTable+"')[0].focus();";
				currScripts += "return;  \r\n";
				currScripts += " }\r\n";
				
				// Each filter adds "&name=value" to the popup URL at run time.
				popupUrlParam +=  "+'&"+funcName+"='+"+funcName;
			}

						
			
			//创建对话框
			String myModulId = request.getParameter("modul_id");
		    // Falls back to the hidden _control_modul_id that renderForm writes, so a posted form
		    // still carries the module id.
		    if ( myModulId == null ) {myModulId = request.getParameter("_control_modul_id");}
			currScripts +=  " \r\n                 result=showModalDialog(" +
		    "'/emadmin/shared/popwindow.jsp?bringinitems="+mainArea.columns[i].popupValueIndexs+"&popid="+mainArea.columns[i].popupSourceId+"&modul_id="+escapeJs(myModulId)+"&keywords=' + idValue"+popupUrlParam+", mySubDialog," +
		    "\""+popup.windowFeatures+"\");";
			
			//检查返回值，检查处理完成工作
			currScripts += " \r\n                 if (result!=true) {";
			currScripts += " \r\n                           return;";
			currScripts += " \r\n                 } else {";
			
			//把返回值写入指定的控件
			String[] returnedValues ;
			returnedValues = WebUtil.splitTrimmed(mainArea.columns[i].popupValueItemIds,",");
			if (returnedValues.length > 0){
				for(int k2=0;k2<returnedValues.length;k2++){
					// The k2-th target id receives mySubDialog[0][k2+1]. For example,
					// popupValueItemIds "a,b" fills a with element 1 and b with element 2.
					currScripts += " \r\n                           document.getElementsByName('"+returnedValues[k2]+"' )[0].value=mySubDialog[0]["+Integer.toString(k2+1)+"];";
				}
			}

			//结束分支循环
			currScripts += " \r\n                 } ";
			
			//结束函数定义
			
			currScripts += " \r\n} ";

			popupScripts += currScripts + "\r\n\r\n";
		}
		
		return popupScripts;
	}

	/**
	 * Public entry for the editable form. loadBill must have filled the template first.
	 */
	public final String buildFormHtml(HttpServletRequest request) throws Exception{
		String out = "";
		out = renderForm(request);
		return out;
	}


	/**
	 * Public entry for the print view, with the same loadBill requirement as buildFormHtml.
	 */
	public final String buildPrintBody(HttpServletRequest request) throws Exception{
		String out = "";
		out = renderPrintBody(request);
		return out;
	}


	/* 用提供的数据填充主表和各子表的值 */
	public final void fillFromRows(String [][] dbData) throws Exception{
		//处理每个控件的值
		if ( dbData == null ) {throw new Exception("原始信息没有取到，请重试！");}
		//先处理主表部分
		this.mainArea.applyValues(dbData[0]);
		
		if (this.subAreas.length < 1 ) return ;
	
		//先检查行的总数目是不是比模板中的子表张数多
		if ( dbData.length > 1  && ( this.subAreas == null || this.subAreas.length < dbData.length -1)){
			throw new RuntimeException("子表个数不符，此表单定义的子表数为："+this.subAreas.length);
		}
		//处理每条子表记录
		for(int i=1;i<dbData.length;i++){
			this.subAreas[i-1].applyValues(dbData[i]);
		}
		
	}


	/**
	 * Needs both permission arrays to be non-empty. It replaces qxRyCols[0] with "," plus the
	 * current milliseconds plus "," plus a two-digit remainder. For example, qxBmCols[0] "70"
	 * gives 70 % 64 = 6, so the value ends in ",06".
	 */
	public final void generateSequenceToken(){

     //检查存不存在有需要控制的字段，无法生成检验位密串
		if ( qxRyCols == null || qxRyCols.length<1 ) return;
		if ( qxBmCols == null || qxBmCols.length<1 ) return;
		

		
		//生成时间串和校验位
		String[] rows1 = null;
		String operator = "";
		String myId = "";
		String secondKey = String.valueOf(System.currentTimeMillis());
		operator = "," + secondKey;
		secondKey = String.valueOf(WebUtil.parseIntSafe(qxBmCols[0]) % 64);
		
		myId = operator +"," + WebUtil.repeatChar('0', 2 - secondKey.length()) + secondKey;
		
		qxRyCols[0] = myId;
		
	}



	//直接设置主表的某些字段为只读 
	public final void markControlsEnabled(String itemSource){
		if ( WebUtil.isBlank(itemSource)) return;
		
		String[] itemSourceIndex = WebUtil.splitTrimmed(itemSource,",");
		
		for(int i=0;i<itemSourceIndex.length;i++){
			for(int j=0;j<mainArea.columns.length;j++){
				
				//字段名称相同时设置为只读
				if ( this.mainArea.columns[j].itemName.equalsIgnoreCase(itemSourceIndex[i])  ) {
					this.mainArea.columns[j].isReadonly = "1";
				}
			}
			
		}
	}
	
	//直接设置第一个子表的某些字段为只读 
	public final void markSubAreaControlsEnabled(String itemSource){
		if ( WebUtil.isBlank(itemSource)) return;
		if ( subAreas == null || subAreas.length < 1 ) return;
		
		String[] itemSourceIndex = WebUtil.splitTrimmed(itemSource,",");
		
		for(int i=0;i<itemSourceIndex.length;i++){
			for(int j2=0;j2<this.subAreas[0].columns.length;j2++){
				
				//字段名称相同时设置为只读
				if ( this.subAreas[0].columns[j2].itemName.equalsIgnoreCase(itemSourceIndex[i])  ) {
					this.subAreas[0].columns[j2].isReadonly="1";
				}
			}
			
		}
	}

	/**
	 * For each main column naming a changeTargetName, passes its current value and change
	 * parameters to the first column with that itemName. It turns on that target's popup source,
	 * and gives the source the target's optionSourceId as its selectSourceKey. Fewer than two
	 * columns means there is nothing to link.
	 */
	private void syncLinkedControls(){
		if (	this.mainArea == null || this.mainArea.columns.length < 2 ) {return ;}
		BillArea mySubArea = this.mainArea;
		for(int i=0;i<mySubArea.columns.length;i++){
			//找到和此字段有约定联动的被级联目标
			if ( WebUtil.isBlank(mySubArea.columns[i].changeTargetName)) continue ;
			
			for(int j=0;j<mySubArea.columns.length;j++){
  		  //将该联动列的相关的数据传递到被联动的字段中去，如此被联动字段才能起到应有的效果。
  		  if ( !mySubArea.columns[j].itemName.equalsIgnoreCase(mySubArea.columns[i].changeTargetName)){continue ;}
  		  
				mySubArea.columns[j].usePopupSource = true;
				mySubArea.columns[j].popupArgTwo = mySubArea.columns[i].changeParamOne;
				mySubArea.columns[j].popupArgOne = mySubArea.columns[i].value;
				mySubArea.columns[j].popupArgThree = mySubArea.columns[i].changeParamTwo;
				mySubArea.columns[i].selectSourceKey = mySubArea.columns[j].optionSourceId;
				break;
			}
			
		}
		
		}
}
