/*
 * Holds a filter value and its display title for a list, and can either load them by id from
 * xt_list_out_filter or store them as a new row whose generated id is returned to the caller.
 */
package com.lf.lfbase.common;

/**
 * <p>标题:本类提供了列表外筛选条件的保存方法</p>
 */
public final class ListOutFilter {
    public String filterValue;
    public String filterTitle;

    public ListOutFilter(String id )throws Exception{
    	String str="select filter_value,filter_title from xt_list_out_filter where id = '"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(id)+"'";
    	String[] value=com.lf.lfbase.sql.SqlQuery.queryRows(str);
    	// An id with no stored row gives empty value and title instead of an error.
    	if(value==null||value.length<1){
    	  this.filterValue="";
    	  this.filterTitle="";
      }else{
    	  this.filterValue=value[0];
    	  this.filterTitle=value[1];
      }
  }

    public ListOutFilter(String value,String title){
    	this.filterValue=value;
      this.filterTitle=title;
    }

    public final String save()throws Exception{
    	// A blank filter value is not stored and yields an empty key.
    	if(com.lf.lfbase.util.WebUtil.isBlank(filterValue))return "";
    	String key=com.lf.lfbase.util.WebUtil.generateSerialId();
    	com.lf.lfbase.sql.SqlUpdater.executeUpdate("insert xt_list_out_filter (id,filter_value,filter_title,create_date )"+
                   " values('"+key+"','"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(filterValue)+"','"+com.lf.lfbase.util.WebUtil.escapeSqlQuote(filterTitle)+"','"+com.lf.lfbase.util.WebUtil.today()+"')" );
          return key;
        }
}
