/*
 * Turns the outcome of an OAID fetch into a flat map of string fields and uploads it as a
 * statistics event through a platform class found at run time. Each report method first checks
 * that a context exists and that the access type is APP or MAIN_LAND. It then builds overall
 * fields from the result, plus a block of miit_* and manufacturer_* fields, taken from recorded
 * provider outcomes or synthesized when none are given. Error messages are sorted into reason
 * codes by ordered keyword tables, and raw messages are redacted and truncated before sending. The
 * reflective handle is resolved once under a lock and cached, even when the lookup fails.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;
import android.os.Build;

import com.wellevia.framework.base.ad.AdvertiseIdListener.AdvertiseIdResult;
import com.wellevia.framework.base.ad.OaidFetcher.ProviderOutcomes;
import com.wellevia.framework.base.ad.OaidFetcher.ProviderResult;
import com.wellevia.framework.base.log.CSJLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports OAID fetch outcomes to the DFGA platform, which is looked up by reflection.
 */
public final class OaidStatsReporter {

    /**
     * Only static members; the class is never instantiated.
     */
    private OaidStatsReporter() {
    }

    /**
     * Event name for the result returned to the caller; the late name below is used by
     * reportLateFetchResult for a result that ends in the background.
     */
    static final String eventFetchResult = "oaidFetchResult";
    static final String eventFetchLateResult = "oaidFetchLateResult";

    /**
     * Passed unchanged as the int argument of every reflective uploadEvent call.
     */
    public static final int UPLOAD_TYPE = 8;
    /**
     * These names are resolved in loadDfgaHandle as a no-argument getInstance and
     * uploadEvent(Context, int, String, Map).
     */
    private static final String DFGA_PLATFORM_CLASS = "com.wellevia.dfga.sdk.DfgaPlatform";
    private static final String GET_INSTANCE_METHOD = "getInstance";
    private static final String UPLOAD_EVENT_METHOD = "uploadEvent";

    /**
     * Holds the two resolved methods. getInstance is invoked with a null receiver, so it must be
     * static on the platform class.
     */
    public static final class DfgaHandle {
        final Method getInstanceMethod;
        final Method uploadEventMethod;

        DfgaHandle(Method getInstanceMethod, Method uploadEventMethod) {
            this.getInstanceMethod = getInstanceMethod;
            this.uploadEventMethod = uploadEventMethod;
        }
    }

    /**
     * The handle is written before the flag, and both are volatile, so a reader that sees
     * dfgaLoaded true also sees the handle. A null handle with the flag set means the lookup
     * failed and will not be retried.
     */
    private static volatile DfgaHandle dfgaHandle;
    private static volatile boolean dfgaLoaded;
    private static final Object LOCK = new Object();

    /**
     * Case-insensitive; captures an optionally negative integer after the prefix, e.g. "MIIT
     * response error: 1008614" yields "1008614".
     */
    private static final Pattern MIIT_ERROR_PATTERN =
        Pattern.compile("(?i)miit response error:\\s*(-?\\d+)");
    /**
     * Skips any dotted package prefix and captures the simple class name, e.g.
     * "java.lang.SecurityException: denied" yields "SecurityException".
     */
    private static final Pattern EXCEPTION_PATTERN =
        Pattern.compile("(?:[a-zA-Z_$][\\w$]*\\.)*([a-zA-Z_$][\\w$]*(?:Exception|Error))");
    /**
     * UUIDs are replaced before hex runs because their dash-separated groups are too short for the
     * 16-character hex pattern.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
        "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    private static final Pattern HEX_ID_PATTERN = Pattern.compile("(?i)[0-9a-f]{16,}");

    /**
     * Events that uploadStat could not hand to the platform instance. Read and reset to zero there;
     * a positive value is attached once as dropped_before to the next event that reaches it.
     */
    private static final AtomicLong droppedCount = new AtomicLong();

    /**
     * Does nothing unless the context is non-null and the access type is allowed; durationMs feeds
     * duration_ms, while timingWindowMs is used for the synthesized manufacturer duration when
     * outcomes is null.
     */
    static void reportFetchResult(Context context,
                                BaseframeworkAccessType accessType,
                                String requestedSource,
                                AdvertiseIdResult result,
                                long durationMs,
                                long timingWindowMs,
                                ProviderOutcomes outcomes) {
        if (context == null || !isAccessAllowed(accessType)) {
            return;
        }
        Map<String, String> params = buildFetchParams(accessType, requestedSource, result,
            durationMs, timingWindowMs, outcomes);
        sendEvent(context, eventFetchResult, params);
    }

    /**
     * Reason table used for the MIIT provider entry. The numeric codes are checked first, so a
     * message holding both "1008614" and "timeout" maps to result_delayed. A blank errorMsg falls
     * back to the extra field. Class-loading and error keywords come before the generic
     * "exception" test, e.g. "java.lang.ClassNotFoundException" gives class_missing, not
     * exception.
     */
    private static String classifyFailure(ProviderResult result) {
        if (result == null) return "unknown";
        if (result.success) return "invalid_oaid";
        String error = normalize(result.errorMsg);
        if (error.isEmpty()) error = normalize(result.extra);

        if (error.contains("1008611")) return "manufacturer_not_supported";
        if (error.contains("1008612")) return "device_not_supported";
        if (error.contains("1008613")) return "config_load_failed";
        if (error.contains("1008614")) return "result_delayed";
        if (error.contains("1008615")) return "helper_call_error";
        if (error.contains("1008616")) return "certificate_error";

        if (error.contains("classnotfound") || error.contains("class not found")
            || error.contains("noclassdeffounderror")) return "class_missing";
        if (error.contains("unsatisfiedlinkerror")) return "native_library_error";
        if (error.contains("nosuchmethoderror") || error.contains("abstractmethoderror")) return "api_incompatible";
        if (error.contains("securityexception")) return "permission_denied";
        if (error.contains("supplier is null")) return "supplier_null";
        if (error.contains("onsupport return false") || error.contains("not supported")
            || error.contains("not support") || error.contains("nosupport")) return "not_supported";
        if (error.contains("invalid")) return "invalid_oaid";
        if (error.contains("time out") || error.contains("timeout")) return "timeout";
        if (error.contains("response error")) return "init_error";
        // Reached only when neither errorMsg nor extra had text after trimming.
        if (error.isEmpty()) return "unknown";
        if (error.contains("exception")) return "exception";
        return "failed";
    }

    /**
     * Wraps the overall result as a failed provider attempt with duration -1 so it can be sorted
     * with the MIIT table.
     */
    static String classifyResultFailure(AdvertiseIdResult result) {
        return classifyFailure(result == null ? null : new ProviderResult(
            result.isSuccess(), result.getErrorMsg(), "failed", -1));
    }

    /**
     * A success flag is not enough; the returned ID must also pass AdvertiseIdValidator.
     */
    private static boolean isSuccessful(AdvertiseIdResult result) {
        return result != null
            && result.isSuccess()
            && AdvertiseIdValidator.isValid(result.getAdvertiseID());
    }

    /**
     * Timeout is recognised with the manufacturer table (classifyAttempt), so only time-out
     * wording in the message makes the status "timeout".
     */
    private static String resultStatus(AdvertiseIdResult result) {
        return isSuccessful(result) ? "success"
            : "timeout".equals(resultFailureReason(result)) ? "timeout" : "failed";
    }

    /**
     * Returns "none" when there is no failure or no message. Otherwise it flattens whitespace,
     * masks UUIDs and long hex runs, then truncates to MAX_DETAIL_LENGTH. Truncation runs last, so
     * the "[redacted-id]" placeholders count toward the limit. Only errorMsg is used, never extra.
     */
    private static String redactDetail(ProviderResult result, String reason) {
        if (result == null || "none".equals(reason)) return "none";
        String detail = result.errorMsg;
        if (detail == null || detail.trim().isEmpty()) return "none";
        detail = detail.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')
            .replaceAll("\\s+", " ").trim();
        detail = UUID_PATTERN.matcher(detail).replaceAll("[redacted-id]");
        detail = HEX_ID_PATTERN.matcher(detail).replaceAll("[redacted-id]");
        return detail.length() <= MAX_DETAIL_LENGTH ? detail : detail.substring(0, MAX_DETAIL_LENGTH);
    }

    /**
     * Same guard as reportFetchResult; the timing window is used for both duration fields of the
     * late event.
     */
    static void reportLateFetchResult(Context context,
                                     BaseframeworkAccessType accessType,
                                     String requestedSource,
                                     AdvertiseIdResult result,
                                     long timingWindowMs,
                                     boolean cacheCommitted,
                                     ProviderOutcomes outcomes) {
        if (context == null || !isAccessAllowed(accessType)) {
            return;
        }
        Map<String, String> params = buildLateParamsWithOutcomes(accessType, requestedSource,
            result, timingWindowMs, cacheCommitted, outcomes);
        sendEvent(context, eventFetchLateResult, params);
    }

    private static void sendEvent(Context context, String event, Map<String, String> params) {
        // Uses the application context when there is one, falling back to the given context.
        Context appContext = context.getApplicationContext();
        Context sendContext = appContext == null ? context : appContext;
        try {
            CSJLog.debug("reportEvent: " + event + " " + params.toString());
            uploadStat(sendContext, event, params);
        } catch (RuntimeException e) {
            CSJLog.warn("OAID statistics enqueue failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Uses the duration as the timing window and passes no outcomes, so the provider fields are
     * synthesized.
     */
    static Map<String, String> buildEventParams(BaseframeworkAccessType accessType,
                                               String requestedSource,
                                               AdvertiseIdResult result,
                                               long durationMs) {
        return buildFetchParams(accessType, requestedSource, result, durationMs, durationMs, null);
    }

    static Map<String, String> buildFetchParams(BaseframeworkAccessType accessType,
                                              String requestedSource,
                                              AdvertiseIdResult result,
                                              long durationMs,
                                              long timingWindowMs,
                                              ProviderOutcomes outcomes) {
        // A MIIT-first request is encoded as "MiitSDK>" followed by the manufacturer provider. For
        // example, "MiitSDK>X" with a valid ID whose source is "X" gives strategy miit_first,
        // manufacturer_provider "X" and fallback_used "1".
        String provider = orDefault(requestedSource, "unknown");
        // A blank result source falls back to the requested provider, not to "unknown".
        String finalSource = result == null ? "unknown" : orDefault(result.getSource(), provider);
        boolean valid = result != null
            && result.isSuccess()
            && AdvertiseIdValidator.isValid(result.getAdvertiseID());
        boolean miitFirst = provider.startsWith("MiitSDK>");
        String manufacturer = miitFirst ? provider.substring("MiitSDK>".length()) : provider;
        boolean fallbackUsed = miitFirst && valid && !"MiitSDK".equals(finalSource);

        Map<String, String> params = new HashMap<String, String>();
        params.put("access_type", accessType == null ? "unknown" : accessType.name());
        params.put("strategy", miitFirst ? "miit_first" : "manufacturer");
        params.put("requested_provider", provider);
        // Lower-cased with Locale.US so brand values group the same way on every device locale.
        params.put("device_brand", orDefault(Build.BRAND, "unknown").trim().toLowerCase(Locale.US));
        params.put("manufacturer_provider", orDefault(manufacturer, "unknown"));
        params.put("final_source", finalSource);
        params.put("success", valid ? "1" : "0");
        params.put("fallback_used", fallbackUsed ? "1" : "0");
        // The overall reason uses the errorReason table, which differs from the per-provider
        // tables.
        params.put("failure_reason", valid ? "none" : errorReason(result));
        params.put("result_stage", "business");
        params.put("duration_ms", String.valueOf(durationMs));
        // The timing window, not durationMs, becomes the duration of a synthesized manufacturer
        // entry.
        fillProviderStatus(params, outcomes, result, timingWindowMs, miitFirst);
        return params;
    }

    static Map<String, String> buildLateParams(BaseframeworkAccessType accessType,
                                              String requestedSource,
                                              AdvertiseIdResult result,
                                              long timingWindowMs,
                                              boolean cacheCommitted) {
        return buildLateParamsWithOutcomes(accessType, requestedSource, result, timingWindowMs, cacheCommitted, null);
    }

    /**
     * Starts from the normal fetch map, with the timing window as both durations, then overrides
     * result_stage and adds the late-only fields.
     */
    static Map<String, String> buildLateParamsWithOutcomes(BaseframeworkAccessType accessType,
                                                          String requestedSource,
                                                          AdvertiseIdResult result,
                                                          long timingWindowMs,
                                                          boolean cacheCommitted,
                                                          ProviderOutcomes outcomes) {
        Map<String, String> params = new HashMap<String, String>(
            buildFetchParams(accessType, requestedSource, result, timingWindowMs, timingWindowMs, outcomes));
        params.put("result_stage", "background_terminal");
        // Fixed value on every late event, whatever the late result says.
        params.put("initial_failure_reason", "timeout");
        String finalSource = params.get("final_source");
        // late_source is the final source only when the late result is valid, otherwise "none".
        params.put("late_source", "1".equals(params.get("success")) ? finalSource : "none");
        params.put("late_duration_ms", String.valueOf(timingWindowMs));
        params.put("cache_committed", cacheCommitted ? "1" : "0");
        return params;
    }

    /**
     * Sorts the overall result with the manufacturer table, unlike classifyResultFailure.
     */
    static String resultFailureReason(AdvertiseIdResult result) {
        return classifyAttempt(result == null ? null : new ProviderResult(
            result.isSuccess(), result.getErrorMsg(), "failed", -1));
    }

    /**
     * Returns the MIIT error code from the message, else the non-blank extra value, else the
     * code derived from the fallback reason.
     */
    private static String resolveMiitCode(ProviderResult result, String fallback) {
        // Matches the MIIT code in errorMsg first; "none" here means no code was found.
        String code = extractMiitCode(result == null ? null : result.errorMsg, "none");
        if ("none".equals(code)) {
            // A non-blank extra value is returned trimmed, unless it is the text "NULL" in any
            // case.
            if (result != null && result.extra != null && !result.extra.trim().isEmpty()
                && !"NULL".equalsIgnoreCase(result.extra.trim())) {
                return result.extra.trim();
            }
            // With no message, this gives "-1" when the fallback is exception,
            // native_library_error or api_incompatible, else "none".
            code = extractMiitCode(null, fallback);
        }
        return code;
    }

    /**
     * Overall failure reason for the failure_reason field; buildFetchParams calls it only when the
     * result is not valid.
     */
    static String errorReason(AdvertiseIdResult result) {
        if (result == null) {
            return "empty_result";
        }
        // A reported success whose ID fails validation is invalid_oaid before the message is read.
        if (result.isSuccess() && !AdvertiseIdValidator.isValid(result.getAdvertiseID())) {
            return "invalid_oaid";
        }

        String error = result.getErrorMsg();
        if (error == null || error.trim().isEmpty()) {
            return "unknown";
        }

        // Locale.US keeps lower-casing independent of the device locale (e.g. dotted and dotless
        // i), so the keyword tests match.
        error = error.toLowerCase(Locale.US);
        // Tests run in order, so "both providers failed: timeout" gives timeout, not both_failed.
        if (error.contains("time out") || error.contains("timeout")) {
            return "timeout";
        }
        if (error.contains("both providers failed")) {
            return "both_failed";
        }
        if (error.contains("classnotfound") || error.contains("class not found")) {
            return "class_missing";
        }
        if (error.contains("onsupport return false") || error.contains("not support")
            || error.contains("nosupport")) {
            return "not_supported";
        }
        if (error.contains("invalid")) {
            return "invalid_oaid";
        }
        // Broad match placed after the specific keywords, so any message mentioning bind or
        // service that reached this point counts as provider_unavailable.
        if (error.contains("bind") || error.contains("service") || error.contains("content provider")) {
            return "provider_unavailable";
        }
        if (error.contains("response error")) {
            return "init_error";
        }
        if (error.contains("empty result")) {
            return "empty_result";
        }
        if (error.contains("interrupt")) {
            return "interrupted";
        }
        if (error.contains("exception") || error.contains("invoke")) {
            return "exception";
        }
        return "failed";
    }

    /**
     * Null becomes "" so callers can use contains and isEmpty without null checks.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns silently when the platform class could not be resolved; reflection errors, including
     * InvocationTargetException and linkage failures, are logged by class name only.
     */
    static void uploadStat(Context context, String event, Map<String, String> params) {
        DfgaHandle handle = getDfgaHandle();
        if (handle == null) {
            return;
        }
        long dropped = 0;
        try {
            Object instance = handle.getInstanceMethod.invoke(null);
            // When getInstance returns null nothing is sent and the event counts as dropped.
            if (instance != null) {
                dropped = droppedCount.getAndSet(0);
                if (dropped > 0) {
                    // The extra field is added to a copy, so the caller's map is not changed.
                    Map<String, String> copy = new HashMap<String, String>(params);
                    copy.put("dropped_before", String.valueOf(dropped));
                    params = copy;
                }
                handle.uploadEventMethod.invoke(instance, context, UPLOAD_TYPE, event, params);
            } else {
                droppedCount.incrementAndGet();
            }
        } catch (Exception e) {
            // A failed upload counts as dropped, together with the drops it was to report.
            droppedCount.addAndGet(dropped + 1);
            CSJLog.warn("OAID statistics upload failed: " + e.getClass().getSimpleName());
        } catch (LinkageError e) {
            droppedCount.addAndGet(dropped + 1);
            CSJLog.warn("OAID statistics linkage failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * A null or all-whitespace value gives the default; any other value is returned untrimmed.
     */
    private static String orDefault(String value, String defaultValue) {
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    /**
     * With recorded outcomes, each provider gets its own entry. Without them, a MIIT-first request
     * gets "unknown" placeholders for both providers, because the result cannot be split between
     * them. A manufacturer-only request marks MIIT not_attempted and builds the manufacturer entry
     * from the overall result. For example, a success flag with an invalid ID gets status "failed"
     * and reason invalid_oaid.
     */
    private static void fillProviderStatus(Map<String, String> params, ProviderOutcomes outcomes,
                                          AdvertiseIdResult result, long durationMs, boolean miitFirst) {
        if (outcomes == null) {
            if (miitFirst) {
                putDefaultStatus(params, "miit", true);
                putDefaultStatus(params, "manufacturer", false);
            } else {
                putProviderStatus(params, "miit", null, true);
                String status = resultStatus(result);
                putProviderStatus(params, "manufacturer", new ProviderResult(
                    result != null && result.isSuccess(), result == null ? null : result.getErrorMsg(),
                    status, durationMs), false);
            }
            return;
        }

        putProviderStatus(params, "miit", outcomes.miitStatus, true);
        putProviderStatus(params, "manufacturer", outcomes.manufacturerStatus, false);
    }

    /**
     * Writes the same keys as putProviderStatus, so both branches produce the same field set.
     */
    private static void putDefaultStatus(Map<String, String> params, String prefix, boolean includeMiitCode) {
        params.put(prefix + "_status", "unknown");
        params.put(prefix + "_failure_reason", "unknown");
        params.put(prefix + "_error_stage", "unknown");
        params.put(prefix + "_exception_type", "unknown");
        params.put(prefix + "_error_detail", "unknown");
        params.put(prefix + "_duration_ms", "-1");
        if (includeMiitCode) {
            params.put("miit_error_code", "unknown");
        }
    }

    /**
     * A null result means not attempted, with duration -1. A reason is derived only for "timeout"
     * and "failed" states; other states report "none". MIIT uses classifyFailure and the
     * manufacturer uses classifyAttempt. For example, a MIIT timeout carrying "MIIT response
     * error: 1008614" gives result_delayed, stage wait_callback and miit_error_code "1008614".
     */
    private static void putProviderStatus(Map<String, String> params, String prefix,
                                         ProviderResult result, boolean includeMiitCode) {
        String status = result == null ? "not_attempted" : orDefault(result.state, "unknown");
        String failure = "none";
        if ("timeout".equals(status)) {
            failure = includeMiitCode && "1008614".equals(resolveMiitCode(result, "none"))
                ? "result_delayed" : "timeout";
        } else if ("failed".equals(status)) {
            failure = includeMiitCode ? classifyFailure(result)
                : classifyAttempt(result);
        }

        params.put(prefix + "_status", status);
        params.put(prefix + "_failure_reason", failure);
        params.put(prefix + "_error_stage", classifyErrorStage(failure, result, includeMiitCode));
        params.put(prefix + "_exception_type", extractExceptionType(result, failure));
        params.put(prefix + "_error_detail", redactDetail(result, failure));
        params.put(prefix + "_duration_ms", result == null ? "-1" : String.valueOf(result.elapsedMillis));
        if (includeMiitCode) {
            // The failure reason is the fallback, so a MIIT "exception" with no code in its
            // message reports "-1".
            params.put("miit_error_code", resolveMiitCode(result, failure));
        }
    }

    /**
     * Reason table for manufacturer attempts. Specific binding, cursor and content-provider
     * phrases are tested before the generic bind/service match. For example, "Context.bindService
     * false" gives bind_service_false, which classifyErrorStage maps to service_bind. Named
     * exception types are tested before the final generic "exception" test.
     */
    private static String classifyAttempt(ProviderResult result) {
        if (result == null) return "empty_result";
        if (result.success) return "invalid_oaid";
        String error = normalize(result.errorMsg);
        if (error.isEmpty()) return "unknown";
        if (error.contains("time out") || error.contains("timeout")) return "timeout";
        if (error.contains("context.bindservice false")) return "bind_service_false";
        if (error.contains("context.bindservice exception")) return "bind_service_exception";
        if (error.contains("service disconnected")) return "service_disconnected";
        if (error.contains("binding died")) return "binding_died";
        if (error.contains("null binding")) return "null_binding";
        if (error.contains("content provider") && error.contains("unavailable")) return "content_provider_unavailable";
        if (error.contains("cursor is null")) return "cursor_null";
        if (error.contains("cursor is empty")) return "cursor_empty";
        if (error.contains("no value column")) return "value_column_missing";
        if (error.contains("tracklimited") || error.contains("tracking limited")) return "tracking_limited";
        if (error.contains("unsatisfiedlinkerror")) return "native_library_error";
        if (error.contains("nosuchmethoderror") || error.contains("abstractmethoderror")) return "api_incompatible";
        if (error.contains("securityexception")) return "permission_denied";
        if (error.contains("deadobjectexception")) return "service_disconnected";
        if (error.contains("remoteexception")) return "remote_call_error";
        if (error.contains("classnotfound") || error.contains("class not found")) return "class_missing";
        if (error.contains("onsupport return false") || error.contains("not support") || error.contains("nosupport")) {
            return "not_supported";
        }
        if (error.contains("invalid")) return "invalid_oaid";
        if (error.contains("bind") || error.contains("service") || error.contains("content provider")) {
            return "provider_unavailable";
        }
        if (error.contains("empty result") || error.contains("result is null")) return "empty_result";
        if (error.contains("interrupt")) return "interrupted";
        if (error.contains("exception") || error.contains("invoke")) return "exception";
        return "failed";
    }

    /**
     * Returns the first matching code; otherwise "-1" for the three reasons that imply a thrown
     * error, else "none".
     */
    private static String extractMiitCode(String message, String fallback) {
        if (message != null) {
            Matcher matcher = MIIT_ERROR_PATTERN.matcher(message);
            if (matcher.find()) return matcher.group(1);
        }
        return "exception".equals(fallback) || "native_library_error".equals(fallback)
            || "api_incompatible".equals(fallback) ? "-1" : "none";
    }

    /**
     * The flag is true when called for the miit prefix. MIIT reasons map to SDK stages, and
     * unmatched reasons fall back to keywords in the message. For the manufacturer, class_missing,
     * or a message mentioning reflect or invoke, gives reflection. For example, reason exception
     * with "invoke" in the message gives reflection, and without it gives provider_call.
     */
    private static String classifyErrorStage(String reason, ProviderResult result, boolean miit) {
        if ("none".equals(reason)) return "none";
        String error = normalize(result == null ? null : result.errorMsg);
        if (miit) {
            if ("class_missing".equals(reason)) return "sdk_load";
            if ("native_library_error".equals(reason)) return "native_init";
            if ("api_incompatible".equals(reason)) return "reflection";
            if ("config_load_failed".equals(reason) || "helper_call_error".equals(reason)
                || "manufacturer_not_supported".equals(reason)
                || "device_not_supported".equals(reason)
                || "certificate_error".equals(reason)
                || "init_error".equals(reason)) return "sdk_init";
            if ("timeout".equals(reason) || "result_delayed".equals(reason)) return "wait_callback";
            if ("supplier_null".equals(reason) || "not_supported".equals(reason)
                || "invalid_oaid".equals(reason)) return "sdk_callback";
            if (error.contains("getoaid")) return "sdk_callback";
            if (error.contains("initsdk") || error.contains("initentry")) return "sdk_init";
            return "sdk_call";
        }
        if ("bind_service_false".equals(reason) || "bind_service_exception".equals(reason)
            || "provider_unavailable".equals(reason)) return "service_bind";
        if ("service_disconnected".equals(reason) || "binding_died".equals(reason)
            || "null_binding".equals(reason)) return "service_connection";
        if ("content_provider_unavailable".equals(reason) || "cursor_null".equals(reason)
            || "cursor_empty".equals(reason) || "value_column_missing".equals(reason)) {
            return "content_provider";
        }
        if ("tracking_limited".equals(reason)) return "privacy_setting";
        if ("native_library_error".equals(reason)) return "native_init";
        if ("api_incompatible".equals(reason)) return "reflection";
        if ("remote_call_error".equals(reason)) return "service_call";
        if ("permission_denied".equals(reason)) return "permission_check";
        if ("class_missing".equals(reason) || error.contains("reflect") || error.contains("invoke")) return "reflection";
        if ("not_supported".equals(reason)) return "capability_check";
        if ("invalid_oaid".equals(reason) || "empty_result".equals(reason)) return "result_validation";
        if ("timeout".equals(reason)) return "wait_result";
        if ("interrupted".equals(reason)) return "request_execution";
        return "provider_call";
    }

    /**
     * The first exception-like name in the message wins; with none, the three thrown-error reasons
     * give "unknown" and all others "none".
     */
    private static String extractExceptionType(ProviderResult result, String reason) {
        String error = result == null ? null : result.errorMsg;
        if (error != null) {
            Matcher matcher = EXCEPTION_PATTERN.matcher(error);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "exception".equals(reason) || "native_library_error".equals(reason)
            || "api_incompatible".equals(reason) ? "unknown" : "none";
    }

    /**
     * Character limit applied to error_detail after redaction.
     */
    private static final int MAX_DETAIL_LENGTH = 240;

    /**
     * A null access type is rejected, since equals on an enum constant returns false for null.
     */
    private static boolean isAccessAllowed(BaseframeworkAccessType accessType) {
        return BaseframeworkAccessType.APP.equals(accessType)
            || BaseframeworkAccessType.MAIN_LAND.equals(accessType);
    }

    /**
     * Double-checked locking: after the first load, callers read the cached value without taking
     * the lock.
     */
    private static DfgaHandle getDfgaHandle() {
        if (dfgaLoaded) {
            return dfgaHandle;
        }
        synchronized (LOCK) {
            if (dfgaLoaded) {
                return dfgaHandle;
            }
            dfgaHandle = loadDfgaHandle(DFGA_PLATFORM_CLASS);
            dfgaLoaded = true;
            return dfgaHandle;
        }
    }

    /**
     * getMethod finds only public methods. Any lookup failure gives null, which getDfgaHandle
     * caches, so uploads are skipped for as long as this class stays loaded.
     */
    private static DfgaHandle loadDfgaHandle(final String platformClassName) {
        try {
            Class<?> clazz = Class.forName(platformClassName);
            Method getInstance = clazz.getMethod(GET_INSTANCE_METHOD);
            Method uploadEvent = clazz.getMethod(UPLOAD_EVENT_METHOD,
                Context.class, int.class, String.class, Map.class);
            return new DfgaHandle(getInstance, uploadEvent);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
