/*
 * Decides whether a returned advertise id may be used: trimmed, non-empty and not a placeholder.
 */
package com.wellevia.framework.base.ad;

import com.wellevia.framework.base.IdValidator;

public final class AdvertiseIdValidator {

    private AdvertiseIdValidator() {
    }

    public static boolean isValid(String id) {
        return id != null && !IdValidator.isInvalid(id.trim());
    }
}
