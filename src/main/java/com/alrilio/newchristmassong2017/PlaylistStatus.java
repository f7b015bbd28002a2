package com.alrilio.newchristmassong2017;

/**
 * State of a playlist manager's last request. The managers store its name in their shared
 * preferences and put it in their broadcasts, so the names must stay stable.
 */
public enum PlaylistStatus
{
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
