/*
 * Writes a text file into directories that do not exist yet, reads it back, and then deletes the
 * whole tree.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
// BrowserApp, the manifest's application, is not in the build yet.
@Config(application = android.app.Application.class)
public class FileUtilsTest {
    /**
     * Every path in the test lies under "t" in the app's files dir, so the recursive delete at the
     * end removes all of it.
     */
    private final File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t");

    @Test
    public void writesAndReadsTextInNewDirectories() {
        File file = new File(base, "a/b/version");
        Charset utf8 = Charset.forName("UTF-8");

        // Creates a/b so that the write below has a parent directory.
        FileUtils.ensureDirectory(file.getParentFile());
        assertTrue(FileUtils.writeString("7.8", file, utf8));
        assertEquals("7.8", FileUtils.readString(file, utf8));
        // A file that does not exist reads as null rather than throwing.
        assertNull(FileUtils.read(new File(base, "missing")));

        FileUtils.deleteRecursively(base);
        assertFalse(base.exists());
    }
}
