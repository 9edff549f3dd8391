/*
 * Holds one report table's columns, data fields and per-field formula text, and computes a numeric
 * value for each field. parseFormulas must run before computeValues. It splits each field's
 * comma-separated text into AccountFormula objects kept in parsedFormulas. computeValues then sums
 * each field's formulas into computedValues, handling fields whose text has no '{' before fields
 * that have one. All three maps are keyed by field code without regard to case.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.LowerCaseMap;
import com.lf.lfbase.util.WebUtil;

import java.util.StringTokenizer;

/**
 * 报表定义中的公式表。
 *
 * <p>按数据域保存公式文本，解析为 AccountFormula 后计算各数据域的值。</p>
 */
public final
class FormulaTable {
   public String expression;
   public String sourceName;
   public String keyName;
   public String unitName;

   /** 表的列标题 */
   public String columnNames[];
   /** 表的列数据域 */
   public String fieldCodes[];

   /** 数据域对应的公式文本，多个公式以逗号分隔 */
   public LowerCaseMap formulaMap = new LowerCaseMap();
   /** 数据域对应的已解析公式 */
   public LowerCaseMap parsedFormulas = new LowerCaseMap();
   /** 这里存放数据域对应的数据值，空值为0 */
   public LowerCaseMap computedValues = new LowerCaseMap();

   public String groupName;
   public String remark;
   public String title;

   /**
    * 获取目标名称列的下标。
    *
    * @param columnName 传入的列名，指定要处理的数据列
    * @return 列下标，没找到时为 -1
    */
   public final int indexOfColumn(String columnName) {
      // Case-insensitive linear scan: if the loop runs off the end, y equals the length and -1 is
      // returned. Looking up "a" in ["A","B"] gives 0.
      int y = 0;
      for (y = 0; y < columnNames.length; y++)
         if (columnNames[y].equalsIgnoreCase(columnName))
            break;
      if (y == columnNames.length)
         return -1; // 没找到
      else
         return y;
   }
   /**
    * 获取目标数据域的下标。
    *
    * @param strdataField 传入的 datafield 值
    * @return 数据域下标，没找到时为 -1
    */
   public final int indexOfField(String strdataField) {
      // Same scan as indexOfColumn, but over fieldCodes.
      int y = 0;
      for (y = 0; y < fieldCodes.length; y++)
         if (fieldCodes[y].equalsIgnoreCase(strdataField))
            break;
      if (y == fieldCodes.length)
         return -1; // 没找到
      else
         return y;
   }

   /**
    * 把每个数据域的公式文本解析为公式对象。
    *
    * @throws Exception 处理当前流程时抛出的异常
    */
   public final void parseFormulas() throws Exception {
      String strFieldName = null;
      String strFormula = null;
      // Every field code needs text in formulaMap, because the tokenizer is built directly from
      // the looked-up value.
      for (int y = 0; y < fieldCodes.length; y++) {
         strFieldName = fieldCodes[y];
         strFormula = (String) formulaMap.getIgnoreCase(strFieldName);

         // Text "a, b" yields two trimmed tokens and a two-element array. Each AccountFormula
         // receives this table and the field name, which lets a formula reach other fields through
         // the table.
         StringTokenizer st = new StringTokenizer(strFormula, ",");
         AccountFormula formulas[] = new AccountFormula[st.countTokens()];
         int i = 0;
         while(st.hasMoreElements()) {
            strFormula = st.nextElement().toString().trim();
            formulas[i] = new AccountFormula(strFormula, this, strFieldName);
            i++;
         }
         parsedFormulas.putIgnoreCase(strFieldName, formulas);
      }
   }

   /**
    * 计算各数据域的值。
    *
    * <p>先计算不引用其他数据域的公式，再计算引用了其他数据域的公式。</p>
    *
    * @throws Exception 处理当前流程时抛出的异常
    */
   public final void computeValues() throws Exception {
      // The first pass stores every field without a '{' reference. Only after that does the second
      // pass evaluate fields that do reference others, so those values are already in
      // computedValues when the second pass reads them.
      for (int i = 0; i < fieldCodes.length; i++) {
         if (hasReference(fieldCodes[i]))
            continue;
         computedValues.putIgnoreCase(fieldCodes[i], new Double(evaluateFormula
         ( fieldCodes[i])));
      }
      for (int i = 0; i < fieldCodes.length; i++) {
         if (!hasReference(fieldCodes[i]))
            continue;
         computedValues.putIgnoreCase(fieldCodes[i], new Double(evaluateFormula
         ( fieldCodes[i])));
      }
   }

   /**
    * 计算某个数据域所有公式之和。
    *
    * @param strdataField 传入的 datafield 值
    * @return 处理结果字符串
    * @throws Exception 处理当前流程时抛出的异常
    */
   private String evaluateFormula(String strdataField) throws Exception {
      double d = 0;
      AccountFormula formulas[] = (AccountFormula[])
        parsedFormulas.getIgnoreCase(strdataField);
      // Each formula's result string goes through parseDoubleSafe and is added to the total, so
      // formulas giving "2" and "3.5" produce "5.5".
      for (int y = 0; y < formulas.length; y++)
         d += WebUtil.parseDoubleSafe(formulas[y].evaluate());
      return String.valueOf(d);
   }

   /**
    * 判断数据域的公式是否引用了其他数据域。
    *
    * @param strdataField 传入的 datafield 值
    * @return 判断结果，true 表示公式中含有引用
    * @throws Exception 处理当前流程时抛出的异常
    */
   public final boolean hasReference(String strdataField) throws Exception {
      String strFormula = (String) formulaMap.getIgnoreCase(strdataField);
      // Any '{' anywhere in the field's formula text counts as a reference.
      if (strFormula.indexOf("{") < 0)
         return false; // if not, we can calculate now

      return true;
   }
}
