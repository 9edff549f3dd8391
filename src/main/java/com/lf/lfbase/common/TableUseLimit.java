/*
 * Holds a record's fields; parse copies trimmed fields 1–4 into the four strings.
 */
package com.lf.lfbase.common;


public final class TableUseLimit {
    public String limitQxzIds;
    public String modulId;
    public String period;
    public String freeQxzIds;

    public final void parse(String[] parts) {
        // Fewer than five parts leaves every field unchanged.
        if (parts.length < 5) return;

        parts[0].trim();
        this.limitQxzIds = parts[1].trim();
        this.modulId = parts[2].trim();
        this.period = parts[3].trim();
        this.freeQxzIds = parts[4].trim();
    }
}
