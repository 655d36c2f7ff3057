package cloud.torviria.younessouilas;

import android.os.AsyncTask;

/**
 * Loads metadata for one source off the main thread and reports it to the callback. A load that
 * throws is reported through onFailure with that exception; a cancelled task reports nothing.
 */
public abstract class MetadataLoadTask<Params> extends AsyncTask<Params, Void, StreamStats> {
    private final MetadataLoadCallback callback;
    private Exception error;

    protected MetadataLoadTask(MetadataLoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Does the work for the single parameter given to execute. Runs on a background thread.
     */
    protected abstract StreamStats load(Params source) throws Exception;

    @SafeVarargs
    @Override
    protected final StreamStats doInBackground(Params... params) {
        try {
            if (params == null || params.length == 0 || params[0] == null) {
                throw new IllegalArgumentException("no source to load");
            }
            return load(params[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStats result) {
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onFailure(error);
        } else {
            callback.onSuccess(result);
        }
    }
}
