package com.qualcomm.qti.gaiaclient.core.requests.common;

/**
 * <p>
 * Define the different request types.
 * </p>
 */
public enum RequestType {

    /** Type representing a connection up request. */
    CONNECT_DEVICE,

    /** Type representing a connection down request. */
    DISCONNECT_DEVICE,

    /** Type representing a discover already bonded devices request. */
    GET_BONDED_DEVICES,

    /** Type representing a discover Bluetooth classic devices request. */
    DISCOVER_CLASSIC_DEVICES,

    /** Type representing a DFU request. */
    DFU,

    /** Type representing an upgrade request. */
    START_UPGRADE,

    /** Type representing a set installed assistant request. */
    SET_ASSISTANT,

    /** Type representing a fetch voice UI data request. */
    FETCH_VOICE_UI_DATA,

    /** Type representing a fetch ANC data request. */
    FETCH_ANC_DATA,

    /** Type representing a set ANC data request. */
    SET_ANC_INFO

}
