/*
 * Builds a cross-tab analysis. One SQL query returns flat rows of left dimension values, one head
 * value and metric values, and analyze pivots them so each combination of left values becomes one
 * output row with a block of metrics per head value. buildQuery assembles that query from four
 * parts supplied by CountConfig and adds the table join, the caller's where clause and the
 * permission filters. For time-based head options, distinctValues derives the head values from the
 * query result and stores them back on the head dimension. All arrays are flat, with row r and
 * column c at r * columnCount + c.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

public final class AnalysisBuilder {
    /**
     * Returns (value, label) pairs for the distinct values of column index, in first-seen order,
     * plus a closing pair with an empty key and a label for unentered data, so two distinct values
     * give 6 entries. If there are more distinct values than the max_count_head_cols preference
     * allows, it returns one element holding a warning instead, which gives analyze a head count
     * of 1 / 2 = 0 and makes it return null.
     */
    private static String[] distinctValues(String[] rows, int index, int colCount) throws Exception {
        if ((rows == null) || (rows.length == 0)) return new String[0];

        java.util.ArrayList list = new java.util.ArrayList();
        for (int i = 0; i < rows.length / colCount; i++) {
            WebUtil.addIfAbsent(list, rows[(i * colCount + index)]);
        }
        int maxCount = WebUtil.parseIntSafe(
                SystemPreference.getPreference("max_count_head_cols"));
        if (list.size() > maxCount) {
            String[] results = new String[1];
            results[0] = ("头部的分析项目超过了最大限度" + Integer.toString(maxCount) + "个，请通过筛选，取部分项目进行分析！");
            return results;
        }

        String[] values = new String[list.size() * 2 + 2];
        for (int i = 0; i < list.size(); i++) {
            values[(i * 2)] = ((String) list.get(i));
            values[(i * 2 + 1)] = ((String) list.get(i));
        }
        values[(list.size() * 2)] = "";
        values[(list.size() * 2 + 1)] = "未录入";

        return values;
    }

    public static String[] analyze(String[] headValues, String whereClause,
                                   CountConfig config, ListModel listModel, HttpServletRequest request) throws Exception {
        String[] rows = buildQuery(whereClause, config, listModel, request);
        int leftCount = config.activeDimensions.length;
        int metricCount = config.activeMetrics.length;
        // Each query row holds the left dimensions, then the head value, then the metrics: with 2
        // dimensions and 3 metrics a row spans 6 cells and the head value sits at offset 2.
        int colCount = leftCount + 1 + metricCount;
        if (config.headDimension.optionType.equalsIgnoreCase("countontimeopt")) {
            headValues = distinctValues(rows, leftCount, colCount);
            config.headDimension.extraItems = headValues;
        }
        int headCount = headValues.length / 2;
        if ((rows == null) || (rows.length < 1) || (leftCount < 1) ||
                (metricCount < 1) || (headCount < 1)) {
            return null;
        }
        LowerCaseMap headMap = new LowerCaseMap();
        int key = 0;
        java.util.ArrayList list = new java.util.ArrayList();
        String sKey = "";
        // Rows fall into the same group only when consecutive rows have the same concatenated left
        // values, so the query must return them ordered by those dimensions. A row whose head
        // value matches no entry is dropped and never opens a group. The group counter starts at
        // 1, and each matched cell is stored under "group-headIndex", such as "1-0".
        for (int i = 0; i < rows.length / colCount; i++) {
            String headval = rows[(i * colCount + leftCount)];
            for (int j = 0; j < headValues.length / 2; j++) {
                if (!headval.equalsIgnoreCase(headValues[(j * 2)])) {
                    continue;
                }
                String newKey = "";
                String[] recordRow = new String[leftCount];
                for (int m = 0; m < leftCount; m++) {
                    recordRow[m] = rows[(i * colCount + m)];
                    newKey = newKey + rows[(i * colCount + m)];
                }
                if ((!newKey.equalsIgnoreCase(sKey)) || (list.size() == 0)) {
                    list.add(recordRow);
                    key++;
                    sKey = newKey;
                }
                String mapKey = Integer.toString(key) + "-" + Integer.toString(j);
                String[] countRow = new String[metricCount];
                for (int m = 0; m < metricCount; m++) {
                    countRow[m] = rows[(i * colCount + leftCount + 1 + m)];
                }
                headMap.putIgnoreCase(mapKey, countRow);
                break;
            }
        }
        // Each output row holds the left values, then metricCount cells per head value: with 2
        // dimensions, 3 metrics and 4 head values it has 14 cells, and metric l of head k lands at
        // 2 + k * 3 + l. Head values with no data are filled with "0".
        int rowColCount = leftCount + metricCount * headCount;
        String[] results = new String[rowColCount * list.size()];
        for (int i = 0; i < list.size(); i++) {
            String[] rowValue = (String[]) list.get(i);
            for (int j = 0; j < leftCount; j++) {
                results[(i * rowColCount + j)] = rowValue[j];
            }
            for (int k = 0; k < headCount; k++) {
                String[] countRow = (String[]) headMap.getIgnoreCase(Integer.toString(i + 1) + "-" + Integer.toString(k));
                if ((countRow == null) || (countRow.length < 1)) {
                    for (int l = 0; l < metricCount; l++) {
                        results[(i * rowColCount + leftCount + k * metricCount + l)] = "0";
                    }
                } else {
                    for (int m = 0; m < countRow.length; m++) {
                        results[(i * rowColCount + leftCount + k * metricCount + m)] = countRow[m];
                    }
                }
            }
        }
        return results;
    }

    private static String[] buildQuery(String whereClause, CountConfig config,
                                       ListModel listModel, HttpServletRequest request) throws Exception {
        // The four parts are joined in order. Conditions are appended to part 1 with a leading "
        // and ", so part 1 must already open a where clause; any other part count makes the method
        // return null.
        String[] baseSql = config.buildTopQueryParts();
        if ((baseSql == null) || (baseSql.length != 4)) {
            return null;
        }

        String tableSql = TableDefinition.buildJoinCondition(
                listModel.listModul, listModel.tableNames);
        baseSql[0] = baseSql[0] + " from " + tableSql + "  ";

        if (!WebUtil.isBlank(whereClause)) {
            baseSql[1] += " and " + whereClause;
        }
        String dataFilter = PermissionCheck.buildDataFilterForRequest(config.qxBmCols,
                config.qxRyCols, config.headGroups, config.leftGroups, request,
                listModel.tableNames[0]);
        if (!WebUtil.isBlank(dataFilter)) {
            baseSql[1] += " and " + dataFilter;
        }

        // Unlike the optional where clause and data filter, the relation condition is appended
        // every time.
        baseSql[1] += " and " + PermissionHelper.getRelationCondition(
                listModel.tableNames[0], request);

        String sql = baseSql[0] + baseSql[1] + baseSql[2] + baseSql[3];

        return SqlQuery.queryRows(sql);
    }
}
