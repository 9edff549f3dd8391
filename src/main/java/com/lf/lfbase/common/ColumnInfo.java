package com.lf.lfbase.common;


public final class ColumnInfo {
    public String label;
    public String sqlField;
    public String format;
    public String defaultValue;

    /**
     * Arrays with fewer than five parts leave all fields unchanged. Parts 1 to 4 fill the fields,
     * trimmed.
     */
    public final void parse(String[] parts) {
        if (parts.length < 5) return;

        parts[0].trim();
        this.label = parts[1].trim();
        this.sqlField = parts[2].trim();
        this.format = parts[3].trim();
        this.defaultValue = parts[4].trim();
    }
}
