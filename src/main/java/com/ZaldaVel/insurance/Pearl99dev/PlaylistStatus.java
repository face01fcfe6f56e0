package com.ZaldaVel.insurance.Pearl99dev;

/**
 * Where a playlist manager stands with its playlist. The managers keep the name of the latest one
 * in their preferences, so a stored name has to stay valid.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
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
