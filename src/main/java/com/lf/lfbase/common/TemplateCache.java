/*
 * Caches filter templates by id, ignoring case, and hands out a copy on every call so the cached
 * instance stays unchanged. Only type "1" templates are cached, and only while
 * BillSettings.enabledFlag is "1".
 */
package com.lf.lfbase.common;


public final class TemplateCache {
    private static LowerCaseMap cache = new LowerCaseMap();

    public static void clear() {
        cache.clear();
    }


    public static FilterTemplate getTemplate(String templateId) throws Exception {
        FilterTemplate template = (FilterTemplate) cache.getIgnoreCase(templateId);
        FilterTemplate result = null;
        if (template == null) {
            result = new FilterTemplate(templateId);
            if ((result.type.equalsIgnoreCase("1")) && (BillSettings.enabledFlag.equalsIgnoreCase("1"))) {
                cache.putIgnoreCase(result.templateId, result.copy());
            }
        } else {
            result = template.copy();
        }

        return result;
    }
}
