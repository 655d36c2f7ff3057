package cloud.torviria.younessouilas;

/**
 * How an episode is played: streamed from its remote uri, or downloaded to the cache first and
 * played from there. The DEFAULT_PLAY_MODE preference stores the constant's name.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
