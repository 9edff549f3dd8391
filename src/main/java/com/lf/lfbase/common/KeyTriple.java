/*
 * Holds a name, value and label copied from entries 0 to 2 of a row; a row with fewer entries
 * leaves the fields unset.
 */
package com.lf.lfbase.common;

public final class KeyTriple
{
	public String keyName;
	public String keyValue;
	public String keyLabel;
    
    
   
	public final void load(String[] line)
	{
        if( line.length < 3 )return;
        this.keyName = line[0];
        this.keyValue = line[1];
        this.keyLabel = line[2];
	}
    
}
