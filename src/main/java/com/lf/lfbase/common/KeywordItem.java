/*
 * Loads the columns configured for one list id from xt_list_keyword_item and joins each table and
 * column pair into a "table.column" keyword.
 */
package com.lf.lfbase.common;

public final class KeywordItem{
    
    String keyword;

    public static KeywordItem[] loadKeywords( String listId )
    throws Exception
    {
        String sql = "select table_name,table_col_name from xt_list_keyword_item " +
                "where list_id='" + String.valueOf( listId ).replace( "'", "''" ) + "' ";
                
        String sqlRet[] = com.lf.lfbase.sql.SqlQuery.queryRows( sql );
        
        if( sqlRet == null || sqlRet.length < 2 )
            return new KeywordItem[0];
        else
        {
            // queryRows returns two values per row back to back, so ["t1 ","c1","t2","c2"] gives
            // "t1.c1" and "t2.c2"; only the table part is trimmed, and fewer than two values gives
            // an empty array.
            KeywordItem[] items = new KeywordItem[ sqlRet.length / 2 ];
            for( int i = 0; i < sqlRet.length; i+=2 )
            {
                items[i/2] = new KeywordItem();
                items[i/2].keyword = sqlRet[i+0].trim() + "." + sqlRet[i+1];
            }
            return items;
        }
    }
    
}
