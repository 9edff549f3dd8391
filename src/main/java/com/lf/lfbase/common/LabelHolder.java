/*
 * Takes the fourth entry as the label, but only from arrays of five or more entries.
 */
package com.lf.lfbase.common;

public final class LabelHolder {
    public String label;

    public final void parse(String[] parts) {
        if (parts.length < 5) return;
        this.label = parts[3];
    }
}
