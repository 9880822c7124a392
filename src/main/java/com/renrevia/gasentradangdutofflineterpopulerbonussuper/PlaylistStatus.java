/*
 * Stages of loading, expanding and saving a playlist, plus UNKNOWN before any of them.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
