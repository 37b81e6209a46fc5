/*
 * Names each phase of the playlist manager's work, loading, expanding the track arrays and saving,
 * with an outcome state for each, plus UNKNOWN.
 */
package com.evronor.XnetPro;

/**
 * The playlist manager's progress, persisted by name so that other components can poll it.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
