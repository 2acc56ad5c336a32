package com.mivorio.dev629509.app623843;

/**
 * Where a playlist manager's last request stands. The managers keep its name in their preferences
 * and send it in their broadcasts, so the constants' names are part of that record.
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
