/*
 * Holds one relation between a source bill table and a target bill table, loaded from a row of at
 * least six fields where field 1 is skipped.
 */
package com.lf.lfbase.common;

public final class BillRelation
{
  public String sourceTable;
  public String targetTable;
  public String targetTitle;
  public String targetNoItem;
  public String sourceNoItem;
  public String targetDetailModul;

  public final void load(String[] fields)
  {
    if (fields.length < 6) {
      return;
    }
    this.sourceTable = fields[0];
    this.targetTable = fields[2];
    this.targetTitle = fields[3];
    this.targetNoItem = fields[4];
    this.sourceNoItem = fields[5];

    // Derived by suffixing the target table name, for example "abc" becomes "abc_detailModul".
    this.targetDetailModul = (this.targetTable + "_detailModul");
  }
}
