/*
 * Where the app is distributed: APP and MAIN_LAND fetch an OAID, OVERSEA the advertising id.
 */
package com.wellevia.framework.base.ad;

public enum BaseframeworkAccessType {
    APP,
    MAIN_LAND,
    OVERSEA
}
