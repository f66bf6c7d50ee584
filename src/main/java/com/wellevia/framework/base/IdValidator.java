/*
 * Recognises ids that carry no information: empty, "null"/"unknown" texts and ids made only of
 * zeros and separators, as returned when tracking is limited.
 */
package com.wellevia.framework.base;

import java.util.Locale;

public final class IdValidator {

    private IdValidator() {
    }

    public static boolean isInvalid(String id) {
        if (id == null || id.isEmpty()) {
            return true;
        }
        String lower = id.toLowerCase(Locale.US);
        if ("null".equals(lower) || "unknown".equals(lower)) {
            return true;
        }
        return lower.replace("0", "").replace("-", "").replace(":", "").isEmpty();
    }
}
