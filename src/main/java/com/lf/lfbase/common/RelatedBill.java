/*
 * Builds an HTML list of the bills linked to one starting bill through layout conditions and
 * czbm/cz_id parent links. renderRelatedHtml loads the starting row with loadBill.
 * buildDisplayList then has collectRelated walk upward breadth-first to the bills with no parent,
 * and walks downward breadth-first from those roots. Each child gets a sort key that extends its
 * parent's key by three digits. The keys are zero-padded to one length so that compareTo's numeric
 * comparison puts the list in tree order, and every RelatedBill is filled from a seven-value row
 * by fillFields.
 */
package com.lf.lfbase.common;

public final class RelatedBill implements Comparable
{
	/**
	 * Taken from row[0], the business table name; it is the key for table metadata lookups and,
	 * with pkValue, identifies a bill.
	 */
	public String billType;
	public String billName;
	public String pkValue;
	/**
	 * parentTable and parentPkValue come from the czbm and cz_id columns, which are blank when the
	 * table's operateFlag is not "1"; buildParentUnionSql uses them for a direct parent lookup.
	 */
	public String parentTable;
	public String parentPkValue;
    
	/**
	 * Holds the table definition's description, not the table name, and serves as the last
	 * tie-breaker in compareTo; displayName may get an indentation prefix in buildDisplayList.
	 */
	public String tableName;
	public String displayName;
    
    
    /**
     * 当前单据在引用树上的层次标识。
     */
	public String sortKey = "";
    
    
    /**
     * Row layout: 0 table name, 1 name column value, 2 id, 3 czbm, 4 cz_id, 5 zy (read but not
     * stored), 6 sort key. Index 6 is read, so callers pass seven-element arrays. A null row or
     * one with fewer than six entries throws the not-found message.
     */
    private void fillFields(String[] row)
    throws Exception
    {
        if( row == null || row.length < 6 ) throw new Exception("查找单据树当前单据不存在!");
        this.billType = row[0].trim();
        this.billName = row[1].trim();
        this.pkValue = row[2].trim();
        this.parentTable = row[3].trim();
        this.parentPkValue = row[4].trim();
        row[5].trim();
        if( com.lf.lfbase.util.WebUtil.isBlank(row[6]) ) this.sortKey = "";
        else this.sortKey = row[6].trim();
            
        TableDefinition tdef = TableMetaUtil.getTableInfo(billType);
        this.tableName = tdef.description;
        this.displayName = tdef.displayName;
    }
    
    /**
     * Two bills are the same when type and id match ignoring case; the argument must be a
     * RelatedBill.
     */
    private boolean sameBill(Object other)
    {
        RelatedBill bd = (RelatedBill)other;
        if( this.billType.equalsIgnoreCase(bd.billType) && this.pkValue.equalsIgnoreCase(bd.pkValue) )
            return true;
        else
            return false;
    }
    
    /**
    * 首先依排序键值（添加顺序为准）进行排序，如果排序键相同，则依单据类型排序。
    */
    public final int compareTo(Object other)
    {
        RelatedBill rb = (RelatedBill)other;
        // Different keys are compared as numbers through parseDoubleSafe, so "101000" sorts before
        // "101100"; keys equal ignoring case fall through to the tie-breakers.
        if( !sortKey.equalsIgnoreCase( rb.sortKey ) )
        {
            if( com.lf.lfbase.util.WebUtil.parseDoubleSafe(sortKey) < com.lf.lfbase.util.WebUtil.parseDoubleSafe(rb.sortKey) ) return -1;
            else return 1;
        }
        else
        {
            // Tie-breakers: same type orders by id string; same description orders by type;
            // otherwise description decides.
            if( this.billType.equalsIgnoreCase(rb.billType) )
            {
                return this.pkValue.compareTo( rb.pkValue ) ;
            }
            else if(this.tableName.equalsIgnoreCase(rb.tableName) )
            {
                return this.billType.compareTo( rb.billType );
                
            }
            else
            {
                return this.tableName.compareTo( rb.tableName );
            }
        }
    }
    
    /**
     * Linear scan using the same type-and-id rule as sameBill; a null list contains nothing.
     */
    private boolean containsBill(java.util.ArrayList bills)
    {
        if( bills == null ) return false;
        for( int i = 0; i < bills.size(); i++ )
        {
            RelatedBill bd = (RelatedBill)bills.get(i);
            if( this.billType.equalsIgnoreCase(bd.billType) && this.pkValue.equalsIgnoreCase(bd.pkValue) )
            {
                return true;
            }
        }
        return false;
    }
    
     /**
      * Loads the starting bill by table and id; a blank input, or a table missing from the table
      * definitions, throws before any query runs.
      */
     private static RelatedBill loadBill(String table,
                                String pkvalue)
    throws Exception
    {
        if( com.lf.lfbase.util.WebUtil.isBlank(table) || com.lf.lfbase.util.WebUtil.isBlank(pkvalue) )
            throw new Exception("查找单据树当前单据的业务表名称或主键值不存在!");
        
        TableDefinition tdef = TableMetaUtil.getTableInfo(table);
            if( tdef == null )
                 throw new Exception("查找单据树当前单据的业务表在表定义中不存在!");
        
        String sql = "";
        
        
        // The select yields seven columns in fillFields order, and the constant '0' becomes the
        // starting bill's sort key; when operateFlag is "1" the table's own czbm and cz_id name
        // its direct parent, otherwise empty literals stand there.
        sql += "  select '" + tdef.tableName + "' table_name , " + tdef.nameColumn + " name_col_value,id pk_value,";
        if( tdef.operateFlag.equalsIgnoreCase("1") )
            sql += " czbm,cz_id, ";
        else
            sql += " '' czbm,'' cz_id, ";
        // Quotes in the id are doubled; the query result goes straight to fillFields, which throws
        // when it is null or has fewer than six values.
        sql += "'' zy ,'0'  from " + tdef.tableName + " where id = '" + pkvalue.replace("'", "''") + "'";
        
        String[] fields = com.lf.lfbase.sql.SqlQuery.queryRows( sql );
        
        RelatedBill rb = new RelatedBill();
        rb.fillFields(fields);
        return rb;
    }
    
    /**
     * Builds one UNION query covering each layout whose second entry equals this bill's type and
     * whose fourth entry holds a condition, plus the direct parent from parentTable and
     * parentPkValue; it returns an empty string when there is neither, which collectRelated treats
     * as a root.
     */
    private String buildParentUnionSql()
    throws Exception
    {
       java.util.ArrayList lays = LayoutCache.getLayouts();
        
        
        String sql = "";
        for( int i = 0; i < lays.size(); i++ )
        {
            ShortRecord lay = (ShortRecord)lays.get(i);
            if( lay.second.equalsIgnoreCase(this.billType) && !com.lf.lfbase.util.WebUtil.isBlank(lay.fourth) )
            {
                if( !com.lf.lfbase.util.WebUtil.isBlank(sql) ) sql += " union ";
                
                String jo = lay.fourth;
                
                // Every "pkvalue" and "name_col_value" placeholder in the condition is replaced
                // with this bill's id and quote-doubled name, and the result becomes the WHERE
                // clause of a select on the table named by lay.first.
                while( jo.indexOf("pkvalue") > 0 )
                {
                    jo = com.lf.lfbase.util.WebUtil.replaceHtmlTagBefore(jo,"pkvalue",this.pkValue);
                }
                
                while( jo.indexOf("name_col_value") > 0 )
                {
                    jo = com.lf.lfbase.util.WebUtil.replaceHtmlTagBefore(jo,"name_col_value",this.billName.replace("'", "''"));
                }
                
                TableDefinition tdef = TableMetaUtil.getTableInfo(lay.first);
               
               
         
                // Each branch selects six columns in fillFields order, without the sort key, so
                // callers read the results six values at a time.
                sql += "  select '" + tdef.tableName + "' table_name , " + tdef.nameColumn + " name_col_value,id pk_value,";
                if( tdef.operateFlag.equalsIgnoreCase("1") )
                    sql += " czbm,cz_id, ";
                else
                    sql += " '' czbm,'' cz_id, ";
                sql += "'' zy   from " + tdef.tableName + " where " + jo;
                
            }
        }
        
        if( !com.lf.lfbase.util.WebUtil.isBlank(parentTable) && !com.lf.lfbase.util.WebUtil.isBlank(parentPkValue) )
        { 
            if( !com.lf.lfbase.util.WebUtil.isBlank(sql) ) sql += " union ";
            
            TableDefinition tdef = TableMetaUtil.getTableInfo(parentTable);
            
            
            sql += "  select '" + tdef.tableName + "' table_name , " + tdef.nameColumn + " name_col_value,id pk_value,";
            if( tdef.operateFlag.equalsIgnoreCase("1") )
                sql += " czbm,cz_id, ";
            else
                sql += " '' czbm,'' cz_id, ";
            sql += "'' zy   from " + tdef.tableName + " where id = '" + parentPkValue + "' ";
             
        }
        
        return sql;
        
    }
    
    /**
     * Mirrors buildParentUnionSql for children: a layout whose first entry is this bill's type
     * supplies a condition in its third entry and the child table in its second. The union is
     * joined to xt_tables and ordered by xt_tables.type, and that order fixes each child's sibling
     * number in buildDisplayList.
     */
    private String buildChildUnionSql()
    throws Exception
    {
       java.util.ArrayList lays = LayoutCache.getLayouts();
        
        String sql = "";
        for( int i = 0; i < lays.size(); i++ )
        {
            ShortRecord lay = (ShortRecord)lays.get(i);
            if( lay.first.equalsIgnoreCase(this.billType) && !com.lf.lfbase.util.WebUtil.isBlank(lay.third) )
            {
                if( !com.lf.lfbase.util.WebUtil.isBlank(sql) ) sql += " union ";
                
                String jo = lay.third;
                
                while( jo.indexOf("pkvalue") > 0 )
                {
                    jo = com.lf.lfbase.util.WebUtil.replaceHtmlTagBefore(jo,"pkvalue",this.pkValue);
                }
                
                while( jo.indexOf("name_col_value") > 0 )
                {
                    jo = com.lf.lfbase.util.WebUtil.replaceHtmlTagBefore(jo,"name_col_value",this.billName.replace("'", "''"));
                }
                
                TableDefinition tdef = TableMetaUtil.getTableInfo(lay.second);
               
               
         
                sql += "  select '" + tdef.tableName + "' table_name , " + tdef.nameColumn + " name_col_value,id pk_value,";
                if( tdef.operateFlag.equalsIgnoreCase("1") )
                    sql += " czbm,cz_id, ";
                else
                    sql += " '' czbm,'' cz_id, ";
                sql += "'' zy   from " + tdef.tableName + "  where " + jo   ;
                
            }
        }
        
        if( !com.lf.lfbase.util.WebUtil.isBlank(sql) ) 
            sql = "select a.* from(" + sql + ") as a ,xt_tables where a.table_name =xt_tables.table_name "
                    + "  order by xt_tables.type ";
        return sql;
    }
    
    /**
    * 查询所有直接和间接关联的单据。
    */
    private java.util.ArrayList collectRelated()
    throws Exception
    {
        // Breadth-first walk upward: pbills is the queue, done holds bills already visited, and
        // rbills collects roots, meaning bills whose parent query is empty or returns no rows.
        // Example: if A was made from B and B from nothing, a walk started at A processes A and
        // then B, and returns only B.
        java.util.ArrayList rbills = new java.util.ArrayList(); 
        java.util.ArrayList pbills = new java.util.ArrayList(); 
        pbills.add(this);
        java.util.ArrayList done = new java.util.ArrayList();
        
        // This array is reused for every row; slot 6 is never set here, so the parents found here
        // get no sort key from the query.
        String[] fields = new String[7];
        while( pbills.size() > 0 )
        {
            
            //首先读取出所有创建该单据的上级单据，查找过的保存到已经读取数组里面，然后递归从上级单据进行向上读取。
            done.add(pbills.get(0));
            String sql = ((RelatedBill)pbills.get(0)).buildParentUnionSql();
            boolean hasUpdate = false;
            if( com.lf.lfbase.util.WebUtil.isBlank(sql) ){ rbills.add(pbills.get(0)); pbills.remove(0); continue; }
            
            
           
            
            String[] temp = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
            for( int ti = 0; ti < temp.length/6; ti ++ )
            {
                for( int mi =0; mi < 6; mi++ )
                {
                    fields[mi] = temp[ti*6+mi];
                }

                RelatedBill rb = new RelatedBill();
                rb.fillFields(fields);
                // Any returned row, even one already visited, marks the head as having a parent,
                // so a head whose parents were all seen before is not added to rbills.
                hasUpdate = true;
                if( rb.containsBill(done) ) continue;
                
                // A bill that is already visited or already queued is not queued again, so each
                // bill is processed once.
                if(!rb.containsBill(pbills)) pbills.add(rb);
                
            }
            
            
               if( !hasUpdate )  rbills.add(pbills.get(0));
               pbills.remove(0);
               
            
        }
        
        
        return rbills;
        
        
    }
    
    /**
     * Returns the bills reached downward from the roots, sorted into tree order with indented
     * display names. The roots are sorted with compareTo and numbered "100", "101" and so on, and
     * each numbered root becomes the start of the downward queue.
     */
    private java.util.ArrayList buildDisplayList()
    throws Exception
    {
        java.util.ArrayList pbills = collectRelated();
        java.util.Collections.sort(pbills);
        java.util.ArrayList done = new java.util.ArrayList();
        
        //进行编号
        for ( int i = 0; i < pbills.size(); i ++ )
        {
            ((RelatedBill)pbills.get(i)).sortKey = String.valueOf(100+i); 
        }
        
        
         java.util.ArrayList displayList = new java.util.ArrayList(); 
      
         for( int vi = 0; vi < pbills.size(); vi++  )
          {
              displayList.add(pbills.get(vi)); 
          }
      
        
       
        
        String[] fields = new String[7];
        while( pbills.size() > 0 )
        {
           
            //读取由该单据生成的下级单据，排序键接在上级单据的排序键之后。
            String sql = null;
            sql = ((RelatedBill)pbills.get(0)).buildChildUnionSql();
            done.add(pbills.get(0));
            String parentKey = ((RelatedBill)pbills.get(0)).sortKey;
            pbills.remove(0);
            if( com.lf.lfbase.util.WebUtil.isBlank(sql) ) 
            {
                continue;
            }
             
            
           
            
            String[] temp = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
            for( int ti = 0; ti < temp.length/6; ti ++ )
            {
                for( int mi =0; mi < 6; mi++ )
                {
                    fields[mi] = temp[ti*6+mi];
                }
                
                // A child's key is its parent's key plus 100 plus its row position, so the second
                // child of "101" gets "101101"; three digits per level hold only while one parent
                // has at most 900 children.
                fields[6] = parentKey + String.valueOf(100 + ti);
                
                RelatedBill rb = new RelatedBill();
                rb.fillFields(fields);
                
                // A child is listed even when it already appears under another parent, but it is
                // expanded only once, so its children appear only under its first expansion.
                displayList.add(rb);
                if(!rb.containsBill(pbills) && !rb.containsBill(done)) pbills.add(rb);
                
            }
            
            
               
               
            
        }
        
        // Keys are right-padded with '0' to the longest length. With a longest length of 6, "101"
        // becomes "101000", which sorts before its child "101100", and that child sorts before the
        // sibling "102000".
        int maxKeyLen = 0;
        for( int ki = 0; ki < displayList.size(); ki++ )
        {
            if( ((RelatedBill)displayList.get(ki)).sortKey.length() > maxKeyLen ) 
                maxKeyLen = ((RelatedBill)displayList.get(ki)).sortKey.length();
        }
        
        for( int ki = 0; ki < displayList.size(); ki++ )
        {
            // A key of length 3k gets k-1 indentation levels before padding: "101100" is indented
            // once, and roots are not indented.
            if( ((RelatedBill)displayList.get(ki)).sortKey.length() > 3 )
            {
                ((RelatedBill)displayList.get(ki)).displayName = 
                com.lf.lfbase.util.WebUtil.treeIndentHtml(((RelatedBill)displayList.get(ki)).sortKey.length()/3-1 ) + 
                ((RelatedBill)displayList.get(ki)).displayName;
            }            
            
            ((RelatedBill)displayList.get(ki)).sortKey = ((RelatedBill)displayList.get(ki)).sortKey + 
            com.lf.lfbase.util.WebUtil.repeatChar('0',maxKeyLen-((RelatedBill)displayList.get(ki)).sortKey.length()) ;
        }
       
         java.util.Collections.sort(displayList);
        return displayList;
        
        
    }
    
    /**
     * Replaces the five HTML-special characters with entities; a null input returns null.
     */
    private static String escapeHtml(String s)
    {
        if( s == null ) return null;
        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt(i);
            if( c == '<' ) sb.append("&lt;");
            else if( c == '>' ) sb.append("&gt;");
            else if( c == '&' ) sb.append("&amp;");
            else if( c == '"' ) sb.append("&quot;");
            else if( c == '\'' ) sb.append("&#39;");
            else sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Reads the "table" and "id" request parameters, loads that bill and renders an HTML table
     * with a title row, a count of listed rows, a header row and one row per item; each item's
     * detail link is built from billType plus "_detailModul" and the id.
     */
    public static String renderRelatedHtml( javax.servlet.http.HttpServletRequest request )
    throws Exception
    {
         String tabClass = "list_table";
        String r1Class = "list_title_td0";
        String r2Class = "list_title_td1";
        String rr1Class = "list_result_td00";
        String rr2Class = "list_result_td01";
        
        String nl = "\r\n";
        String rhtml = "";
        
        
        RelatedBill rb = null;
        java.util.ArrayList rItems = null;
        
        rb = loadBill(request.getParameter("table"),
        request.getParameter("id") );
        
        
        rhtml += "<table width=100% class='" + tabClass + "'  cellpadding='0' cellspacing='0' >" + nl;
        rhtml += "      <tr>" + nl;
        rhtml += "        <td class='" + r1Class + "' align='center' colspan='4' nowrap>" + nl;
        // The title uses the starting bill's display name as it is, followed by its escaped bill
        // name.
        rhtml += "            <div class='list_div1'>" + rb.displayName + escapeHtml(rb.billName) + "  相关单据查询" + "</div>" + nl;
        rhtml += "        </td>" + nl;
        rhtml += "      </tr>" + nl;
        rhtml += "      <tr>" + nl;
        
        rItems = rb.buildDisplayList();
                    
        rhtml += "          <td class='" + r2Class + "' align='right' colspan='4' >合计: " + Integer.toString(rItems.size()) + " 条记录</td><td></td>" + nl;
        rhtml += "      </tr>" + nl;
        rhtml += "      <tr>" + nl;
        rhtml += "          <td class='" + r2Class + "' align='center' nowrap>操作</td>" + nl;
        rhtml += "          <td class='" + r2Class + "' align='center' nowrap>行号</td>" + nl;
        rhtml += "          <td class='" + r2Class + "' align='center' nowrap>单据名称</td>" + nl;
        rhtml += "          <td class='" + r2Class + "' align='center' nowrap>标识</td>" + nl;
        rhtml += "      </tr>" + nl;
        
        String modulId;
        String mid, symbol, billName;
        for( int i = 0; i < rItems.size(); i++ )
        {
            RelatedBill rb2 =(RelatedBill)rItems.get(i);
            
            modulId = rb2.billType + "_detailModul";
            mid = rb2.pkValue;
            symbol = rb2.displayName;
            billName = rb2.billName;
            
            
            
            
            rhtml += "      <tr>" + nl;
            rhtml += "          <td class='" + rr1Class + "'  nowrap>";
            
          
            
            
            
                
                rhtml += "<a href='" + "/emadmin/jsp/common/detail.jsp?modul_id=" + modulId + "&id=" + mid  + "' class=\"bill_list_menu_link\">详情</a>";
   
            
                
            rhtml += "&nbsp;&nbsp;</td>" + nl;
            String temp = Integer.toString(i+1);
            // Rows for the starting bill, matched by type and id, get a bold row number and
            // display name; if that bill is listed more than once, every copy is bold.
            if( rb2.sameBill(rb) ) { temp = "<Strong> " + temp + " </Strong>"; symbol = "<Strong> " + symbol + " </Strong>"; }
            
            rhtml += "          <td class='" + rr2Class + "' align='center'   nowrap>" + temp + "</td>" + nl;
            // symbol is written unescaped, so any prefix added in buildDisplayList is output as it
            // is, while billName is escaped.
            rhtml += "          <td class='" + rr1Class + "' >" + symbol + "</td>" + nl;
            rhtml += "          <td class='" + rr2Class + "' >" + escapeHtml(billName) + "</td>" + nl;
            rhtml += "      </tr>" + nl;
            
            
        }
        
        rhtml += "</table>" + nl;
        
        return rhtml;
    }   
}
