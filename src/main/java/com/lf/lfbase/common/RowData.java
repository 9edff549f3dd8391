/*
 * Holds five string fields that `fillFrom` fills by position from a row array, and `copy`
 * duplicates them field by field.
 */
package com.lf.lfbase.common;

/*
 * 五个字符串字段组成的一行数据。
 */
public final class RowData
{
    public String id;

    public String popupId;

    public String colName;
    
    public String operator;

    public String alwaysApply;

    // 从数组前5个元素填充；不足5个时不做任何修改。
    public final void fillFrom( String[] rowSource )
    {
        // Positions 0 to 4 map in declaration order. Extra elements are ignored.
        if ( rowSource.length < 5 )
        {
            return;
        }

        this.id = rowSource[0];
        this.popupId = rowSource[1];
        this.colName = rowSource[2];
        this.operator = rowSource[3];
        this.alwaysApply = rowSource[4];
    }
    
    public final RowData copy()
    {
        RowData result;
        (result = new RowData()).id = this.id;

        // The fields are strings, so copying the references gives an independent row.
        result.popupId = this.popupId;
        result.colName = this.colName;
        result.operator = this.operator;
        result.alwaysApply = this.alwaysApply;

        return result;
    }
}
