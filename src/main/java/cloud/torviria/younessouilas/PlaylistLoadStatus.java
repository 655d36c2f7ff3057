package cloud.torviria.younessouilas;

/**
 * Progress of the playlist manager's work on the shared playlist. The manager keeps the current
 * value in its preferences under its name and sends it with its broadcasts.
 */
public enum PlaylistLoadStatus {
	/** Nothing was ever recorded. */
	UNKNOWN,
	LOADING,
	/** Loaded from the file and younger than the maximum age. */
	FRESH,
	/** The file was read but is older than the maximum age (or dated in the future). */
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
