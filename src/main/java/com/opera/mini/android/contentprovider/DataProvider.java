/*
 * Exposes the speed-dial and bookmark tables as a read-only content provider: insert, update and
 * delete do nothing, and getType returns null. query first checks the caller's package signature,
 * then maps the URI path to a TableType. It returns every row of that table through the shared
 * ContentStore accessor, using a DatabaseHelper created on first use.
 */
package com.opera.mini.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.opera.mini.android.SignatureVerifier;

public class DataProvider extends ContentProvider {
    /**
     * Expected value passed to SignatureVerifier.verify for the calling package.
     */
    private static final String OUPENG10 = "a57f755e3d92b228e94eed5b5bf7ceab54644a94";
    private static final int SPEEDDIALS = 1;
    private static final int BOOKMARKS = 2;

    /**
     * Only the paths speeddials and bookmarks under this authority match; any other URI makes
     * query return null.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(
                "com.oupeng.mini.classic.minidata.provider", "speeddials",
                SPEEDDIALS);
        sUriMatcher.addURI(
                "com.oupeng.mini.classic.minidata.provider", "bookmarks",
                BOOKMARKS);
    }

    private DatabaseHelper mHelper;

    public int delete(Uri arg0, String arg1, String[] arg2) {
        return 0;
    }

    public String getType(Uri arg0) {
        return null;
    }

    public Uri insert(Uri arg0, ContentValues arg1) {
        return null;
    }

    public boolean onCreate() {
        return true;
    }

    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        if (!isCallerAuthorized()) {
            return null;
        }
        TableType type;
        switch (sUriMatcher.match(uri)) {
            case SPEEDDIALS:
                type = TableType.SPEEDDIALS;
                break;
            case BOOKMARKS:
                type = TableType.BOOKMARKS;
                break;
            default:
                return null;
        }
        if (mHelper == null) {
            mHelper = new DatabaseHelper(getContext());
        }
        Cursor cur = ContentStore.getInstance().getTable(type)
                .query(mHelper.getReadableDatabase());
        if (cur != null) {
            // Lets the cursor be notified, so its clients can requery, when a change is reported
            // for this URI.
            cur.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cur;
    }

    // Only callers whose first package carries the expected signature may read.
    private boolean isCallerAuthorized() {
        String callerPackage = "";
        // Binder.getCallingUid gives the uid of the process making this call, and a uid with no
        // packages is refused.
        int uid = Binder.getCallingUid();
        PackageManager pm = this.getContext().getPackageManager();
        String packages[] = pm.getPackagesForUid(uid);
        if ((packages == null) || (packages.length == 0)) {
            return false;
        }
        callerPackage = packages[0];
        return SignatureVerifier.verify(getContext(),
                callerPackage, OUPENG10);
    }

    public int update(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        return 0;
    }
}
