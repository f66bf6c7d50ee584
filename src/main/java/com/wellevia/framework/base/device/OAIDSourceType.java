/*
 * Which provider last gave a valid OAID on this device: the MIIT SDK or the manufacturer service.
 */
package com.wellevia.framework.base.device;

public enum OAIDSourceType {
    MIIT,
    MANUFACTURER
}
