/*
 * Models one column setting of a list screen as a row of xt_list_item, plus the value it currently
 * holds and the group it was loaded for. loadItems reads every row for a list id and builds one
 * object per row, ordered by row_index. It also records the primary-key column on the ListModel.
 * Afterwards applyColumnOrder can hide and reorder items against a user's column choice, which
 * loadSelectedColumns and saveSelectedColumns keep in xt_list_user_select_item. The static finders
 * look items up by id, table and column, and formatValue turns a raw value into display text,
 * translating option codes. buildInsertScript writes an item back out as a delete-then-insert
 * script.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.Collections;

/**
 * <p>列表字段设置对象</p>
 * <p>本对象属性如下：</p>
 * 1. xt_list_item 中的各字段<br>
 * 2. 本字段在列表中的key(userKey)<br>
 * 3. 字段当前值<br>
 * <p>可以由特定方法生成针对某一列表的本对象列表,该列表可以方便各个显示函数调用.</p> 
 * <p>本对象列表可以实现<ul>
 * <li>按照列名或字段显示项名取得本对象的功能 </li>
 * <li>根据设置修改各字段属性</li>
 * </ul></p>
 */
public final class ListItem implements Comparable {

    /**
     * 比较方法(用于ArrayList的Collections.sort())
     * @param o Object
     * @return int
     */
    public final int compareTo(Object o){
    	// Sorts by rowIndex ascending; applyColumnOrder relies on this through Collections.sort.
    	ListItem item=(ListItem)o;
    	return rowIndex-item.rowIndex;
    }


    /**
     * 本方法将列表按所输入的数组顺序排列，数组中置前显示其他置后，数组中没出现的字段被隐藏<br>
     * 可用于在列表中自助设定显示的列和排列顺序<br>
     * @param list  列表字段列表
     * @param colName 显示用的列名数组
     * @throws Exception
     */
  public static void applyColumnOrder(ArrayList list,String[] colName)throws Exception{
  	if(colName==null)return;
  	// Every item is first hidden and pushed past the listed positions. Example: three names give
  	// edge 6, so an item at rowIndex 0 moves to 6, while matched items are later set to 0–2 and
  	// therefore sort ahead of every unmatched one.
  	int edge=2*colName.length;
  	for(int i=0;i<list.size();i++){
		((ListItem)list.get(i)).hidden="1";
		((ListItem)list.get(i)).rowIndex+=edge;  //循环一遍,将所有未select的放到数组尾部
  	}
  	for(int j=0;j<colName.length;j++){
  		for(int i=0;i<list.size();i++){
  			ListItem item=(ListItem)list.get(i);
  			// Matching ignores case and accepts either the item id or the column name; only the
  			// first matching item takes each position, and names that match nothing are skipped.
  			if(!(colName[j].equalsIgnoreCase(item.itemId)||colName[j].equalsIgnoreCase(item.columnName)))continue;
  			//当itemId或列名一致时用该条记录属性代替
  			item.hidden="0";
  			item.rowIndex=j;
  			break;
  		}
  	}
  	// Unmatched items keep their original relative order after the sort, because they were all
  	// shifted by the same edge.
  	Collections.sort(list);  //再做一次排序,仅由列表中selected的列拿顺序
  }


    /**
     * 由表名及字段名在本属性列表中查找一个字段
     * @param list  列表字段列表
     * @param tableName  所以查找的表名
     * @param columnName 所以查找的字段名
     * @return ListItem 找到的属性字段
     */
    public static ListItem findByTableColumn(ArrayList list,String tableName,String columnName){
    	for(int i=0;i<list.size();i++){
    		// Both table and column must match, ignoring case; the first match is returned, or
    		// null if there is none.
    		if(((ListItem)list.get(i)).tableName.equalsIgnoreCase(tableName)&&((ListItem)list.get(i)).columnName.equalsIgnoreCase(columnName)){
    			return (ListItem)list.get(i);
    		}
    	}
    	return null;
    }


    /**
     * 由xt_list_item中entryCode在本属性列表中查找一个字段
     * @param list  列表字段列表
     * @param entryCode  所以查找代码
     * @return ListItem 找到的字段属性
     */
    public static ListItem findById(ArrayList list,String entryCode){
      for(int i=0;i<list.size();i++){
        // Returns the first item whose itemId equals entryCode, ignoring case, or null.
        if(((ListItem)list.get(i)).itemId.equalsIgnoreCase(entryCode))
          return (ListItem)list.get(i);
      }
      return null;
    }

    /**
     * 复制本对象
     * @return ListItem
     */ 
    public final ListItem copy(){
      // Copies every setting field, but not value, so the copy starts with a null value.
      ListItem newListItem=new ListItem();
      newListItem.itemId=this.itemId;
      newListItem.listId=this.listId;
      newListItem.rowIndex=this.rowIndex;
      newListItem.itemType=this.itemType;
      newListItem.tableName=this.tableName;
      newListItem.columnName=this.columnName;
      newListItem.title=this.title;
      newListItem.functionName=this.functionName;
      newListItem.primaryKey=this.primaryKey;
      newListItem.hidden=this.hidden;
      newListItem.nowrap=this.nowrap;
      newListItem.width=this.width;
      newListItem.otherProperty=this.otherProperty;
      newListItem.dataType=this.dataType;
      newListItem.optionId = this.optionId;
      newListItem.requiredSum=this.requiredSum;
      newListItem.userKey=this.userKey;
      newListItem.decimalNum=this.decimalNum;
      return newListItem;
    }

    /**
     * 生成该对象的xt_list_item删除/插入语句
     * @return String
     */
    public final String buildInsertScript(){
    	String ddlString="";
    	String split="\r\n";
    	// The script holds two CRLF-terminated statements: a delete by id, then a full insert, so
    	// running it replaces any existing row with the same id.
    	String delSql="delete xt_list_item where id = '"+sqlText(itemId)+"'";
    	ddlString+=delSql+split;
      String insSql="insert into xt_list_item"+
	  " ("+
      "id               ,"+
      "list_id          ,"+
      "row_index        ,"+
      "item_type        ,"+
      "table_name       ,"+
      "table_col_name   ,"+
      "item_title       ,"+
      "function_name    ,"+
      "is_primary_key   ,"+
      "is_hidden        ,"+
      "is_nowrap        ,"+
      "item_width       ,"+
      "other_property   ,"+
      "item_data_type   ,"+
      "item_option_id   ,"+
      "is_required_sum  ,"+
      "decimal_num  "+
      ")"+
	  "values"+
	  "("+
      "'"+sqlText(itemId)+"',"+
      "'"+sqlText(this.listId)+"',"+
      "'"+this.rowIndex+"',"+
      "'"+sqlText(this.itemType)+"',"+
      "'"+sqlText(this.tableName)+"',"+
      "'"+sqlText(this.columnName)+"',"+
      "'"+ com.lf.lfbase.util.WebUtil.escapeSqlQuote(title)+"',"+
      "'"+sqlText(this.functionName)+"',"+
      "'"+sqlText(this.primaryKey)+"',"+
      "'"+sqlText(this.hidden)+"',"+
      "'"+sqlText(this.nowrap)+"',"+
      "'"+sqlText(this.width)+"',"+
      "'"+sqlText(this.otherProperty)+"',"+
      "'"+sqlText(this.dataType)+"',"+
      "'"+sqlText(this.optionId)+"',"+
      "'"+sqlText(this.requiredSum)+"',"+
      "'"+this.decimalNum+"'"+
	  ")";
      ddlString=ddlString+insSql+split;
      return ddlString;
    }

    private static String sqlText(String s){
      // A null field is written as the text null, and since the caller wraps it in quotes it is
      // stored as the string 'null'.
      return s==null?"null":com.lf.lfbase.util.WebUtil.escapeSqlQuote(s);
    }



    public int decimalNum;
    //专用于由输入数组生成本属性列表
    private void fillFromRow(String[] rows){
    	// n shifts every column index by the BillSettings.zeroCountX offset. Column 2+n
    	// (row_index) is not read here, because loadItems sets rowIndex itself.
    	int n=com.lf.lfbase.util.WebUtil.parseIntSafe(BillSettings.zeroCountX);
    	// Rows shorter than 17 values leave every field unset.
    	if(rows.length<17)return;
			itemId=rows[0+n];
			listId=rows[1+n];
			itemType=rows[3+n];
			tableName=rows[4+n];
			columnName=rows[5+n];
			title=rows[6+n];
			functionName=rows[7+n];
			primaryKey=rows[8+n];
			hidden=rows[9+n];
			nowrap=rows[10+n];                                  
			width=rows[11+n];
			otherProperty=rows[12+n];
			dataType=rows[13+n];
			optionId=rows[14+n];
			requiredSum=rows[15+n];
        decimalNum=com.lf.lfbase.util.WebUtil.parseIntSafe(rows[16+n]);
    }


    /**
     * 由本属性列表中查找一个字段的当前存储值
     * @param list  列表字段列表
     * @param columnName  所以查找的字段名
     * @return String 找到的值
     */
    public static String getValueByColumn(ArrayList list ,String columnName){
    	// A null list or a column not found gives ""; a found item returns its value as is, which
    	// may be null.
    	if(list==null) return "";
    	String tableValue="";
    	for(int i=0;i<list.size();i++){
    		ListItem item=(ListItem)list.get(i);
        if(item.columnName.equalsIgnoreCase(columnName))
        return item.value;
    	}
      return tableValue;
    }



    /**
     * 生成特定列表按序的属性列表，一般在各种显示函数（如网页显示等）中使用
     * @param listId  列表id或需显示的jsp名称
     * @param listModel 对应的表结构对象
     * @throws Exception
     * @return ArrayList 本特定列表的属性列表
     */
    public static ArrayList loadItems(String listId,ListModel listModel)throws Exception{
      
      // Every item built in this call is tagged with the group that is current at load time.
      String key=ConfigCache.getCurrentGroup();

      // select * is read as exactly 17 columns per row, in the column order of xt_list_item.
      String listItemSql="select * from xt_list_item where list_id='"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(listId)+"' order by row_index asc";
      String[] rows=com.lf.lfbase.sql.SqlQuery.queryRows(listItemSql);
      ArrayList result=new ArrayList();
      // Fewer than 17 values means not even one full row, so an empty list is returned.
      if(!(rows==null||rows.length<17)){
      // One slot larger than the 17 columns copied, so a zeroCountX offset of 1 in fillFromRow
      // still indexes inside the array; the extra slot is never filled here.
      String[] tmp=new String[18];
      for(int i=0;i<rows.length;i+=17){
      	for(int j=0;j<17;j++){
      		tmp[j]=rows[i+j];
      	}
        ListItem item=new ListItem();
        item.fillFromRow(tmp);
        item.userKey=key;
        // If several rows are flagged as primary key, the last one wins, because each overwrites
        // idColumnName.
        if(item.primaryKey.equalsIgnoreCase("1"))
        	listModel.idColumnName=item.columnName;
        // i steps by 17, so i/17 is the row's ordinal (0, 1, 2…) in row_index order, not the
        // stored row_index value.
        item.rowIndex=i/17;

        result.add(item);
      }
      }
      return result;
    }

    /**
     * 属性列表中的项列持有值
     */
    public String value;

    /**
     * 属性列表的排列顺序值
     */
    public int rowIndex;

    /**
     * 该属性列表对应列表名称
     */
    public String listId;

    /**
     * 该属性列表所对应字段的属性id号
     */

    public String itemId;


    public String itemType;

    /**
     * 该字段应该对应的数据表
     */
    public String tableName;

    /**
     * 该字段应该对应的数据表中的字段
     */
    public String columnName;

    /**
     * 该字段的标题
     */
    public String title;

    /**
     * 该字段对应的js脚本
     */
    public String functionName;

    /**
     * 当前列表的主键 若属性为1，则该字段为列表的主键列
     */
    public String primaryKey;

    /**
     * 该字段是否被隐藏
     */
    public String hidden;

    /**
     * 该字段如果是字符型字段，在显示时是否允许换行
     */
    public String nowrap;

    /**
     * 该字段如果在显示时所占的长度
     */
    public String width;

    public String otherProperty;

    /**
     * 该字段的数据类型
     */
    public String dataType;

    /**
     * 选项列表的id 如果该字段有选项的话
     */
    public String optionId;

    /**
     * 该字段是否要在列表尾显示总合
     */
    public String requiredSum;

    /**
     * 生成本对象时所用的当前分组
     */
    public String userKey;

    //------------------------------------------------------------------

    /**
     * 根据数据类型 字段脚本类型设置界面显示
     * @param content 需要显示的数据
     * @return 页面显示的数据
     */
    public final String formatValue(String content) throws Exception {
			// The content is HTML-escaped first. Blank content or a hidden item shows as &nbsp; so
			// table cells keep their shape. Item type "080" returns the escaped text untranslated;
			// otherwise, when an option list is set, codes are translated through OptionService.
			if(com.lf.lfbase.util.WebUtil.isBlank(content=com.lf.lfbase.util.WebUtil.escapeAngleBrackets(content)))return "&nbsp;";
      else if(this.hidden.equalsIgnoreCase("1"))return "&nbsp;";
      else if(this.itemType.equalsIgnoreCase("080"))return content;
      else if(!(com.lf.lfbase.util.WebUtil.isBlank(this.optionId)||com.lf.lfbase.util.WebUtil.isBlank(content)))content=OptionService.translateCodes(this.optionId,content);
      return content;
    }
    /**根据数据类型 字段脚本类型设置界面显示*/
    public final String formatValueOrSpace(String content) throws Exception {
    // Same rules as formatValue, but empty or hidden cells become a single space instead of
    // &nbsp;.
    if(com.lf.lfbase.util.WebUtil.isBlank(content=com.lf.lfbase.util.WebUtil.escapeAngleBrackets(content)))return " ";
    else if(this.hidden.equalsIgnoreCase("1"))return " ";
    else if(this.itemType.equalsIgnoreCase("080"))return content;
    else if(!(com.lf.lfbase.util.WebUtil.isBlank(this.optionId)||com.lf.lfbase.util.WebUtil.isBlank(content)))content=OptionService.translateCodes(this.optionId,content);
    return content;
    }
    
    /**
     * 按照特定用户的选择列表显示项取得用户的表列持有选择,旨在供列表界面显示,便于列表显示特定用户选择显示列
     * @param listId 列表id
     * @param yhid 用户id
     * @throws Exception
     * @return 用户选择显示列名的字符串数组
     */
    public static String[] loadSelectedColumns(String listId,String yhid)throws Exception{
      String str="select select_col_names from xt_list_user_select_item "+
		" where list_id = '"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(listId)+"' and yh_id ='"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(yhid)+"' ";
	  String[] temp=com.lf.lfbase.sql.SqlQuery.queryRows(str);
	  // Anything but exactly one stored value (no row, or duplicates) is treated as no selection.
	  if(temp==null||temp.length!=1)
          return new String[0];//逗号分开的列名。如果是null则返回空数组
	  else{ 
          return com.lf.lfbase.util.WebUtil.splitTrimmed(temp[0], ",");
      }
    }


    /**
     * 如果是用户选择显示列，该方法保存选择用于选步显示
     * @param listId 列表id
     * @param SelectedColumnNames 选择列名的数组
     * @param yhid 用户id
     * @throws Exception
     */
    public static void saveSelectedColumns(String listId,String[] SelectedColumnNames,String yhid)throws Exception{
    	// A null array keeps the existing selection; an empty array deletes it and stores an empty
    	// name string.
    	if(SelectedColumnNames==null) return;
      String str="delete xt_list_user_select_item where list_id = '"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(listId)+"' and yh_id ='"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(yhid)+"'";
      com.lf.lfbase.sql.SqlUpdater.executeUpdate(str);
      //然后保存新的排列结果
      String selectedNames="";
      for(int i=0;i<SelectedColumnNames.length;i++){
        selectedNames+=","+SelectedColumnNames[i];
      }
      // Every name was prefixed with a comma, so the first character is dropped; example: {a,b}
      // gives ",a,b" and then "a,b".
      selectedNames=selectedNames.length()>0?selectedNames.substring(1):"";
      String Id=com.lf.lfbase.util.WebUtil.generateSerialId();
      str="insert xt_list_user_select_item (id,list_id,yh_id,select_col_names)"+
          "values ('"+Id+"','"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(listId)+"','"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(yhid)+"','"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(selectedNames)+"')";
      com.lf.lfbase.sql.SqlUpdater.executeUpdate(str);
    }
    /**
     * 根据特定的排队列表及要排列的列名取得其中的属性
     * @param list  排列属性列表
     * @param colName 单行数据中的列名数据
     * @return 一行数据
     */
    public static String[] getValuesByColumns(ArrayList list ,String[] colName){
      String[] value;
    	// The result runs parallel to colName; a column missing from the list yields "" at its
    	// position.
    	if(colName==null||colName.length<1) return new String[0];
      else value=new String[colName.length];
    	for(int i=0;i<colName.length;i++){
      value[i]=ListItem.getValueByColumn(list,colName[i]);
      }
      return value;
    }

}
