package com.dorvarel.qiraatalquran;

/**
 * Status of a PlaylistManager job, stored by name under "STATUS" and sent in its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	SAVING,
	EXPANDING,
	SAVED,
	EXPANDED,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	STALE,
	NOT_FOUND,
	FRESH
}
