/*
 * Enum of a playlist manager's states for loading, expanding and saving: each has progress,
 * success, error and cancel values.
 */
package com.dorvavia.Disco.Radio;

/**
 * The state of a station's playlist manager, kept in its preferences and sent in its broadcasts
 * by name.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
