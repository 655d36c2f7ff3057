package cloud.torviria.younessouilas;

import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * The start command (README): launches the launcher screen as the host does here and prints what
 * it shows, its title and each row of the episode list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost host = new AppHost();
        Podcast26035 screen = host.launch(Podcast26035.class, null).get();
        System.out.println(screen.getActionBar().getTitle());
        ListAdapter rows = ((android.widget.ListView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            View row = rows.getView(i, null, null);
            TextView status = row.findViewById(R.id.episode_status);
            System.out.println("  " + ((TextView) row.findViewById(R.id.episode_title)).getText()
                    + (status.getVisibility() == View.VISIBLE ? "  [" + status.getText() + "]" : ""));
        }
        assertTrue(rows != null && rows.getCount() > 0);
    }
}
