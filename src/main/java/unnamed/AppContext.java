/*
 * Static holder of one Context, with no locking; each call to set replaces the value that every
 * getContext caller sees.
 */
package unnamed;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own. BrowserApp sets it
 * first thing in onCreate, so it is null only before the application is created.
 */
public final class AppContext {
    private static Context context;

    private AppContext() {
    }

    public static void set(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}
