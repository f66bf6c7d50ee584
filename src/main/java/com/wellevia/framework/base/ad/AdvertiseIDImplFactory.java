/*
 * Chooses and builds the advertising-ID provider for an access type. APP always gets a
 * device-specific provider and OVERSEA gets OverseaAdvertiseId. MAIN_LAND picks between a
 * device-specific provider and a MIIT-backed aggregator: first from the cached OAID source, then
 * from the bundled config asset, then from whether MiitAdvertiseId reports itself available. The
 * MIIT path also wraps a device-specific provider, so AdvertiseIdAggregator combines both sources
 * on the given executor. Device-specific selection runs a fixed sequence of ManufacturerDetector
 * checks where the first match wins, and FallbackAdvertiseId covers devices that match none; any
 * other or null access type throws IllegalStateException.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;

import com.wellevia.framework.base.ad.adid.OverseaAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.ManufacturerDetector;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.BravoAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.DeltaAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.EchoAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.FallbackAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.FoxtrotAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.GolfAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.HotelAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.IndiaAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.JulietAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.KiloAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.LimaAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.MikeAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.NovemberAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.OscarAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.PapaAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.QuebecAdvertiseId;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.SharedAdvertiseId;
import com.wellevia.framework.base.ad.oaidmiit.MiitAdvertiseId;
import com.wellevia.framework.base.device.OAIDSourceType;
import com.wellevia.framework.base.utils.CacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class AdvertiseIDImplFactory {

    /**
     * Package-private entry used by FetchTask with the handler's worker pool; create() reaches the
     * same code with the same pool. The MAIN_LAND branch returns or throws on each of its paths,
     * so only APP and OVERSEA fall through to the shared return at the end.
     */
    static IAdvertiseId resolveAccess(Context context, BaseframeworkAccessType accessType, Executor exec) {
        IAdvertiseId advertiseId;
        if (BaseframeworkAccessType.APP.equals(accessType)) {
            advertiseId = createManufacturerId(context);
        } else if (BaseframeworkAccessType.OVERSEA.equals(accessType)) {
            advertiseId = new OverseaAdvertiseId();
        } else if (BaseframeworkAccessType.MAIN_LAND.equals(accessType)) {
            // A previously cached source decides the branch directly and skips reading the asset;
            // only a null cache falls through to the config file.
            OAIDSourceType source = CacheUtils.getOAIDSource();
            if (source == null) {
                // Try-with-resources closes both streams on every path, including the early
                // returns inside the block.
                try (InputStream is = context.getAssets().open("WelleViaConfig.json");
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    // The asset is copied in 1024-byte chunks and decoded as UTF-8 only after all
                    // bytes are collected, so a multi-byte character split across two reads still
                    // decodes correctly.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    String json = output.toString("UTF-8");
                    JSONObject jsonObject = new JSONObject(json);
                    // getJSONObject and getBoolean throw when the key is missing or has the wrong
                    // type, which sends control to the catch below instead of choosing a default
                    // here.
                    JSONObject welleViaObject = jsonObject.getJSONObject("wp_baseframework");
                    if (welleViaObject.getBoolean("useManufacturers")) {
                        return createManufacturerId(context);
                    } else {
                        return createMiitId(context, exec);
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing asset, malformed JSON or an absent key, is
                    // settled by availability: if MiitAdvertiseId reports unavailable the
                    // device-specific provider is used, otherwise the MIIT aggregator.
                    if (!MiitAdvertiseId.isAvailable()) {
                        return createManufacturerId(context);
                    } else {
                        return createMiitId(context, exec);
                    }
                }
            } else {
                if (OAIDSourceType.MIIT == source) {
                    return createMiitId(context, exec);
                } else if (OAIDSourceType.MANUFACTURER == source) {
                    return createManufacturerId(context);
                }
            }
            // Reached only when a cached source is neither MIIT nor MANUFACTURER.
            throw new IllegalStateException("Unknown accessType or SDKType");
        } else {
            // Also covers a null access type, since calling equals on each constant with null
            // returns false.
            throw new IllegalStateException("Unknown accessType or SDKType");
        }
        return advertiseId;
    }

    /**
     * Public counterpart of resolveAccess that supplies the shared worker pool from
     * AdvertiseIdHandler, so aggregators built here run on the same threads as handler fetches.
     */
    public static IAdvertiseId create(Context context, BaseframeworkAccessType accessType) {
        return resolveAccess(context, accessType, AdvertiseIdHandler.getInstance().getExecutor());
    }

    /**
     * The MIIT provider is paired with the device-specific provider for this device, so each MIIT
     * aggregator also carries a manufacturer source; the aggregator and the executor decide how
     * the two are combined.
     */
    private static IAdvertiseId createMiitId(Context context, Executor exec) {
        MiitAdvertiseId miit = new MiitAdvertiseId();
        IAdvertiseId manufacturer = createManufacturerId(context);
        return new AdvertiseIdAggregator(miit, manufacturer, exec);
    }

    /**
     * Checks run top to bottom and return on the first match, so a device that satisfies two
     * detectors gets the provider of the earlier check, and reordering them changes which provider
     * such a device gets. Only the Oscar check needs the context. A device matching no check gets
     * FallbackAdvertiseId.
     */
    private static IAdvertiseId createManufacturerId(Context context) {
        if (ManufacturerDetector.isAlphaDevice()) {
            return SharedAdvertiseId.forAlphaDevice();
        } else if (ManufacturerDetector.isBravoDevice()) {
            return new BravoAdvertiseId();
        } else if (ManufacturerDetector.isCharlieDevice()) {
            return SharedAdvertiseId.forCharlieDevice();
        } else if (ManufacturerDetector.isDeltaDevice()) {
            return new DeltaAdvertiseId();
        } else if (ManufacturerDetector.isEchoDevice() || ManufacturerDetector.isEchoVariantDevice()) {
            return new EchoAdvertiseId();
        } else if (ManufacturerDetector.isFoxtrotDevice()) {
            return new FoxtrotAdvertiseId();
        } else if (ManufacturerDetector.isGolfDevice()) {
            return new GolfAdvertiseId();
        } else if (ManufacturerDetector.isHotelDevice() ||
                ManufacturerDetector.isHotelVariantDevice() ||
                ManufacturerDetector.isHotelSecondVariantDevice()) {
            return new HotelAdvertiseId();
        } else if (ManufacturerDetector.isIndiaDevice()) {
            return new IndiaAdvertiseId();
        } else if (ManufacturerDetector.isJulietDevice()) {
            return new JulietAdvertiseId();
        } else if (ManufacturerDetector.isKiloDevice()) {
            return new KiloAdvertiseId();
        } else if (ManufacturerDetector.isLimaDevice()) {
            return new LimaAdvertiseId();
        } else if (ManufacturerDetector.isMikeDevice() ||
                ManufacturerDetector.isMikeVariantDevice()) {
            return new MikeAdvertiseId();
        } else if (ManufacturerDetector.isNovemberDevice() ||
                ManufacturerDetector.isNovemberVariantDevice()) {
            return new NovemberAdvertiseId();
        } else if (ManufacturerDetector.isOscarDevice(context)) {
            return new OscarAdvertiseId();
        } else if (ManufacturerDetector.isPapaDevice()) {
            return new PapaAdvertiseId();
        } else if (ManufacturerDetector.isQuebecDevice()) {
            return new QuebecAdvertiseId();
        } else {
            return new FallbackAdvertiseId();
        }
    }
}
