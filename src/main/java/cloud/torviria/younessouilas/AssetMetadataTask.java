package cloud.torviria.younessouilas;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that a packaged asset holds readable audio by opening it with MediaMetadataRetriever.
 * Success carries StreamStats.empty(), since files have no stream figures. Closes the descriptor.
 */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataLoadCallback callback) {
        super(callback);
    }

    @Override
    protected StreamStats load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Parses the container's metadata; throws when the data cannot be read as media.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return StreamStats.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing is held once release has been tried.
            }
            fd.close();
        }
    }
}
