/*
 * Holds one form definition taken from a row of strings. load copies positions 2 to 15, except 8,
 * into the fields and splits the comma lists at 5, 6, 9 and 10 into trimmed arrays. It then
 * prefixes bare key fields with the first entry of tableNames, and bare join fields with the first
 * entry of nameFields, but only when that list has more than one entry.
 */
package com.lf.lfbase.common;

/**
 * A form definition record describing query layout, fields, and filter metadata.
 */
public final class FormDefinition
{
    
    public String formId;
    public String tableNames;
    public String pageTitle;
    public String[] keyFields;
    public String[] valueFields;
    public String nameFields;
    public String[] joinFields;
    public String[] linkFields;
    public String ownerField;
    public String filterClause;
    public String orderClause;
    public String groupClause;
    public String extraClause;
    
    
    
    
    /**
     * 加载基本信息
     */
    public final void load(String[] fields) 
    {
        // A row with fewer than 16 entries leaves every field as it was, which is null on a new
        // instance.
        if( fields.length < 16 )return;
        
        
        this.formId = fields[2];
        this.tableNames = fields[3];
        this.pageTitle = fields[4];
        this.keyFields = com.lf.lfbase.util.WebUtil.splitTrimmed( fields[5], "," );
        this.valueFields = com.lf.lfbase.util.WebUtil.splitTrimmed( fields[6], "," );
        this.nameFields = fields[7];
        this.joinFields = com.lf.lfbase.util.WebUtil.splitTrimmed( fields[9], "," );
        this.linkFields = com.lf.lfbase.util.WebUtil.splitTrimmed( fields[10], "," );
        this.ownerField = fields[11];
        this.filterClause = fields[12];
        this.orderClause = fields[13];
        this.groupClause = fields[14];
        this.extraClause = fields[15];
        
        //加上表名
        String toks[];
        // Example: tableNames "a, b" turns key field "code" into "a.code"; names that contain '.'
        // or a quote are left as they are, and with a single table no prefix is added.
        if( (toks = com.lf.lfbase.util.WebUtil.splitTrimmed( tableNames,"," )) != null && toks.length > 1 )
        {
            String tb = toks[0];
            for( int i=0; keyFields != null && i < keyFields.length; i++ )
            {
                if( keyFields[i].indexOf(".") < 0 && keyFields[i].indexOf("'") < 0 )
                    keyFields[i] = tb + "." + keyFields[i];
            }
        }
        // The join prefix comes from nameFields, not tableNames: nameFields "x,y" turns join field
        // "pid" into "x.pid".
        if( (toks = com.lf.lfbase.util.WebUtil.splitTrimmed( nameFields,"," )) != null && toks.length > 1 )
        {
            String tb = toks[0];
            for( int i=0; joinFields != null && i < joinFields.length; i++ )
            {
                if( joinFields[i].indexOf(".") < 0 && joinFields[i].indexOf("'") < 0 )
                    joinFields[i] = tb + "." + joinFields[i];
            }
        }
        
        
    }
    
    
}
