/*
 * A provider that knows the fetch deadline and can still offer a result when it passes.
 */
package com.wellevia.framework.base.ad;

public interface AdvertiseIdDeadline {

    /** The System.nanoTime value by which the fetch must answer. */
    void setDeadline(long deadlineNanos);

    /** A result to use when the deadline passed without an answer, or null. */
    AdvertiseIdListener.AdvertiseIdResult getFallbackResult();
}
