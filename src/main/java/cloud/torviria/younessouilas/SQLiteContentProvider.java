/*
 * An abstract ContentProvider base with a per-thread transaction flag.
 */
package cloud.torviria.younessouilas;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
