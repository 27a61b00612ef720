package com.obratix.pikatansikatanlondo;

/**
 * Status of the last operation of a playlist manager. Stored and broadcast by name, so the
 * constant names must not change.
 */
public enum PlaylistStatus {
    /** Nothing stored yet */
    UNKNOWN,
    LOADING,
    /** Loaded, and not older than the requested maximum age */
    FRESH,
    /** Loaded, but older than the requested maximum age */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
