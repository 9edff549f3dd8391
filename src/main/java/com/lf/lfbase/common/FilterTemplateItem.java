/*
 * Represents one condition of a list filter template: a hot-link item id plus a two-digit type
 * code that selects how the condition is entered, checked, described and turned into SQL. Items
 * are loaded from xt_list_filter_template_sub and linked to their ListFilterItem with
 * bindDefinitions; readFromRequest then fills firstValue and secondValue from inputs named
 * itemId+type+"1" and itemId+type+"2", the same names buildFilterHtml and buildPopupScript write.
 * Most rendering, describing and SQL methods read definition, so bindDefinitions must run first.
 * Multi-value types keep their values joined by BillSettings.nnSeparator.
 */
package com.lf.lfbase.common;

import java.math.BigDecimal;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

final  public class FilterTemplateItem implements Comparable{
	/**
	 * Only id and type are copied; values, definition and sortOrder start fresh.
	 */
	public   FilterTemplateItem copy(){
		FilterTemplateItem item=new FilterTemplateItem(this.itemId,this.type);
		return item;
	}
	/**
	 * Picks a default condition type from the column type.
	 */
	public   FilterTemplateItem(String item_id,String  columnType,boolean is_date_range,boolean is_depart)	{
		itemId=item_id;
		// The date-range flag wins over is_depart, which wins over the column type: 1 and 4 give
		// "32", 2 and 6 give "21", 3 gives "11", 7 gives "61"; other codes leave type null.
		if (is_date_range) {
			this.type="12";
		} else if (is_depart) {
			this.type="41";
		} else if (columnType.equalsIgnoreCase("1")) {
			this.type="32";
		} else if (columnType.equalsIgnoreCase("2")) {
			this.type="21";
		} else if (columnType.equalsIgnoreCase("3")) {
			this.type="11";
		} else if (columnType.equalsIgnoreCase("4")) {
			this.type="32";
		} else if (columnType.equalsIgnoreCase("6")) {
			this.type="21";
		} else if (columnType.equalsIgnoreCase("7")) {
			this.type="61";
		}
		// Example: itemId "amount" with column type "2" gives type "21" and inputs "amount211" and
		// "amount212".
		this.firstInputName=this.itemId+this.type+"1";
		this.secondInputName=this.itemId+this.type+"2";
	}
	/**
	 * Copies the posted inputs into firstValue and secondValue, checking the format for types 12,
	 * 13 and 21 first.
	 */
	public final void readFromRequest(HttpServletRequest request) throws Exception{
		if (WebUtil.isBlank(type)){
			return;
		}
		// Types 12 and 13 need an integer count in the first input; type 21 needs both inputs to
		// pass the float check. Each failure throws with the item's title.
		if (type.equalsIgnoreCase("12")){
			if (!WebUtil.isIntegerString(request.getParameter(firstInputName))){
				throw new Exception(definition.itemTitle+"  筛选条件的格式不正确！");
			}
		}else if (type.equalsIgnoreCase("13")){
			if (!WebUtil.isIntegerString(request.getParameter(firstInputName))){
				throw new Exception(definition.itemTitle+"  筛选条件的格式不正确！");
			}
		}else if (type.equalsIgnoreCase("21")&&(!WebUtil.isFloatString(request.getParameter(firstInputName))
				||!WebUtil.isFloatString(request.getParameter(secondInputName)))){
			throw new Exception(definition.itemTitle+"  筛选条件的格式不正确！");
		}
		// For single-value types a blank input keeps the value already held, so it does not clear
		// a value set earlier, for example by copyValuesFrom.
		if (!type.equalsIgnoreCase("42")&&!type.equalsIgnoreCase("52")){
			String value=request.getParameter(firstInputName);
			if (!WebUtil.isBlank(value)){
				firstValue=value;
			}
			String value2=request.getParameter(secondInputName);
			if (!WebUtil.isBlank(value2)){
				secondValue=value2;
			}
			return;
		}
		// multi-select types join all selected values
		String[] values=request.getParameterValues(firstInputName);
		// A missing parameter leaves the earlier value untouched; for example "a" and "b" become
		// "a", the separator, "b".
		if (values!=null&&values.length>0){
			firstValue=WebUtil.join(values,BillSettings.nnSeparator);
		}
		String[] values2=request.getParameterValues(secondInputName);
		if (values2!=null&&values2.length>0){
			secondValue=WebUtil.join(values2,BillSettings.nnSeparator);
		}
	}
	/**
	 * Builds the HTML text shown for the condition; when nothing is entered the result is "".
	 */
	public final String buildDescription() throws Exception{
		String des="";
		// A ticked default-filter condition is described by its title alone.
		if (type.equalsIgnoreCase("61")){
			if (!WebUtil.isBlank(firstValue)){
				des+=definition.itemTitle;
			}
		}else if (type.equalsIgnoreCase("11")){
			// Ranges describe whichever ends are given; type 21 with firstValue "5" and no second
			// value gives title + "大于等于&nbsp;5".
			if (!WebUtil.isBlank(firstValue)&&!WebUtil.isBlank(secondValue)){
				des+=definition.itemTitle+"&nbsp;:&nbsp;"+htmlEscape(firstValue)+"&nbsp;——&nbsp;"+htmlEscape(secondValue);
			}else if (!WebUtil.isBlank(firstValue)){
				des+=definition.itemTitle+"大于等于&nbsp;"+htmlEscape(firstValue);
			}else if (!WebUtil.isBlank(secondValue)){
				des+=definition.itemTitle+"小于等于&nbsp;"+htmlEscape(secondValue);
			}
		}else if (type.equalsIgnoreCase("12")){
			if (!WebUtil.isBlank(firstValue)){
				if (WebUtil.isBlank(secondValue)){
					// The default unit "1" is written back to secondValue, so buildWhereClause
					// later uses the same unit.
					secondValue="1";
				}
				// The unit code is turned into its text through the lsrqsxlx code table.
				des+=definition.itemTitle+"在&nbsp;"+htmlEscape(firstValue)+OptionService.translateCodes("lsrqsxlx",secondValue);
			}
		}else if (type.equalsIgnoreCase("13")){
			if (!WebUtil.isBlank(firstValue)){
				if (WebUtil.isBlank(secondValue)){
					secondValue="1";
				}
				des+=" 距离"+definition.itemTitle+"&nbsp;"+htmlEscape(firstValue)+OptionService.translateCodes("wlrqsxlx",secondValue);
			}
		}else if (type.equalsIgnoreCase("21")){
			if (!WebUtil.isBlank(firstValue)&&!WebUtil.isBlank(secondValue)){
				des+=definition.itemTitle+"&nbsp;:&nbsp;"+htmlEscape(firstValue)+"&nbsp;——&nbsp;"+htmlEscape(secondValue);
			}else if (!WebUtil.isBlank(firstValue)){
				des+=definition.itemTitle+"大于等于&nbsp;"+htmlEscape(firstValue);
			}else if (!WebUtil.isBlank(secondValue)){
				des+=definition.itemTitle+"小于等于&nbsp;"+htmlEscape(secondValue);
			}
		}else if (type.equalsIgnoreCase("31")){
			if (!WebUtil.isBlank(firstValue)){
				des+=definition.itemTitle+"&nbsp; : &nbsp;"+htmlEscape(firstValue);
			}
		}else if (type.equalsIgnoreCase("32")){
			if (!WebUtil.isBlank(firstValue)){
				des+=definition.itemTitle+"(包含)&nbsp; : &nbsp;"+htmlEscape(firstValue);
			}
		}else if (type.equalsIgnoreCase("41")){
			if (!WebUtil.isBlank(firstValue)){
				// The stored code is shown through the field's option table.
				des+=definition.itemTitle+"&nbsp; : &nbsp;"+OptionService.translateCodes(definition.itemOptionId,firstValue);
			}
		}else if (type.equalsIgnoreCase("42")){
			if (!WebUtil.isBlank(firstValue)){
				// Multi-value types are described from secondValue, the display texts, joined with
				// ";"; firstValue only decides whether anything is shown.
				String[] dess=WebUtil.split(secondValue,BillSettings.nnSeparator);
				des+=definition.itemTitle+"&nbsp; : &nbsp;"+htmlEscape(WebUtil.join(dess,";"));
			}
		}else if (type.equalsIgnoreCase("51")){
			if (!WebUtil.isBlank(firstValue)){
				// The popup's display text is kept in secondValue.
				des+=definition.itemTitle+"&nbsp; : &nbsp;"+htmlEscape(secondValue);
			}
		}else if (type.equalsIgnoreCase("52")&&!WebUtil.isBlank(firstValue)){
			String[] dess=WebUtil.split(secondValue,BillSettings.nnSeparator);
			des+=definition.itemTitle+"&nbsp; : &nbsp;"+htmlEscape(WebUtil.join(dess,";"));
		}
		return des;
	}
	 /**
	  * Takes both raw values from an earlier FilterItem.
	  */
	 public void copyValuesFrom(FilterItem old){
		firstValue= old.value;
		secondValue= old.value2;;
	 }
   /**
    * Links each item to the first hot link with the same id, ignoring case; items with no match
    * keep their current definition.
    */
   public  static void  bindDefinitions(ArrayList _items,ListModel def)	{		
		 for (int i=0;i<_items.size();i++){
			 for (int j=0;j<def.hotLinks.length;j++){
				 if (((FilterTemplateItem)_items.get(i)).itemId.equalsIgnoreCase(def.hotLinks[j].id)){
					 ((FilterTemplateItem)_items.get(i)).definition=def.hotLinks[j];
					 break;
				 }
			 }
		 }
   }
   /**
    * Reads a template's conditions in row_index order; a blank id gives an empty list and every
    * sortOrder stays 0.
    */
   public static ArrayList  loadItems(String templateId) throws Exception{
	     ArrayList  _items=new ArrayList();
	     if (WebUtil.isBlank(templateId)){
	    	 return  _items;
	     }
	     // The template id is quote-escaped; the rows come back as flat id, type pairs.
	     String sql="select xt_list_filter_item_id,type from xt_list_filter_template_sub where template_id = '"+sqlEscape(templateId)+"' ";
	     sql+=" order by row_index";
	     String[] rows=SqlQuery.queryRows(sql);
	     for (int i=0;rows!=null&&i<rows.length/2;i++){
	    	 // The stored type is used as is, through the two-argument constructor.
	    	 FilterTemplateItem item=new FilterTemplateItem(rows[i*2],rows[i*2+1]);
	    	 _items.add(item);
	     }
	     return _items;
   }
   /**
    * Returns "" when the item id, type or template id is blank; each row gets a new serial id and
    * the given row index.
    */
   public final String buildInsertSql(String templateId,int rowIndex){
	     if (!WebUtil.isBlank(itemId)&&!WebUtil.isBlank(type)&&!WebUtil.isBlank(templateId)){
	    	 String sql="insert xt_list_filter_template_sub ( id,template_id,xt_list_filter_item_id,type,row_index  ) values('"
	    			 +WebUtil.generateSerialId()+"','"+sqlEscape(templateId)+"','"+itemId+"','"+type+"' ,"+rowIndex+")";
	    	 return sql;
	     }
	     return "";
   }
   // doubles single quotes so a value stays inside its SQL string literal
   private static String sqlEscape(String value){
	     if (value==null){
	    	 return null;
	     }
	     return value.replace("'","''");
   }
   // renders a numeric filter value as a plain SQL number literal
   private static String sqlNumber(String value){
	     // BigDecimal throws on text that is not a number, so the clause fails instead of carrying
	     // the text into SQL; " 1e3" becomes "1000".
	     return new BigDecimal(value.trim()).toPlainString();
   }
   // encodes a value so it stays plain text inside HTML content or attributes
   private static String htmlEscape(String value){
	     if (value==null){
	    	 return null;
	     }
	     // "&" is replaced first so the entities added by the later replacements are not escaped
	     // again.
	     return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
   }
   /**
    * Ascending by sortOrder, ties broken by comparing the type codes as strings.
    */
   public  int compareTo(Object obj){
	  FilterTemplateItem another=(FilterTemplateItem)obj; 
      if (this.sortOrder==another.sortOrder) {
    	  return this.type.compareTo(another.type);
      }else {
    	  return this.sortOrder-another.sortOrder;
      }
   }
   
	/**
	 * Example: "amount" with type "51" gives inputs "amount511" and "amount512".
	 */
	public FilterTemplateItem(String item_id,String  type) {
		this.itemId=item_id;
		this.type=type;
		this.firstInputName=this.itemId+this.type+"1";
		this.secondInputName=this.itemId+this.type+"2";
	}
	/**
	 * Replaces every exact, case-sensitive occurrence of find; blank source or find returns source
	 * unchanged.
	 */
	private static String replaceAll(String source, String find,String to) {
		if (WebUtil.isBlank(source)||WebUtil.isBlank(find)){
			return source;
		}
		// The scan restarts from the beginning after each replacement, so a replacement equal to
		// find would loop forever; this return prevents that.
		if (find.equalsIgnoreCase(to)) {
			return source;
		}
		String result = source;
		int pos = 0;
		while ((pos = result.indexOf(find)) >= 0) {
			String front=result.substring(0,pos);
			String rear=result.substring(pos+find.length());
			result=front+to+rear;
		}
		return result;
		
	}
	/**
	 * Returns the label cell and input cell for the condition, or "" for an unknown type; every
	 * input uses the names readFromRequest reads.
	 */
	public final String    buildFilterHtml(HttpServletRequest request) throws Exception{
		String html="";
		String newline="  \r\n  ";
		if (type.equalsIgnoreCase("61")){
			html="          <td align=right  class='list_advance_td1'  nowrap>" + definition.itemTitle 
				 + ":</td> \r\n ";
			html+="          <td align=left  class='list_advance_td2' nowrap>"; 
			
			String checked_str=" checked ";
			// The checkbox is ticked when a value is held and posts "1" when ticked.
			if (WebUtil.isBlank(this.firstValue)){ checked_str=" ";}
			html+="<input name=\"" +firstInputName
					+"\" type=\"checkbox\"  value=\"1\" "+ checked_str  
					+" >";
			html+="&nbsp;&nbsp;</td>";
		}else  if (type.equalsIgnoreCase("11")){
			 // Type "3" adds the date check attribute, reg="_date_", to both text boxes.
			 String reg_des = buildRegAttribute("3", definition.itemTitle);
			 html="          <td align=right  class='list_advance_td1'  nowrap>" + definition.itemTitle 
			 + ":</td> \r\n ";
			 html+="          <td align=left  class='list_advance_td2' nowrap>"; 
			 html+="<input name=\"" + this.firstInputName + "\" type=\"text\" " + reg_des + " value=\"" +  htmlEscape(this.firstValue) + "\" size=9>";
			 html+="<a href='#' onclick='doSelectCalendar(\"" + this.firstInputName + "\")'>选择</a>" + "&nbsp;——&nbsp;";
			 html+="<input name=\"" + this.secondInputName + "\" type=\"text\" " + reg_des + " value=\"" +  htmlEscape(this.secondValue) + "\"  size=9>";
			 html+="<a href='#' onclick='doSelectCalendar(\"" + this.secondInputName + "\")'>选择</a>" ;
			 html+="</td>";
		}else  if (type.equalsIgnoreCase("12")){
			 String reg_des = buildRegAttribute("6", definition.itemTitle);
			 html="          <td align=right  class='list_advance_td1'  nowrap>" + definition.itemTitle +"(在):</td> \r\n ";
			 html+="          <td align=left  class='list_advance_td2' nowrap>"; 
			 html+="<input name=\"" + this.firstInputName + "\" type=\"text\" " + reg_des + " value=\"" +  htmlEscape(this.firstValue) + "\" size=9>";
			 html+="<select name=\"" + this.secondInputName + "\">"; 
			 // The default unit is written back here too, so the form and later SQL agree.
			 if (WebUtil.isBlank(secondValue)){
				 secondValue="1";
			 }
			 html+=OptionService.buildSelectOptions("lsrqsxlx",secondValue,request);
			 html+="</select>"; 
			 html+="</td>";
		}else  if (type.equalsIgnoreCase("13")){
			 String reg_des = buildRegAttribute("6", definition.itemTitle);
			 html="          <td align=right  class='list_advance_td1'  nowrap>(距离)" + definition.itemTitle + ":</td> \r\n ";
			 html+="          <td align=left  class='list_advance_td2' nowrap>";
			 html+="<input name=\"" + this.firstInputName + "\" type=\"text\" " + reg_des + " value=\"" +  htmlEscape(this.firstValue) + "\" size=9>";
			 html+="<select name=\"" + this.secondInputName + "\">"; 
			 if (WebUtil.isBlank(secondValue)){
				 secondValue="1";
			 }
			 html+=OptionService.buildSelectOptions("wlrqsxlx",secondValue,request);
			 html+="</select>"; 
			 html+="</td>";
		}else  if (type.equalsIgnoreCase("21")){
			 String reg_des = buildRegAttribute("2", definition.itemTitle);
			 html="          <td align=right  class='list_advance_td1'  nowrap>" +definition.itemTitle+":</td> \r\n ";
			 html+="          <td align=left  class='list_advance_td2'  nowrap>"; 
			 html+="<input name=\"" + this.firstInputName + "\" type=\"text\" " + reg_des + " value=\"" +  htmlEscape(this.firstValue) + "\" size=9>" ; 
			 html+="&nbsp;——&nbsp;";
			 html+="<input name=\"" + this.secondInputName + "\" type=\"text\" "     + reg_des  + " value=\"" +  htmlEscape(this.secondValue) + "\" size=9>"; 
			 html+="</td>";
		}else  if (type.equalsIgnoreCase("31")){
			 String reg_des = "";
			 html="          <td align=right  class='list_advance_td1'  nowrap>" + definition.itemTitle + ":</td> \r\n ";
			 html+="          <td align=left  class='list_advance_td2' nowrap>";
			 html+="<input name=\"" +firstInputName+"\" type=\"text\" " + reg_des + " value=\"" +  htmlEscape(this.firstValue) + "\" size=25>"; 
			 html+="</td>";
		}else  if (type.equalsIgnoreCase("32")){
			 String reg_des = "";
			 html="          <td align=right  class='list_advance_td1'  nowrap>" + definition.itemTitle+ "(包含)" + ":</td> \r\n ";
			 html+="          <td align=left  class='list_advance_td2' nowrap>";
			 html+="<input name=\"" +firstInputName+"\" type=\"text\" " + reg_des + " value=\"" +  htmlEscape(this.firstValue) + "\" size=25>"; 
			 html+="</td>";
		}else  if (type.equalsIgnoreCase("41")){
			 html="          <td align=right  class='list_advance_td1'  nowrap>" + definition.itemTitle+ ":</td> \r\n ";
			 html+="          <td align=left  class='list_advance_td2' nowrap>";
			 html+="<select name=\"" +firstInputName+"\"  >"; 
			 html+=OptionService.buildSelectOptions(definition.itemOptionId, this.firstValue, request);	
			 html+="</select>";
			 html+="</td>";			 
		}else  if (type.equalsIgnoreCase("51")){
			 String reg_des = "";
			 html="          <td align=right  class='list_advance_td1'  nowrap>" + definition.itemTitle + ":</td> \r\n ";
			 html+="          <td align=left  class='list_advance_td2' nowrap>";
			 // The code is kept in the hidden first input and the text in the read-only second
			 // input; both are filled by the _doSelect_ function from buildPopupScript.
			 html+="<input name=\"" +firstInputName+"\" type=\"hidden\" " + reg_des + " value=\"" +  htmlEscape(this.firstValue) + "\" size=9>"; 
			 html+="<input name=\"" +secondInputName+"\" type=\"text\" " + reg_des + " value=\"" +  htmlEscape(this.secondValue) + "\" size=9  readonly >"; 
		     html+="<a href=# onClick=_doSelect_"+this.itemId+"()>选择</a>";     
		     html+="</td>";
		}else if (type.equalsIgnoreCase("52")){
			// For type 52 the first list, holding the codes, is hidden and the second list shows
			// the texts.
			html="          <td  colspan='2'  align=right  class='list_advance_td1'  nowrap>"+newline;
			html+="<table   class='list_advance_select_table'  table-layout:fixed border='1' borderColor='#ffffff' borderColorLight='#333333' cellpadding='0' cellspacing='0' >";
			html+=newline+"  <tr>";
			html+=newline+"    <td   align=right  class='list_advance_select_value_td'>";
			html+=definition.itemTitle+":&nbsp;&nbsp;";
			html+=newline+"    </td>";
			html+=newline+"    <td  align=right  class='list_advance_select_value_td'>";
			// [0] holds code-valued options and [1] text-valued options, in the same order.
			String[] lsslt=buildOptionPairs();
			html+=newline+"    \t\t<select name='"+this.firstInputName+"' size='5'  multiple  style='visibility:hidden' >";
			html+=newline+lsslt[0];
			html+=newline+"    \t\t</select>";
			html+=newline+"    \t\t<select name='"+this.secondInputName+"' size='5'  multiple  style=width:300px >";
			html+=newline+lsslt[1];
			html+=newline+"    \t\t</select>"; 
			html+=newline+"    </td>";
			html+=newline+"    <td align=center  class='list_advance_select_title_td'>";
			html+=newline+"    \t<input type='button' value='  选择  ' name='sel' onClick='_doSelect_"+this.itemId+"()'><br>";
			// The delete button receives the visible list first, then the hidden one, so both
			// lists lose the same entries.
			html+=newline+"       <input type='button' value='  删除  ' name='del' onClick='deleteSelectItemOptionAndHidSameTime(form1."+this.secondInputName+",form1."+this.firstInputName+")'><br>";
			html+=newline+"    </td>";
			html+=newline+" </tr>";
			html+=newline+" </table>";
		    html+="</td>";
		}else if (type.equalsIgnoreCase("42")){
			// Type 42 is the mirror image: the first list is visible and the second, holding the
			// texts, is hidden.
			html="          <td  colspan='2'  align=right  class='list_advance_td1'  nowrap>"+newline;
			html+="<table   class='list_advance_select_table'  table-layout:fixed border='1' borderColor='#ffffff' borderColorLight='#333333' cellpadding='0' cellspacing='0' >";
			html+=newline+"  <tr>";
			html+=newline+"    <td   align=right  class='list_advance_select_value_td'>";
			html+=definition.itemTitle+":&nbsp;&nbsp;";
			html+=newline+"    </td>";
			html+=newline+"    <td  align=right  class='list_advance_select_value_td'>";
			String[] lsslt=buildOptionPairs();
			html+=newline+"    \t\t<select name='"+this.firstInputName+"' size='5'  multiple style=width:300px>";
			html+=newline+lsslt[0];
			html+=newline+"    \t\t</select>";
			html+=newline+"    \t\t<select name='"+this.secondInputName+"' size='5'  multiple style='visibility:hidden' >";
			html+=newline+lsslt[1];
			html+=newline+"    \t\t</select>"; 
			html+=newline+"    </td>";
			html+=newline+"    <td align=center  class='list_advance_select_title_td'>";
			html+=newline+"    \t<input type='button' value='  选择  ' name='sel' onClick='_doSelect_"+this.itemId+"()'><br>";
			html+=newline+"       <input type='button' value='  删除  ' name='del' onClick='deleteSelectItemOptionAndHidSameTime(form1."+this.firstInputName+",form1."+this.secondInputName+")'><br>";
			html+=newline+"    </td>";
			html+=newline+" </tr>";
			html+=newline+" </table>";
		    html+="</td>";
	    }
		return html;

	}
	/**
	 * Rebuilds the two option lists from the joined values so selections survive a page reload.
	 */
	private String[] buildOptionPairs(){
		String value_list="";
		String des_list="";
		String newline="\r\n";
		if (!WebUtil.isBlank(this.firstValue)&&!WebUtil.isBlank(this.secondValue)
				){
			String[] values=WebUtil.split(this.firstValue,BillSettings.nnSeparator);
			String[] dess=WebUtil.split(this.secondValue,BillSettings.nnSeparator);
			// Only when codes and texts have the same count are options built; otherwise both
			// lists stay empty. Example: codes "a","b" with texts "A","B" give two options in each
			// list.
			if (values.length==dess.length){
				for (int i=0;i<values.length;i++){
					value_list+=newline+("<option value=\""+htmlEscape(values[i])+"\" >"+htmlEscape(dess[i])+"</option>");
					des_list+=newline+("<option value=\""+htmlEscape(dess[i])+"\" >"+htmlEscape(dess[i])+"</option>");
				}
			}
		}
		String[] out=new String[2];
		out[0]=value_list;
		out[1]=des_list;
		return out;
	}

	/**
	 * Maps a field type to the form-check attribute: 2 gives "_real_", 3 "_date_", 6 "_int_"; 1, 4
	 * and unknown types give no attribute. ("2", "Price") gives reg="_real_" regName="Price".
	 */
	private static String buildRegAttribute(String field_type,String field_descr)	{
		String regtype = null;
		if (field_type.equalsIgnoreCase("1")) {
			 regtype = "";
		} else if (field_type.equalsIgnoreCase("2")) {
			 regtype = "_real_";
		} else if (field_type.equalsIgnoreCase("3")) {
			 regtype = "_date_";
		} else if (field_type.equalsIgnoreCase("4")) {
			 regtype = "";
		} else if (field_type.equalsIgnoreCase("6")) {
			 regtype = "_int_";
		}
		if (WebUtil.isBlank(regtype)) {
			return "";
		}
		String s = " reg=\"" + regtype + "\" regName=\"" + field_descr + "\"";
		return s;
	}
	/**
	 * Fills the getuserid and getuserbm placeholders of a default filter with the user's id and
	 * name.
	 */
	public static String replaceUserPlaceholders(String source,UserLogin user){
		String result=source;
		// A blank source yields "" and a null user leaves the text unchanged.
		if (WebUtil.isBlank(source)){
			return "";
		}
		if (user==null){
			return result;
		}
		// The values are quote-escaped because the placeholders sit inside SQL string literals.
		result=replaceAll(result, "getuserid", sqlEscape(user.userId));
		result=replaceAll(result, "getuserbm", sqlEscape(user.userName));
		return result;
	}
	/**
	 * Returns one WHERE fragment without a leading "and", or "" when no value is entered.
	 */
	public String buildWhereClause(UserLogin user) throws Exception	{
		String w = "";
		// A ticked default-filter condition uses the column's defaultFilter text.
		if (type.equalsIgnoreCase("61")) {
			if (!WebUtil.isBlank(firstValue)) {
				String sql = definition.defaultFilter;
				if (user != null) {
					sql = replaceUserPlaceholders(sql, user);
				} else if (sql.indexOf("getuserid") >=0 
						|| sql.indexOf("getuserbm") >=0)	{
					// With no user, a filter that still has placeholders is dropped rather than
					// run with them unfilled.
					return "";
				}
				w = sql;
			}
			return w;
		}
		// Compares the first ten characters of the column as text against the quoted bounds; both
		// ends present are joined with "and".
		if (type.equalsIgnoreCase("11")) {
			if (!WebUtil.isBlank(firstValue))
				w = w + " substring(" + definition.tableName + "."
						+ definition.tableColName + ",1,10) >= '" + sqlEscape(firstValue)
						+ "'";
			if (!WebUtil.isBlank(secondValue)) {
				if (!WebUtil.isBlank(w)){
					w = w + " and ";
				}
				w = w + " substring(" + definition.tableName + "."
						+ definition.tableColName + ",1,10) <= '" + sqlEscape(secondValue)
						+ "'";
			}
		} else if (type.equalsIgnoreCase("12")) {
			if (!WebUtil.isBlank(firstValue)) {
				// The count is parsed to an int and printed again, so only a number reaches the
				// SQL.
				int t = WebUtil.parseIntSafe(firstValue);
				String value_str = String.valueOf(t);
				String s = secondValue;
				if (WebUtil.isBlank(s))	{
					s = "1";
				}
				// Units 1/2 are days, 3/4 weeks, 5/6 months, 7/8 years; odd codes mean within
				// (<=), even codes beyond (>). firstValue "7" with unit "1" gives "datediff (dd,
				// substring(t.c,1,10),getdate())<=7". An unknown unit yields "".
				if (s.equalsIgnoreCase("1")) {
					w = w + " datediff (dd, substring(" + definition.tableName
							+ "." + definition.tableColName
							+ ",1,10),getdate())<=" + value_str;
				} else if (s.equalsIgnoreCase("2")) {
					w = w + " datediff (dd, substring(" + definition.tableName
							+ "." + definition.tableColName
							+ ",1,10),getdate())>" + value_str;
				} else if (s.equalsIgnoreCase("3")) {
					w = w + " datediff (ww,substring(" + definition.tableName
							+ "." + definition.tableColName
							+ ",1,10),getdate())<=" + value_str;
				} else if (s.equalsIgnoreCase("4")) {
					w = w + " datediff (ww,substring(" + definition.tableName
							+ "." + definition.tableColName
							+ ",1,10),getdate())>" + value_str;
				} else if (s.equalsIgnoreCase("5")) {
					w = w + " datediff (mm,substring(" + definition.tableName
							+ "." + definition.tableColName
							+ ",1,10),getdate())<=" + value_str;
				} else if (s.equalsIgnoreCase("6")) {
					w = w + " datediff (mm,substring(" + definition.tableName
							+ "." + definition.tableColName
							+ ",1,10),getdate())>" + value_str;
				} else if (s.equalsIgnoreCase("7")) {
					w = w + " datediff (yy,substring(" + definition.tableName
							+ "." + definition.tableColName
							+ ",1,10),getdate())<=" + value_str;
				} else if (s.equalsIgnoreCase("8")) {
					w = w + " datediff (yy,substring(" + definition.tableName
							+ "." + definition.tableColName
							+ ",1,10),getdate())>" + value_str;
				}
			}
		} else if (type.equalsIgnoreCase("13")) {
			// Same units as type 12 with the datediff arguments swapped, measuring from now
			// forward to the column's date.
			if (!WebUtil.isBlank(firstValue)) {
				int t = WebUtil.parseIntSafe(firstValue);
				String value_str = String.valueOf(t);
				String s = secondValue;
				if (WebUtil.isBlank(s))	{
					s = "1";
				}
				if (s.equalsIgnoreCase("1")) {
					w = w + " datediff (dd,getdate(),substring("
							+ definition.tableName + "." + definition.tableColName
							+ ",1,10))<=" + value_str;
				} else if (s.equalsIgnoreCase("2")) {
					w = w + " datediff (dd,getdate(),substring("
							+ definition.tableName + "." + definition.tableColName
							+ ",1,10))>" + value_str;
				} else if (s.equalsIgnoreCase("3")) {
					w = w + " datediff (ww,getdate(),substring("
							+ definition.tableName + "." + definition.tableColName
							+ ",1,10))<=" + value_str;
				} else if (s.equalsIgnoreCase("4")) {
					w = w + " datediff (ww,getdate(),substring("
							+ definition.tableName + "." + definition.tableColName
							+ ",1,10))>" + value_str;
				} else if (s.equalsIgnoreCase("5")) {
					w = w + " datediff (mm,getdate(),substring("
							+ definition.tableName + "." + definition.tableColName
							+ ",1,10))<=" + value_str;
				} else if (s.equalsIgnoreCase("6")) {
					w = w + " datediff (mm,getdate(),substring("
							+ definition.tableName + "." + definition.tableColName
							+ ",1,10))>" + value_str;
				} else if (s.equalsIgnoreCase("7")) {
					w = w + " datediff (yy,getdate(),substring("
							+ definition.tableName + "." + definition.tableColName
							+ ",1,10))<=" + value_str;
				} else if (s.equalsIgnoreCase("8")) {
					w = w + " datediff (yy,getdate(),substring("
							+ definition.tableName + "." + definition.tableColName
							+ ",1,10))>" + value_str;
				}
			}
		} else if (type.equalsIgnoreCase("21")) {
			// Numeric bounds go through sqlNumber and are written unquoted.
			if (!WebUtil.isBlank(firstValue))
				w = w + " " + definition.tableName + "."
						+ definition.tableColName + " >= " + sqlNumber(firstValue) + " ";
			if (!WebUtil.isBlank(secondValue)) {
				if (!WebUtil.isBlank(w))
					w = w + " and ";
				w = w + " " + definition.tableName + "."
						+ definition.tableColName + " <= " + sqlNumber(secondValue) + "";
			}
		} else if (type.equalsIgnoreCase("31")) {
			// Exact match on the quote-escaped value.
			if (!WebUtil.isBlank(firstValue))
				w = w + " " + definition.tableName + "."
						+ definition.tableColName + " ='" + sqlEscape(firstValue) + "' ";
		} else if (type.equalsIgnoreCase("32")) {
			// Substring match: "ab" gives like '%ab%'.
			if (!WebUtil.isBlank(firstValue))
				w = w + " " + definition.tableName + "."
						+ definition.tableColName + " like '%" + sqlEscape(firstValue)
						+ "%' ";
		} else if (type.equalsIgnoreCase("41")) {
			if (!WebUtil.isBlank(firstValue)) {
				OptionSource os = OptionService.getOptionSource(definition.itemOptionId);
				// An option source with optionType "2" matches by code prefix (like 'v%'); any
				// other source, or none, matches exactly.
				if (os != null && os.optionType.equalsIgnoreCase("2")) {
					w = w + " " + definition.tableName + "."
							+ definition.tableColName + " like '" + sqlEscape(firstValue)
							+ "%' ";
				} else {
					w = w + " " + definition.tableName + "."
							+ definition.tableColName + " = '" + sqlEscape(firstValue)
							+ "' ";
				}	
			}
		}else if (type.equalsIgnoreCase("42")) {
		    	// Each selected code becomes one term, using the same prefix rule as type 41.
		    	if (!WebUtil.isBlank(firstValue)) {
		    		OptionSource os = OptionService.getOptionSource(definition.itemOptionId);
		    		String lss[] = WebUtil.split(this.firstValue, BillSettings.nnSeparator);                                              
		    		for (int i = 0; i < lss.length; i++) {
		    			if (i > 0) {
		    				w = w + " or ";
		    			}
		    			if (os != null && os.optionType.equalsIgnoreCase("2")) {
							w = w + " " + definition.tableName + "."
									+ definition.tableColName + " like '" + sqlEscape(lss[i])
									+ "%' ";
						} else {
							w = w + " " + definition.tableName + "."
									+ definition.tableColName + " = '" + sqlEscape(lss[i])
									+ "' ";
						}
		    		}
		    		// The parentheses keep the "or" terms together when this fragment is combined
		    		// with others.
		    		w = " (" + w + ") ";
		    	}
		}else if (type.equalsIgnoreCase("51")) {
			if (!WebUtil.isBlank(firstValue)) {
				w = w + " " + definition.tableName + "." + definition.tableColName + " ='" + sqlEscape(firstValue) + "' ";
			}
		}else if (type.equalsIgnoreCase("52")) {
		    	// Codes "a" and "b" give "t.c in ('a','b')".
		    	if (!WebUtil.isBlank(firstValue)){
		    		String lss[] = WebUtil.split(this.firstValue, BillSettings.nnSeparator); 
		    		String value_list="";
		    		for (int i = 0; i < lss.length; i++) {
		    			if (i > 0) {
		    				value_list += ",";
		    			}
		    			value_list += "'"+sqlEscape(lss[i])+"'";
		    		}
		    		w += " " + definition.tableName + "." + definition.tableColName + " in (" +value_list+")";
		    	}
		}	
		return w;

	}
	
	
	
	
	/**
	 * Two-digit condition code that selects the input, description and SQL form.
	 */
	public String type;
	
	/**
	 * Input names derived from itemId and type by the constructors.
	 */
	public String firstInputName;
	public String secondInputName;
	/**
	 * Default "" so the description and SQL methods can test them without a null check.
	 */
	public String firstValue ="";
	public String secondValue="";
	public String itemId;	
	/**
	 * The hot link this condition filters on, set by bindDefinitions.
	 */
	public ListFilterItem definition;
	/**
	 * Position used by compareTo; 0 unless set by the caller.
	 */
	public int    sortOrder;
	
/**
 * Writes the JavaScript function _doSelect_<itemId> for popup and multi-select types, or "" for
 * other types or when the popup or option id is missing.
 */
public final String buildPopupScript(String modulId,HttpServletRequest request) throws Exception{
	if ((this.type.equalsIgnoreCase("51"))){
		// A missing popup id prints a message and yields no script.
		if (definition==null||WebUtil.isBlank(definition.itemPopupId)){
			System.out.println("的弹出定义缺少弹出窗口id");
			return "";
		}
		Popup p= PopupBuilder.getPopupSpec(definition.itemPopupId, request);
		String nn="\r\n";
		String js="";
		// The modal dialog fills mySubDialog; nothing is copied back unless it returns true.
		js+=" \r\nfunction _doSelect_"+this.itemId+"() { ";
		js+=" \r\n                 var  mySubDialog = new Array(1);";
		js+=" \r\n                 var  idValue='';";
		js+=" \r\n                 result=showModalDialog(";
		js+="'/emadmin/shared/popwindow.jsp?bringinitems=";
		js+=definition.popupValueIndex+"&popid="+definition.itemPopupId;
		js+="&modul_id="+modulId+"&keywords=' + idValue";
		js+=", mySubDialog,\""+p.windowFeatures+"\");";
		js+=" \r\n                 if (result!=true) {";
		js+=" \r\n                           return;";
		js+=" \r\n                 } else {";
		// Single choice copies dialog slots 1 and 2 into the two inputs that buildFilterHtml
		// writes for type 51.
		js+=" \r\n                           document.getElementsByName('"+this.firstInputName+"' )[0].value=mySubDialog[0][1];";
		js+=" \r\n                           document.getElementsByName('"+this.secondInputName+"' )[0].value=mySubDialog[0][2];";
		js+=" \r\n                 } ";
		js+=" \r\n} ";
		js+=nn+nn;
		return js;
	}else if ((this.type.equalsIgnoreCase("52"))) {
			if (WebUtil.isBlank(definition.itemPopupId)){
				System.out.println("的弹出定义缺少弹出窗口id");
				return "";
			}
			Popup p= PopupBuilder.getPopupSpec(definition.itemPopupId, request);
			String nn="\r\n";
			String js="";
			js+=" \r\nfunction _doSelect_"+this.itemId+"() { ";
			js+=" \r\n                 var  mySubDialog = new Array(1);";
			js+=" \r\n                 var  idValue='';";
			js+=" \r\n                 result=showModalDialog(";
			// Type 52 uses the multi-select page with the popup's window features.
			js+="'/emadmin/shared/multipopwindow.jsp?bringinitems=";
			js+=definition.popupValueIndex+"&popid="+definition.itemPopupId;
			js+="&modul_id="+modulId+"&keywords=' + idValue";
			js+=", mySubDialog,\""+p.windowFeatures+"\");";
			js+=" \r\n                 if (result!=true) {";
			js+=" \r\n                           return;";
			js+=" \r\n                 } else {";
			// Slot 0 holds the count; item i is read from slots i*2+1 and i*2+2 and added to both
			// lists together.
			js+=" \r\n                    for (i=0;i<mySubDialog[0][0];i++){";
			js+= " \r\n  addSelectOptionAndHidSameTime(form1."+this.firstInputName+",form1."+this.secondInputName+",mySubDialog[0][i*2+2],mySubDialog[0][i*2+1]);";
		    js+=" \r\n                    }";
			js+=" \r\n                 } ";
			js+=" \r\n} ";
			js+=nn+nn;
			return js;
	}else if ((this.type.equalsIgnoreCase("42"))) {
		// Type 42 builds its popup id from the option id and passes no window features.
		String optionId=this.definition.itemOptionId;
		if (WebUtil.isBlank(optionId)){
			System.out.println("缺少选项id");
			return "";
		}
		
		String nn="\r\n";
		String js="";
		js+=" \r\nfunction _doSelect_"+this.itemId+"() { ";
		js+=" \r\n                 var  mySubDialog = new Array(1);";
		js+=" \r\n                 var  idValue='';";
		js+=" \r\n                 result=showModalDialog(";
		js+="'/emadmin/shared/multipopwindow.jsp?&popid=windicsrc_"+optionId;
		js+="&modul_id="+modulId+"&keywords=null'";
		js+=", mySubDialog,\"\");";
		js+=" \r\n                 if (result!=true) {";
		js+=" \r\n                           return;";
		js+=" \r\n                 } else {";
		js+=" \r\n                    for (i=0;i<mySubDialog[0][0];i++){";
		js+= " \r\n  addSelectOptionAndHidSameTime(form1."+this.firstInputName+",form1."+this.secondInputName+",mySubDialog[0][i*2+2],mySubDialog[0][i*2+1]);";
	    js+=" \r\n                    }";
		js+=" \r\n                 } ";
		js+=" \r\n} ";
		js+=nn+nn;
		return js;
}
return "";

}	
}
