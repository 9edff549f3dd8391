/*
 * Reads, renders and saves the custom conditions of one warning definition, found by the request's
 * id parameter. buildWarnConditionForm prepares a ListModel and FilterTemplate, pre-fills them
 * from the definition's stored scheme, and writes hidden fields, checkbox rows and filter rows.
 * saveWarnCondition receives that form. It rebuilds the same model and template, turns the posted
 * filter values into one string, and then creates, updates or deletes the xt_list_filter_scheme
 * row. It then writes the flags and checkbox choices to xt_warn_define and clears WarnDefineCache.
 * buildWarnAddPage fills a bill's main area with the table name, list id and order labels before
 * rendering its form.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * 处理自定义预警的自定义预警条件
 *
 */
public final class WarnConditionHandler {
	
	// 保存用户设置的预警条件
	public static String saveWarnCondition(HttpServletRequest request) throws Exception{
		// The same id selects the definition and is returned to the caller.
		String id=request.getParameter("id");
		WarnDefine define = WarnDefineCache.getDefine(id);
		if(define==null)
			throw new Exception("没有查到预警设置信息!");
		
		String modulCode = request.getParameter("modul_id");		
		ListModel model = ConfigCache.getOrCreate(define.tableKey);
		// The model is set up with the same page name as in buildWarnConditionForm, so the
		// template is rebuilt against the model used to render the form.
		model.init("", "", "warn_define_set_warn_condition.jsp", modulCode,	request);
		
		String filterTemplateId=request.getParameter("filtertemplateid");
		// The form builder falls back to a default template, but saving requires the posted
		// template id and throws without it.
		if(WebUtil.isBlank(filterTemplateId))			
			throw new Exception("筛选条件不存在");			
		
		FilterTemplate template=TemplateCache.getTemplate(filterTemplateId);
		template.addItem(model);
		
		// Items are added from the model first, then initItems reads their posted values;
		// defaultValueString joins them into the value stored on the scheme.
		template.initItems(request);		
		String value=template.defaultValueString();
		// specialFlag becomes "1", and is written to xtdszx, when any item with a non-blank first
		// value has type 12 or 13, or has type 61 with "getdate" in its default filter; for
		// example, one type 61 item whose filter contains getdate() sets it. Items with a blank
		// first value never count.
		String specialFlag="0";
		int i;
		FilterTemplateItem item;
		for(i=0;i<template.items.size();i++){
			item=(FilterTemplateItem)template.items.get(i);
			if(WebUtil.isBlank(item.firstValue))
				continue;

			if(item.type.equalsIgnoreCase("12") || item.type.equalsIgnoreCase("13")){
				specialFlag="1";
				break;
			}
			
			if(item.type.equalsIgnoreCase("61")){
				if(item.definition.defaultFilter.indexOf("getdate")>=0){
					specialFlag="1";
					break;
				}				
			}
		}
		
		String sql;
		String cr=" \r\n ";
		// With no scheme and a value, a scheme is created under a new serial id. With a scheme and
		// a value, its default value is updated. With a scheme and no value, the scheme is
		// deleted. With neither, nothing changes.
		if(WebUtil.isBlank(define.defineKey)){
			if(!WebUtil.isBlank(value)){
				define.defineKey=WebUtil.generateSerialId();
				FilterScheme scheme=new FilterScheme(define.defineKey,filterTemplateId,define.modulCode,"0","10000","0","2","admin");
				scheme.listId=define.tableKey;
				scheme.defaultValue=value;
				scheme.save(scheme.listId,"1");				
			}
		}
		else{
			if(!WebUtil.isBlank(value)){
				// The update uses the scheme id held in define.templateDef and also sets its
				// default value in memory.
				FilterScheme scheme=define.templateDef;				
				scheme.defaultValue=value;
				sql="update xt_list_filter_scheme set default_value = '"+WebUtil.escapeSqlQuote(value)+
				    "' where id = '"+WebUtil.escapeSqlQuote(scheme.schemeId)+"'"+cr;
				SqlUpdater.executeUpdate(sql);
			}
			else{
				sql="delete xt_list_filter_scheme  where id = '"+WebUtil.escapeSqlQuote(define.defineKey)+"'";
				SqlUpdater.executeUpdate(sql);
				// Clearing the key makes the xt_warn_define update below write an empty scheme_id.
				define.defineKey="";
			}
		}
		
		// Only checked boxes are posted, so any non-blank value counts as checked and is stored as
		// "1", otherwise "0".
		String sf_xzzx=request.getParameter("sf_xzzx");
		if(!WebUtil.isBlank(sf_xzzx))
			sf_xzzx="1";
		else
			sf_xzzx="0";
		
		String sf_sczx=request.getParameter("sf_sczx");
		if(!WebUtil.isBlank(sf_sczx))
			sf_sczx="1";
		else
			sf_sczx="0";
		
		// yjzxjg is written as this fixed value whatever the request holds.
		String yjzxjg=String.valueOf(5);
		
		// These checkbox group names must match the ones rendered by buildWarnConditionForm.
		String xgrxnrzx = WebUtil.collectCheckboxValues("xgrxnrzx", request);

		String receive_qxz = WebUtil.collectCheckboxValues("receive_qxz", request); 
		
		String receive_special_person_col = WebUtil.collectCheckboxValues("receive_special_person_col", request);

		sql="update xt_warn_define set scheme_id = '"+WebUtil.escapeSqlQuote(define.defineKey)+
		    "' ,sf_xzzx ='"+sf_xzzx+
		    "',sf_sczx='"+sf_sczx+
		    "',xgrxnrzx='"+WebUtil.escapeSqlQuote(xgrxnrzx)+
		    "',xtdszx='"+specialFlag+
		    "',receive_qxz='"+WebUtil.escapeSqlQuote(receive_qxz)+
		    "',receive_special_person_col='"+WebUtil.escapeSqlQuote(receive_special_person_col)+
		    "',yjzxjg='"+yjzxjg+
		    "' where id = '"+WebUtil.escapeSqlQuote(define.defineId)+"'"+cr;
		
		SqlUpdater.executeUpdate(sql);
		
		// The definition object was changed in memory and the tables were updated, so cached
		// definitions are dropped after the write.
		WarnDefineCache.clearCache();
		
		return id;
		
	}
	
	// 用户设置预警的条件
	public static String buildWarnConditionForm(HttpServletRequest request) throws Exception{
		String id=request.getParameter("id");
		WarnDefine define = WarnDefineCache.getDefine(id);
		if(define==null)
			throw new Exception("没有查到预警设置信息!");
				
		String modulCode = request.getParameter("modul_id");		
		ListModel model = ConfigCache.getOrCreate(define.tableKey);
		model.init("", "", "warn_define_set_warn_condition.jsp", modulCode,	request);
		
		String filterTemplateId=request.getParameter("filtertemplateid");
		// Without a posted template id, the stored scheme's template is used, or else tableKey
		// plus "_d"; a tableKey of "orders" gives "orders_d".
		if(WebUtil.isBlank(filterTemplateId)){
			if(define.templateDef==null)
				filterTemplateId=define.tableKey+"_d";
			else
				filterTemplateId=define.templateDef.templateId;
		}			
		
		FilterTemplate template=TemplateCache.getTemplate(filterTemplateId);
		// Stored filter values are applied before the items are added and rendered, so the saved
		// filter shows pre-filled.
		if(define.templateDef!=null)
			template.applyValues(define.templateDef.defaultValue);
		
		template.addItem(model);
		
		String cr=" \r\n ";
		String html="";		
		html+="<table>";
		
		// These hidden fields carry id, modul_id and the template id back to saveWarnCondition,
		// HTML-escaped for the attribute.
		html+="<input name=\"id\" value=\""+escapeHtml(id)+"\" type=\"hidden\">"+cr;
		html+="<input name=\"modul_id\" value=\""+escapeHtml(modulCode)+"\" type=\"hidden\">"+cr;
		html+="<input name=\"filtertemplateid\" value=\""+escapeHtml(filterTemplateId)+"\" type=\"hidden\">"+cr;
		html+="<input name=\"old_filtertemplateid\" value=\""+escapeHtml(filterTemplateId)+"\" type=\"hidden\">"+cr;
		html+="<input name=\"isstandardlist\" value=\"no\" type=\"hidden\">"+cr;
		
		html+="   <tr>"+cr;
		html+="    <td width=\"20%\" align=\"right\" class=\"bill_td_00\"  >预警标题:";
		html+="</td>";
		html+="    <td width=\"80%\" align=\"right\" class=\"bill_td_00\"  >"+define.modulCode;
		html+="</td>";
		html+="   </tr>"+cr;

	// 触发执行
		html+="   <tr>"+cr;
		String addChecked;
		// The sf_xzzx box is checked when define.sortOrder is "1"; the sf_sczx box below uses
		// define.columnNames in the same way.
		if(define.sortOrder.equalsIgnoreCase("1"))
			addChecked=" checked ";
		else
			addChecked=" ";
		html+="    <td width=\"20%\" align=\"right\" class=\"bill_td_00\" >";
		html+="<input name=\"sf_xzzx\" type=\"checkbox\"  value=\"1\" "+addChecked+" >";
		html+="新增执行</td>";
		String deleteChecked;
		if(define.columnNames.equalsIgnoreCase("1") )
			deleteChecked=" checked ";
		else
			deleteChecked=" ";
		html+="    <td width=\"80%\" align=\"left\" class=\"bill_td_01\" >";
		html+="<input name=\"sf_sczx\" type=\"checkbox\"  value=\"1\" "+deleteChecked+" >";
		html+="删除执行</td>";
		html+="   </tr>"+cr;
		
		// 修改如下信息执行
		String[] columns=SqlQuery.queryRows("select colume_name,display_name from xt_tables_define where table_name = '"+WebUtil.escapeSqlQuote(model.tableNames[0])+"' and is_hidden <> '1' order by row_index");
		html+="   <tr>"+cr;
		html+="    <td width=\"20%\" align=\"right\" class=\"bill_td_00\" >修改如下信息执行:";
		html+="</td>";
		html+="    <td width=\"80%\" align=\"right\" class=\"bill_td_01\" colspan=3>";		
		html+=WebUtil.buildCheckboxTable("xgrxnrzx", columns, define.sendStatus, 5);
		html+="</td>";			
		html+="   </tr>"+cr;
		
		//接收岗位
		String[] posts=SqlQuery.queryRows("select id, name from xt_qxz");
		html+="   <tr>"+cr;
		html+="    <td width=\"20%\" align=\"right\" class=\"bill_td_00\" >接收岗位:";
		html+="</td>";
		html+="    <td width=\"80%\" align=\"right\" class=\"bill_td_01\" colspan=3>";		
		html+=WebUtil.buildCheckboxTable("receive_qxz", posts, define.remark, 5);
		html+="</td>";			
		html+="   </tr>"+cr;
		
		//特殊选择的接收人
		String sqlCols = "select table_col_name,item_title from xt_list_item  where list_id = '"+WebUtil.escapeSqlQuote(define.tableKey)+"' and item_option_id in( '001','002','003')";
		String[] coles=SqlQuery.queryRows(sqlCols);
		html+="   <tr>"+cr;
		html+="    <td width=\"20%\" align=\"right\" class=\"bill_td_00\" >特殊指定的接收人:";
		html+="</td>";
		html+="    <td width=\"80%\" align=\"right\" class=\"bill_td_01\" colspan=3>";		
		// The stored excludedFields are joined by commas to mark the boxes already chosen.
		html+=WebUtil.buildCheckboxTable("receive_special_person_col", coles, WebUtil.join(define.excludedFields, ","), 5);
		html+="</td>";			
		html+="   </tr>"+cr;
				
		html+="</table>";
		
		html+="<table>";
		// The template renders the filter rows, and buildSelectHtml supplies the script placed
		// inside the SCRIPT block below.
		html+=template.buildRows(request);
		html+="<br><div align=\"center\"><input type=\"button\" onClick=\"do_set_filter_item()\" value=\"设置筛选项目\"></div>";
		html+="</table>";
		html+="\r\n<SCRIPT LANGUAGE='JavaScript'>";
		html+="\r\n   <!--\r\n";
		
		html+=template.buildSelectHtml(modulCode,request);		
		html+="\r\n    //-->";
		html+="\r\n</SCRIPT>";
		html+=model.buildScript(request);
		
		return html;
		
	}
	
	// 设置预警自定义预警定义页面
	public static String buildWarnAddPage(HttpServletRequest request) throws Exception{	
		
		String listId = request.getParameter("list_id");
		String tableName = request.getParameter("table_name");
		String parameters="";
		
		ListModel model = ConfigCache.getOrCreate(listId);		
		// The model is initialised for the list named by list_id so its order labels can be read.
		model.init(parameters, "", "warn_define_add.jsp", request.getParameter("modul_id"),	request);
		String xtkcythxx=model.getOrderLabels();
		
		String modulCode = ModuleCache.getModuleName(request);
		// The bill is looked up by the module name taken from the request.
		final BillTemplate bill = ObjectCache.get(modulCode, request);
		
		// The values are set before buildFormHtml so the rendered form shows them.
		bill.mainArea.setColumnValue("table_name", tableName);	
		bill.mainArea.setColumnValue("list_id", listId);
		bill.mainArea.setColumnValue("xtkcythxx", xtkcythxx);		
		
		String html="";		
		html+=bill.buildFormHtml(request);
		
		return html;
	}
	
	// 转义写入 HTML 属性值中的特殊字符
	private static String escapeHtml(String value){
		// String.valueOf turns null into "null" instead of throwing; the ampersand is replaced
		// first to avoid double escaping.
		return String.valueOf(value).replace("&","&amp;").replace("\"","&quot;")
				.replace("<","&lt;").replace(">","&gt;").replace("'","&#39;");
	}
	
}
