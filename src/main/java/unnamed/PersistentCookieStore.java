/*
 * Keeps HTTP client cookies in memory and copies the persistent ones into private
 * SharedPreferences named by the constructor id. The constructor loads stored cookies through
 * addCookie, which keeps each cookie identity unique and drops expired cookies. Any change that
 * affects persistent cookies delays a full rewrite by three minutes on the main thread; flush
 * cancels that wait and writes at once. Every public method locks on the store, and the delayed
 * write takes the same lock.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class PersistentCookieStore implements CookieStore {
    /**
     * Ordered by cookie identity, so cookies with equal name, domain and path share one slot.
     */
    private final TreeSet cookies;
    private final SharedPreferences prefs;
    /**
     * Shared by all instances and bound to the main looper, so delayed saves run on the UI thread
     * whichever thread changed the cookies.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable saveTask = new Runnable() {
        public final void run() {
            saveCookies();
        }
    };

    public PersistentCookieStore(String id, Context context) {
        cookies = new TreeSet(new CookieIdentityComparator());
        
        prefs = context.getSharedPreferences(id, Context.MODE_PRIVATE);
        loadCookies();
    }
    
    public final synchronized void addCookie(Cookie cookie) {
        if (cookie != null) {
            // TreeSet.add keeps an equal element that is already present, so the old cookie with
            // this identity is removed first. An already expired cookie therefore just deletes its
            // earlier copy.
            cookies.remove(cookie);
            
            if (!cookie.isExpired(new Date())) {
                cookies.add(cookie);
                
                // A session cookie changes only memory, because saving writes persistent cookies
                // alone.
                if (cookie.isPersistent()) {
                    scheduleSave();
                }
            }
        }
    }

    public final synchronized List getCookies() {
        return new ArrayList(cookies);
    }

    public final synchronized boolean clearExpired(Date date) {
        if (date == null) {
            return false;
        }
        
        boolean removed = false;
        boolean persistentRemoved = false;
        Iterator iter = cookies.iterator();
        
        while (iter.hasNext()) {
            Cookie cookie = (Cookie) iter.next();
            
            if (cookie.isExpired(date)) {
                // A save is needed only if at least one of the removed cookies was persistent.
                persistentRemoved = persistentRemoved || cookie.isPersistent();
                iter.remove();
                removed = true;
            }
        }
        
        if (persistentRemoved) {
            scheduleSave();
        }
        
        return removed;
    }

    public final synchronized void clear() {
        cookies.clear();
        // The write is scheduled rather than done now; call flush to store the cleared state at
        // once.
        scheduleSave();
    }

    @Override
    public final synchronized String toString() {
        return cookies.toString();
    }

    public final synchronized void flush() {
        handler.removeCallbacks(saveTask);
        saveCookies();
    }

    private void scheduleSave() {
        handler.removeCallbacks(saveTask);
        // Removing the pending task first restarts the 180000 ms wait, so a burst of changes
        // produces one write three minutes after the last change.
        handler.postDelayed(saveTask, 180000L);
    }

    final synchronized void saveCookies() {
        SharedPreferences.Editor editor = prefs.edit();
        int count = 0;
        Iterator iter = cookies.iterator();
        
        while (iter.hasNext()) {
            Cookie cookie = (Cookie) iter.next();
            
            if (cookie.isPersistent()) {
                // Persistent cookies are numbered from cookie0 with no gaps, whatever their place
                // in the set. For example, three persistent cookies among five give cookie0 to
                // cookie2 and a count of 3.
                String cookieName = "cookie" + count++;
                editor.putString(cookieName + "_name", cookie.getName());
                editor.putString(cookieName + "_value", cookie.getValue());
                
                if (cookie.getComment() != null) {
                    editor.putString(cookieName + "_comment", cookie.getComment());
                } else {
                    editor.remove(cookieName + "_comment");
                }
                
                editor.putString(cookieName + "_domain", cookie.getDomain());
                
                if (cookie.getExpiryDate() != null) {
                    editor.putLong(cookieName + "_expire", cookie.getExpiryDate().getTime());
                }
                
                editor.putString(cookieName + "_path", cookie.getPath());
                editor.putInt(cookieName + "_version", cookie.getVersion());
                editor.putBoolean(cookieName + "_secure", cookie.isSecure());
            }
        }
        
        editor.putInt("count", count);
        editor.commit();
    }
    
    private void loadCookies() {
        int count = prefs.getInt("count", 0);
        
        // Reads indexes count-1 down to 0, so entries stored with higher indexes are ignored.
        while (--count >= 0) {
            String cookieName = "cookie" + count;
            String name = prefs.getString(cookieName + "_name", "");
            String value = prefs.getString(cookieName + "_value", null);
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            
            cookie.setComment(prefs.getString(cookieName + "_comment", null));
            cookie.setDomain(prefs.getString(cookieName + "_domain", null));
            
            if (prefs.contains(cookieName + "_expire")) {
                cookie.setExpiryDate(new Date(prefs.getLong(cookieName + "_expire", 0L)));
            }
            
            cookie.setPath(prefs.getString(cookieName + "_path", null));
            cookie.setVersion(prefs.getInt(cookieName + "_version", 0));
            cookie.setSecure(prefs.getBoolean(cookieName + "_secure", false));
            
            // Going through addCookie drops cookies that expired while stored and schedules a
            // rewrite for persistent ones.
            addCookie(cookie);
        }
    }
}
