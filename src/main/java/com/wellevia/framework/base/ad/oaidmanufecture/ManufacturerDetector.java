/*
 * Recognises the device's vendor by its code name: a vendor device reports the code name as
 * Build.MANUFACTURER, a variant as Build.BRAND, and the second variant carries it in
 * Build.DISPLAY; Oscar devices are recognised by the installed id service package.
 */
package com.wellevia.framework.base.ad.oaidmanufecture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * Each check compares one fixed code name, ignoring case, with a trimmed Build field. A null field
 * becomes "" and so never matches. The Oscar check alone needs a Context and asks the package
 * manager instead of reading Build. The checks are independent of each other, so one device can
 * satisfy several, and callers decide which one counts.
 */
public final class ManufacturerDetector {

    private ManufacturerDetector() {
    }

    private static boolean manufacturer(String code) {
        // Example: a MANUFACTURER of " Bravo " trims to "Bravo", which equalsIgnoreCase matches
        // against "bravo".
        return code.equalsIgnoreCase(trim(Build.MANUFACTURER));
    }

    private static boolean brand(String code) {
        return code.equalsIgnoreCase(trim(Build.BRAND));
    }

    private static String trim(String value) {
        // Null becomes "" so that equalsIgnoreCase and toLowerCase never receive null.
        return value == null ? "" : value.trim();
    }

    public static boolean isAlphaDevice() { return manufacturer("alpha"); }

    public static boolean isBravoDevice() { return manufacturer("bravo"); }

    public static boolean isCharlieDevice() { return manufacturer("charlie"); }

    public static boolean isDeltaDevice() { return manufacturer("delta"); }

    public static boolean isEchoDevice() { return manufacturer("echo"); }

    /**
     * This check reads Build.BRAND instead of MANUFACTURER, with the same trimming and case rules.
     */
    public static boolean isEchoVariantDevice() { return brand("echo"); }

    public static boolean isFoxtrotDevice() { return manufacturer("foxtrot"); }

    public static boolean isGolfDevice() { return manufacturer("golf"); }

    public static boolean isHotelDevice() { return manufacturer("hotel"); }

    public static boolean isHotelVariantDevice() { return brand("hotel"); }

    public static boolean isHotelSecondVariantDevice() {
        // Unlike the other checks this is a substring test: any DISPLAY that contains "hotel" in
        // any case matches, e.g. "HOTEL_OS 2.1", which lowercases to "hotel_os 2.1".
        return trim(Build.DISPLAY).toLowerCase(Locale.US).contains("hotel");
    }

    public static boolean isIndiaDevice() { return manufacturer("india"); }

    public static boolean isJulietDevice() { return manufacturer("juliet"); }

    public static boolean isKiloDevice() { return manufacturer("kilo"); }

    public static boolean isLimaDevice() { return manufacturer("lima"); }

    public static boolean isMikeDevice() { return manufacturer("mike"); }

    public static boolean isMikeVariantDevice() { return brand("mike"); }

    public static boolean isNovemberDevice() { return manufacturer("november"); }

    public static boolean isNovemberVariantDevice() { return brand("november"); }

    public static boolean isOscarDevice(Context context) {
        try {
            // Flag 0 asks for no extra package details because only the package's presence
            // matters. A missing package throws NameNotFoundException, which becomes false.
            context.getPackageManager().getPackageInfo("com.oscar.id", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPapaDevice() { return manufacturer("papa"); }

    public static boolean isQuebecDevice() { return manufacturer("quebec"); }
}
