/*
 * Turns one report term into either a ledger query or a list of report item codes, and later
 * evaluates it to a number as text. The constructor picks the form by looking for braces: "[code
 * param]" (optionally prefixed by + or -) becomes a SQL string with ?yyyy/?mm/?dd placeholders,
 * and "{item}" or "{begin-end}" becomes the items array checked against the owning FormulaTable.
 * evaluate then either sums the report's already computed values for those items or fills the
 * placeholders from the report's keyName, groupName and remark and runs the query. A caller must
 * set those three report fields, and compute every referenced item, before calling evaluate.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.service.LFException;

import java.util.StringTokenizer;

/**
 * 该对象主要用于就报表所关联的特殊的表达式进行公式计算。
 * 即针对 +[]，[]或者 -[] 格式的表达式，或者是 {}或+{}或-{} 格式的表达式。
 */

public final class AccountFormula {
  public String expression;
  public boolean isComposite;
  public int sign = 1;
  public FormulaTable report;

  public String sql;
  public String[] items = null;

  public AccountFormula(String unitName,FormulaTable fm,String reserved) throws Exception {
    // Any "{" plus a "}" past index 0 selects the brace form, e.g. "-{1.1}"; everything else, e.g.
    // "[1001 qmye]", goes to the bracket parser.
    if (unitName.indexOf("{") >= 0 && unitName.indexOf("}") > 0) {
      isComposite = true;
      report = fm;
      parseCompositeExpression(unitName);
    }
    else {
      isComposite = false;
      report = fm;
      parseAccountExpression(unitName);
    }
  }

  /**
   * 解析对账户中的数据进行考察的情况。一般标准格式为：[科目编号 参数1]
   * 针对这种类型的表达式进行解析
   * @param expre String
   * @throws Exception
   */
  private void parseAccountExpression(String expre) throws Exception {
    //表达式分析结果
    expression = expre.trim();
    // The term must start with "+[", "[" or "-["; "+" is accepted but leaves sign at 1.
    if (expression.indexOf("+[") != 0 && expression.indexOf("[") != 0 &&
        expression.indexOf("-[") != 0) {
      throw new LFException("表达式：" + expression +
                              " 的开始格式不对,应该是“+[，[，-[”中的一种!");
    }
    if (expression.lastIndexOf("]") != expression.length() - 1) {
      throw new LFException("表达式：" + expression +
                              " 的结束格式不对，应该是以“]”结束!");
    }
    if (expression.indexOf("-") == 0) {
      sign = -1; //控制正负
    }
    // Takes the text between the first "[" and the final "]", e.g. "-[1001 qmye]" gives "1001
    // qmye".
    String exprTemp = expression.substring(expression.indexOf("[") + 1,
                                           expression.length() - 1);
    StringTokenizer tk = new StringTokenizer(exprTemp, " ");//进行空格分割
    int cn = 0; //分割出来 token 数量
    String param = null; // 科目信息
    String curTk = "";
    // The first token is the subject code, and each later token overwrites sql, so with several
    // parameters only the last one counts.
    for (; tk.hasMoreElements(); cn++) {
      curTk = ( (String) tk.nextElement()).trim();
      if (cn == 0) { //设置科目信息
        param = curTk;
        int i = 0;
        // Case-insensitive linear scan over the list cached by ReportManager.getSubjectCodes();
        // reaching the end means no match.
        for (; i < ReportManager.getSubjectCodes().length; i++) {
          if (ReportManager.getSubjectCodes()[i].equalsIgnoreCase(param)) { //判断科目编号是否是已有科目之一
            break;
          }
        }
        if (i == ReportManager.getSubjectCodes().length) {
          throw new LFException("表达式：" + expression + " 中的科目编号：" + param +
                                  " 不正确！");
        }
        continue;
      }

      if (curTk.equalsIgnoreCase("ncye")) { //年初余额
        // The sign is written into the SQL as a literal multiplier ("-1*sum(ye)"), and this query
        // sums every code starting with param for month '01' of the year.
        sql = "select " + sign +
            "*sum(ye) from cw_kmmxz where jllx='1' and nd='?yyyy' and yf='01' and kmbh like '" + param + "%'";
      }
      else if (curTk.equalsIgnoreCase("qcye")) { //期初余额
        // Unlike ncye and the default, these parameters match the code exactly and use the month
        // placeholder.
        sql = "select " + sign +
            "*qcye from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '" + param + "'";
      }
      else if (curTk.equalsIgnoreCase("jfje")) { //借方金额
        sql = "select " + sign +
            "*jfje from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '" + param + "'";
      }
      else if (curTk.equalsIgnoreCase("dfje")) { //贷方金额
        sql = "select " + sign +
            "*dfje from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '" + param + "'";
      }
      else if (curTk.equalsIgnoreCase("qmye")) { //期末余额
        sql = "select " + sign +
            "*qmye from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '" + param + "'";
      }
      else {
        throw new LFException("表达式：" + expression +
                                " 的参数不对，请使用（ncye,qcye,jfje,dfje,qmye）中的一种！");
      }
    }

    // A lone subject code with no parameter falls back to a prefix-match sum for the report's
    // month.
    if (cn == 1) {
      sql = "select " + sign +
          "*ye from cw_kmmxz where jllx='3' and nd='?yyyy' and yf='?mm' and kmbh like '" + param + "%'";
    }
    //--结束-----------------------表达式分析结果
  }

  /**
   * Parses the brace form, which refers to other items of the same report instead of the ledger;
   * items that are themselves references are rejected so totals cannot nest.
   */
  private void parseCompositeExpression(String expre) throws Exception {
    //表达式分析结果
    expression = expre.trim();
    if (expression.indexOf("+{") != 0 && expression.indexOf("{") != 0 &&
        expression.indexOf("-{") != 0) {
      throw new LFException("表达式：" + expression +
                              " 的开始格式不对,应该是“+{，{，-{”中的一种!");
    }
    if (expression.lastIndexOf("}") != expression.length() - 1) {
      throw new LFException("表达式：" + expression +
                              " 的结束格式不对，应该是以“}”结束!");
    }
    if (expression.indexOf("-") == 0) {
      sign = -1;
    }
    String exprTemp = expression.substring(expression.indexOf("{") + 1,
                                           expression.length() - 1);
    // Without "-" the inner text is one item code, so an item code containing "-" is always read
    // as a range.
    if (exprTemp.indexOf("-") < 0) {
      if (report.indexOfField(exprTemp) >= 0) {
        if (report.hasReference(exprTemp)) {
          throw new LFException("表达式：" + expression + " 的是合计型的，不能嵌套使用," +
                                  "{}中的项目: " + exprTemp  +
                                  " 不能引用，请引用该项目的原始计算公式。");
        }
        items = new String[1];
        items[0] = exprTemp;
      }
      else {
        throw new LFException("表达式：" + expression +
                                " 的格式不对,{}中的项目: " + exprTemp + " 不是正确的项目编号");
      }
    }
    else {
      // Splits at the first "-": "{1.1-1.5}" gives begin "1.1" and end "1.5".
      String beginCode = exprTemp.substring(0, exprTemp.indexOf("-"));
      String endCode = exprTemp.substring(exprTemp.indexOf("-") + 1);
      if (report.indexOfField(beginCode) < 0) {
          throw new LFException("表达式：" + expression +
                                " 的格式不对,{}中的项目: " + beginCode +
                                " 不是正确的项目编号");
        }
        if (report.indexOfField(endCode) < 0) {
          throw new LFException("表达式：" + expression +
                                " 的格式不对,{}中的项目: " + endCode +
                                " 不是正确的项目编号");
        }
        int fieldCount = 0;
        // Sized for the worst case and copied into an exact-length items array afterwards.
        String[] fields = new String[report.fieldCodes.length];
        for (int i = 0; i < report.fieldCodes.length; i++) {
          // The range is chosen by case-insensitive string order, not numeric order: with codes
          // 1.1, 1.2, 1.10, 2.1 the range 1.1-1.2 picks 1.1, 1.2 and 1.10, kept in fieldCodes
          // order.
          if (report.fieldCodes[i].compareToIgnoreCase(beginCode) >= 0 &&
              report.fieldCodes[i].compareToIgnoreCase(endCode) <= 0) {
            if (report.hasReference(report.fieldCodes[i])){
              throw new LFException("表达式：" + expression + " 的范围指定的项目: " + report.fieldCodes[i] +
                                              " 是合计型的，不能嵌套使用，请引用该项目的原始计算公式。");
            }
            else{
              fields[fieldCount] = report.fieldCodes[i];
              fieldCount++;
            }
          }
        }
        items = new String[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
          items[i] = fields[i];
        }
      }
  }
  //进行计算
  public final String evaluate( ) throws Exception {
    // 分解解析结果，并将其反映到sql语句中
    if (isComposite) { //本质上是对报表中已有的公式进行引用并计算，所以只要引用报表中已经计算过的公式值进行运算即可
      // Each item must already have a Double in report.computedValues; with sign -1 and values 3.0
      // and 4.5 the result is "-7.5".
      double result = 0;
      for (int i = 0; i < items.length; i++) {
        //汇总
        result +=
            ( (Double) report.computedValues.getIgnoreCase(items[i])).
            doubleValue() * sign;
      }
      return String.valueOf(result);
    }
    else {
      //替换 ?yyyy, ?mm, ?dd 占位符
      sql = com.lf.lfbase.util.WebUtil.replaceAllOccurrences(sql,
          "?yyyy", report.keyName);
      sql = com.lf.lfbase.util.WebUtil.replaceAllOccurrences(sql,
          "?mm", report.groupName);
      sql = com.lf.lfbase.util.WebUtil.replaceAllOccurrences(sql,
          "?dd", report.remark);
      String[] as = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
      // A null, empty or blank result yields "0"; otherwise only the first element is returned.
      if (as == null || as.length <= 0 || com.lf.lfbase.util.WebUtil.isBlank(as[0])) {
        return "0";
      }
      else {
        return as[0];
      }
    }
  }

}
