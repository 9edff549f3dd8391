package com.lf.lfbase.common;

/*
 * 五个字符串字段组成的一行数据。
 */
public final class RowData
{
    public String slot0;

    public String slot1;

    public String slot2;
    
    public String slot3;

    public String slot4;

    // 从数组前5个元素填充；不足5个时不做任何修改。
    public final void fillFrom( String[] rowSource )
    {
        if ( rowSource.length < 5 )
        {
            return;
        }

        this.slot0 = rowSource[0];
        this.slot1 = rowSource[1];
        this.slot2 = rowSource[2];
        this.slot3 = rowSource[3];
        this.slot4 = rowSource[4];
    }
    
    public final RowData copy()
    {
        RowData result;
        (result = new RowData()).slot0 = this.slot0;

        result.slot1 = this.slot1;
        result.slot2 = this.slot2;
        result.slot3 = this.slot3;
        result.slot4 = this.slot4;

        return result;
    }
}
