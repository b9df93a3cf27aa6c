/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core;

/** The ANC sub-features a value can be set for. */
public enum ANCInfo {
    STATE, MODE, GAIN
}
