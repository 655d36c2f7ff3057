package cloud.torviria.younessouilas;

/**
 * Receives the outcome of a MetadataLoadTask on the main thread.
 */
public interface MetadataLoadCallback {
    void onSuccess(StreamStats stats);

    void onFailure(Exception e);
}
