/*
 * Holds one filter condition (a key, an operator and up to two values) and converts lists of them
 * to and from one string. In that string, items are separated by the triple-dollar marker and
 * fields by the triple-tilde marker.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.util.WebUtil;

public final class FilterItem {
    public String key;
    public String operator;
    public String value;
    public String value2;

    /**
     * A blank value or value2 becomes "".
     */
    public FilterItem(String key, String operator, String value, String value2) {
        this.key = key;
        this.operator = operator;
        if (!WebUtil.isBlank(value)) {
            this.value = value;
        } else {
            this.value = "";
        }
        if (!WebUtil.isBlank(value2)) {
            this.value2 = value2;
        } else {
            this.value2 = "";
        }
    }

    /**
     * Used for three-field entries. Unlike the public constructor, it keeps value as given and
     * does not turn a blank into "".
     */
    private FilterItem(String key, String operator, String value) {
        this.key = key;
        this.operator = operator;
        this.value = value;
        this.value2 = "";
    }

    public static ArrayList parseList(String valueList) {
        ArrayList first = new ArrayList();
        if (WebUtil.isBlank(valueList)) return first;

        String[] array = WebUtil.splitTrimmed(valueList,
                BillSettings.tripleDollarMarker);

        for (int i = 0; (array != null) && (i < array.length); i++) {
            String[] itemArray = WebUtil.splitTrimmed(array[i],
                    BillSettings.tripleTildeMarker);

            // Only entries with three or four fields become items; entries with any other field
            // count are dropped silently.
            if (itemArray == null) continue;
            if (itemArray.length == 3)
                first.add(new FilterItem(itemArray[0], itemArray[1],
                        itemArray[2]));
            if (itemArray.length == 4)
                first.add(new FilterItem(itemArray[0], itemArray[1],
                        itemArray[2], itemArray[3]));
        }

        return first;
    }

    /**
     * Writes each item as key, operator, value and value2 joined by the tilde marker, with a blank
     * value written as the text "null", so every item has four fields. Each item is preceded by
     * the dollar marker, so a non-empty result starts with it and an empty list gives "".
     */
    public static String joinList(ArrayList list) {
        String valuesList = "";
        for (int i = 0; i < list.size(); i++) {
            FilterItem item = (FilterItem) list.get(i);
            String value = "";
            value = item.key + BillSettings.tripleTildeMarker +
                    item.operator;
            if (!WebUtil.isBlank(item.value))
                value = value + BillSettings.tripleTildeMarker + item.value;
            else {
                value = value + BillSettings.tripleTildeMarker + "null";
            }
            if (!WebUtil.isBlank(item.value2))
                value = value + BillSettings.tripleTildeMarker + item.value2;
            else {
                value = value + BillSettings.tripleTildeMarker + "null";
            }
            valuesList = valuesList + BillSettings.tripleDollarMarker + value;
        }
        return valuesList;
    }
}
