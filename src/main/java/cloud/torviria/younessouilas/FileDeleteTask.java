package cloud.torviria.younessouilas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether none of them
 * is left (a path that did not exist counts as deleted).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    private final ResultCallback callback;

    public interface ResultCallback
    {
        void onResult(boolean success);
    }

    public FileDeleteTask(ResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for(String path : paths)
        {
            if(path == null || path.length() == 0)
            {
                continue;
            }
            File file = new File(path);
            if(!file.delete() && file.exists())
            {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if(callback != null)
        {
            callback.onResult(success);
        }
    }
}
