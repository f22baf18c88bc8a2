/*
 * Checks the store that exports bookmarks and speed dials into a database for other apps, then the
 * provider and the certificate check that guard it. The first test applies JSON change sets
 * through ContentStore and reads the tables back through DatabaseHelper as a permitted caller
 * would see them. It then queries the provider as an installed foreign package and expects null.
 * The second test calls SignatureVerifier directly.
 */
package com.opera.mini.android.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.opera.mini.android.SignatureVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** Jobs 10 and 11: bookmarks and speed dials exported into contentprovider.db, read by other apps. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    private static final String AUTHORITY = "com.oupeng.mini.classic.minidata.provider";
    /** SHA-1 of the bytes "abc". */
    private static final String ABC_SHA1 = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @Test
    public void exportedRowsAreStoredAndAForeignCallerGetsNull() {
        Context context = RuntimeEnvironment.getApplication();
        // The database does not exist until the first change set is applied.
        assertFalse(DatabaseHelper.databaseExists(context));
        ContentStore store = ContentStore.getInstance();
        // A change set maps URLs to titles under add and lists URLs under del, so after these
        // calls only B remains among the bookmarks.
        store.apply(context, TableType.BOOKMARKS,
                "{\"add\":{\"http://a.example/\":\"A\",\"http://b.example/\":\"B\"}}");
        store.apply(context, TableType.BOOKMARKS, "{\"del\":[\"http://a.example/\"]}");
        store.apply(context, TableType.SPEEDDIALS, "{\"add\":{\"http://c.example/\":\"C\"}}");
        // Text that is not JSON must leave the speed dial table as it was, without throwing.
        store.apply(context, TableType.SPEEDDIALS, "not json");
        assertTrue(DatabaseHelper.databaseExists(context));

        // What the provider returns to a caller that passes its check.
        DatabaseHelper helper = new DatabaseHelper(context);
        assertEquals("[B http://b.example/]",
                rows(store.getTable(TableType.BOOKMARKS).query(helper.getReadableDatabase())));
        assertEquals("[C http://c.example/]",
                rows(store.getTable(TableType.SPEEDDIALS).query(helper.getReadableDatabase())));

        Robolectric.setupContentProvider(DataProvider.class, AUTHORITY);
        install("com.other.app", 10077, "abc");
        // The calling uid is the one install ties to com.other.app, so the provider sees that
        // package as the caller.
        ShadowBinder.setCallingUid(10077);
        assertNull(context.getContentResolver().query(
                Uri.parse("content://" + AUTHORITY + "/bookmarks"), null, null, null, null));
    }

    @Test
    public void signatureVerifierComparesTheCertificateDigest() {
        Context context = RuntimeEnvironment.getApplication();
        install("com.partner.app", 10078, "abc");
        // The SHA-1 of the certificate bytes, as lower-case hex, must equal the expected digest.
        // Any other digest, or a package that is not installed, fails.
        assertTrue(SignatureVerifier.verify(context, "com.partner.app", ABC_SHA1));
        assertFalse(SignatureVerifier.verify(context, "com.partner.app",
                "a57f755e3d92b228e94eed5b5bf7ceab54644a94"));
        assertFalse(SignatureVerifier.verify(context, "com.missing.app", ABC_SHA1));
    }

    /**
     * Gives the package one signature made of the certificate string's bytes and ties the uid to
     * it, so a Binder calling uid resolves to the package.
     */
    private static void install(String packageName, int uid, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(certificate.getBytes())};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, packageName);
    }

    /**
     * Joins columns 1 and 2 of each row, the title then the URL as the expected strings show, and
     * closes the cursor.
     */
    private static String rows(Cursor cursor) {
        StringBuilder sb = new StringBuilder("[");
        while (cursor.moveToNext()) {
            sb.append(sb.length() > 1 ? ", " : "").append(cursor.getString(1)).append(' ').append(cursor.getString(2));
        }
        cursor.close();
        return sb.append(']').toString();
    }
}
