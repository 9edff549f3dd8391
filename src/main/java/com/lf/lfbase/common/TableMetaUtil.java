/*
 * Looks up table metadata and builds small SQL fragments and sample values. TableDefinition
 * objects live in one static map whose lookups ignore case; getTableInfo, getDefaultValue and
 * getTableName each load a definition on a miss and store it there. A cached entry is reused only
 * while BillSettings.enabledFlag is "1"; otherwise every lookup reloads and overwrites it. isView,
 * getTableType and isColumnMissing query view_table_type and view_sys_table_colums directly, with
 * names passed through quote. getDefaultValue derives a value from rowIdx so that different rows
 * get different picks.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

public final class TableMetaUtil
{
    /**
     * Shared by all callers; entries are stored under the trimmed name, while lookups use the name
     * as passed.
     */
    private static final LowerCaseMap cache = new LowerCaseMap();

    /**
     * After this, the next lookup of each name loads its definition again.
     */
    public static void clearCache()
    {
        cache.clear();
    }

    // Doubles single quotes so a name cannot break out of its SQL literal
    private static String quote( final String text )
    {
        // A null name passes through, and the string concatenation in the callers then writes it
        // as null.
        return text == null ? null : text.replace( "'", "''" );
    }

    // Returns false when the name is a view, true otherwise
    public static boolean isView( final String tableName ) throws Exception
    {
        // Only VIEW rows can match, so exactly one row means a view and gives false; no row, or
        // duplicate rows for the name, give true.
        final String sql = "select table_type from view_table_type where table_type = 'VIEW' and name = '" + quote( tableName ) + "'" ;
        final String[] rows =  SqlQuery.queryRows( sql );
        if ( rows == null || rows.length != 1 )
            return true;
        return false;
    }

    public static String getTableType( final String tableName ) throws Exception
    {
        // Yields "" when the name has no row or more than one.
        final String sql = "select table_type from view_table_type where name = '" + quote( tableName ) + "'" ;
        final String[] rows =  SqlQuery.queryRows( sql );
        if ( rows == null || rows.length != 1 )
            return "";
        return rows[0];
    }

    public static TableDefinition getTableInfo( final String tableName ) throws Exception
    {
        if (WebUtil.isBlank(tableName))
        {
            return null;
        }

        TableDefinition table = (TableDefinition) cache.getIgnoreCase( tableName );
        // When the flag is anything other than "1", the cache is bypassed and the entry is
        // refreshed on every call.
        if ( table == null || !BillSettings.enabledFlag.equalsIgnoreCase("1") )
        {
            table = new TableDefinition();
            table.loadTable( tableName );
            cache.putIgnoreCase( tableName.trim(), table );
        }
        // A table without its xt_tables row is not declared: null, as the callers test for.
        if ( table.tableName == null )
        {
            return null;
        }

        return table;
    }

    /**
     * Returns true when isView reports a view (false), without querying columns; otherwise true
     * only if exactly one column row matches.
     */
    public static boolean isColumnMissing( final String tableName, final String columnName ) throws Exception
    {
        // 如果是视图
        if ( !TableMetaUtil.isView( tableName ))
        {
            return true;
        }

        String sql = "select colume_name from view_sys_table_colums where table_name = '" + quote( tableName ) + "' and colume_name = '" + quote( columnName ) + "'";
        String[] rows =  SqlQuery.queryRows( sql );
        if ( rows.length == 1 )
        {
            return true;
        }

        return false;
    }

    /**
     * Compares column names ignoring case; an unknown or undeclared table gives false.
     */
    public static boolean hasColumn( final String tableName, final String columnName ) throws Exception
    {
        final TableDefinition table = TableMetaUtil.getTableInfo( tableName );
        for ( int i = 0; table != null && table.fields != null && i < table.fields.size(); i++ )
        {
            final TableDefine schemeColumn = (TableDefine) table.fields.get(i);
            if ((schemeColumn.columnName).equalsIgnoreCase( columnName ))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown table returns value unchanged; otherwise formatting is left to the table
     * definition.
     */
    public static String getTableField( final String tableName, final String columnName, final String value ) throws Exception
    {
        final TableDefinition table = TableMetaUtil.getTableInfo( tableName );
        if ( table == null )
        {
            return value;
        }
        return table.formatValue( columnName, value );
    }

    /**
     * Checks run in a fixed order: flag fields, then the entry date, then fields with a fixed
     * option source, then the column's own settings.
     */
    public static String getDefaultValue( final String tableName, final String fieldName, int rowIdx ) throws Exception
    {
        // 表名称字段名称不能为空
        if ( WebUtil.isBlank(tableName) || WebUtil.isBlank(fieldName) )
        {
            return "";
        }

        // 加载数据表结构
        TableDefinition table = (TableDefinition) cache.getIgnoreCase( tableName );
        if ( table == null || !BillSettings.enabledFlag.equalsIgnoreCase("1") )
        {
            table = new TableDefinition();
            table.loadTable( tableName );
            cache.putIgnoreCase( tableName.trim(), table );
        }

        String optionSource = "";
        String value = "";
        if ( fieldName.equalsIgnoreCase("jzzt") || fieldName.equalsIgnoreCase("jiezbz") || fieldName.equalsIgnoreCase("zdbz"))
        {
            return "0";
        }
        else if ( fieldName.equalsIgnoreCase("enabled"))
        {
            return "1";
        }
        else if ( fieldName.equalsIgnoreCase("lrrq"))
        {
            // The offset always ends up between -499 and 0: rowIdx 503 gives 3, then -3; rowIdx -7
            // stays -7.
            int day = rowIdx % 500;
            if(day>0)day*=-1;
            return WebUtil.dateAfterDays(day);
        }
        else if ( fieldName.equalsIgnoreCase("shzt"))
        {
            optionSource = "237";
        }
        else if ( fieldName.equalsIgnoreCase("lrr"))
        {
            optionSource = "001";
        }
        else if ( fieldName.equalsIgnoreCase("lrbm"))
        {
            optionSource = "000";
        }

        if (!WebUtil.isBlank(optionSource))
        {
            final String[] options = OptionService.getOptions( optionSource );
            if (options == null || options.length < 2)
            {
                return "";
            }
            // Options are read as flat pairs and only even slots are returned; with 6 entries (3
            // pairs) and rowIdx 7, 7 % 3 = 1 picks options[2]. A negative remainder is flipped, so
            // -7 also picks options[2].
            int index = rowIdx % (options.length / 2);
            if(index<0)index*=-1;
            return options[ 2 * index ];
        } else if ( table == null )
        {
            return "";
        }

        for ( int i = 0; i < table.fields.size(); i++ )
        {
            final TableDefine column = (TableDefine) table.fields.get( i );
            if (((TableDefine) table.fields.get( i )).columnName.equalsIgnoreCase( fieldName ))
            {
                // A numbering source takes precedence over the column type and the option lists.
                if( !WebUtil.isBlank(column.itemNoSourceId) )
                {
                    value = DjhProcedure.callComplexDjh( column.itemNoSourceId, "", "", "" );
                    return value;
                }

                optionSource = column.itemOptionSourceId;
                // Type "3" gets the same back-dated value as lrrq; types "2" and "6" get a number
                // from 0 to 49, for example rowIdx -123 gives 123 and then 23.
                if( column.columnType.equalsIgnoreCase("3"))
                {
                    int day = rowIdx % 500;
                    if(day>0)day*=-1;
                    value = WebUtil.dateAfterDays(day);
                    return value;
                }
                else if( column.columnType.equalsIgnoreCase("2") || column.columnType.equalsIgnoreCase("6"))
                {
                    if(rowIdx<0)rowIdx*=-1;
                    value = Integer.toString( rowIdx % 50 );
                    return value;
                }

                // These three names replace whatever option source the column declares.
                if( fieldName.equalsIgnoreCase("ch_id"))
                {
                    optionSource = "251";
                }
                else if( fieldName.equalsIgnoreCase("kh_id"))
                {
                    optionSource = "252";
                }
                else if( fieldName.equalsIgnoreCase("gys_id"))
                {
                    optionSource = "253";
                }

                if (!WebUtil.isBlank(optionSource))
                {
                    final String[] options = OptionService.getOptions( optionSource );
                    if (options == null || options.length < 2)
                    {
                        return "";
                    }
                    int index = rowIdx % (options.length / 2);
                    if(index<0)index*=-1;
                    return options[ 2 * index ];
                }
                else if ( !WebUtil.isBlank(column.datedemo) )
                {
                    // Sample values are written as an '&'-separated list; "a&b&c" with rowIdx 4
                    // gives index 1, so "b".
                    final String[] options = WebUtil.splitTrimmed(column.datedemo, "&");
                    int idx = rowIdx % options.length;
                    if(idx<0)idx*=-1;
                    return options[idx];
                }
                else
                {
                    return "";
                }
            }
        }

        // Reached only when no column matches fieldName, and then value is still "".
        return value;
    }

    // 删除记录前要执行的语句：移去指向该记录的预警结果（xt_warn_result.table_name/yw_id）。
    // flag 为调用方传入的删除方式（目前只有 "0"），不影响生成的语句。
    public static String buildDeleteSqlFor( final String tableName, final String id, final String flag ) throws Exception
    {
        if ( WebUtil.isBlank(tableName) || WebUtil.isBlank(id) )
        {
            return "";
        }
        // Only the table name is trimmed; both values are quoted before being placed in the
        // literals.
        return " delete xt_warn_result where table_name = '" + quote( tableName.trim() ) + "' and yw_id = '" + quote( id ) + "' ";
    }

    /**
     * Unlike getTableInfo, a blank name is not rejected, and the display name is returned even
     * when the table is undeclared.
     */
    public static String getTableName( final String tableName ) throws Exception
    {
        TableDefinition table = (TableDefinition) cache.getIgnoreCase( tableName );
        if ( table == null || !BillSettings.enabledFlag.equalsIgnoreCase("1") )
        {
            table = new TableDefinition();
            table.loadTable( tableName );
            cache.putIgnoreCase( tableName.trim(), table );
        }
        return table.displayName;
    }
}
