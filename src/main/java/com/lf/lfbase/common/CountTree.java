/*
 * Orders flat (code, label) pairs into depth-first tree order, where form lists the code length
 * added at each level and a child's code starts with its parent's code. buildTree resets the write
 * position before fillTree recurses, and leaf labels get a " √" suffix.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

public final class CountTree {
    private int depth = 0;
    private String[] result = null;

    public final String[] buildTree(String[] sourceRows, String[] form) throws Exception {
        this.result = new String[sourceRows.length];
        this.depth = 0;
        fillTree(sourceRows, 1, "", form);
        return this.result;
    }

    private void fillTree(String[] sourceRows, int m, String currentRow, String[] form) throws Exception {
        boolean isEnd = true;
        // Level m takes codes whose length is the sum of the first m form entries: with form
        // {"2","3"}, level 1 takes 2-character codes and level 2 takes 5-character codes that
        // begin with their parent.
        int countRowNumber = sumCounts(m, form);

        String nextRow = "";
        for (int i = 0; i < sourceRows.length; i += 2) {
            if ((sourceRows[i].equalsIgnoreCase(currentRow)) ||
                    (sourceRows[i].length() != countRowNumber) ||
                    (sourceRows[i].indexOf(currentRow) != 0)) {
                continue;
            }
            this.result[this.depth] = sourceRows[i];
            this.result[(this.depth + 1)] = sourceRows[(i + 1)];
            this.depth += 2;
            nextRow = sourceRows[i];
            fillTree(sourceRows, m + 1, nextRow, form);
            isEnd = false;
        }
        // When no child was written, the last label written belongs to this node, so that label is
        // marked as a leaf.
        if ((isEnd) && (this.depth > 1)) {
            this.result[(this.depth - 1)] = (this.result[(this.depth - 1)] + " √");
        }
    }

    private static int sumCounts(int m, String[] form) throws Exception {
        int total = 0;
        for (int i = 0; (i < m) && (i < form.length); i++) {
            total += WebUtil.parseIntSafe(form[i]);
        }
        return total;
    }
}
