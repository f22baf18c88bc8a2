/*
 * Keeps one random UUID per install in the private "session" preferences, creating it on first
 * need and returning the same value afterwards.
 */
package unnamed;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The install's session id, made once and kept in the app's preferences.
 */
public final class SessionStore {
    private static final String PREFS = "session";
    private static final String KEY = "sid";

    /** Makes the session id if this install has none yet. */
    public static synchronized void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The method is synchronized on the class, so two threads calling at once cannot each find
        // no id and store different ones.
        if (prefs.getString(KEY, null) == null) {
            prefs.edit().putString(KEY, UUID.randomUUID().toString()).commit();
        }
    }

    /** The session id the feedback URL goes out with; made on first use. */
    public static String getSessionId(Context context, String url) {
        // init runs first, so the read below finds either the id just made or the one kept from
        // before.
        init(context);
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    }
}
