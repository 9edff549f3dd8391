package com.lf.lfbase.common;

public final class PopupDefinition
{
  public String id;
  public String title;
  public String valueColumn;
  public String displayColumn;
  public String orderColumn;
  public String detailKey;

  public final void load(String[] fields)
  {
    if (fields.length < 6) {
      return;
    }
    this.id = fields[0];
    this.title = fields[2];
    this.valueColumn = fields[3];
    this.displayColumn = fields[4];
    this.orderColumn = fields[5];

    String detailPrefix = this.id + "_detailModul";

    this.detailKey = (this.title + "_detailModul");
  }
}
