package com.opera.mini.android;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

/**
 * An implementation of a {@link java.io.FilenameFilter} which allows filtering on multiple
 * string patterns separated by *. For example: *.wid or *avi* or IMG*.JPG
 */
final class WildcardFilenameFilter implements FilenameFilter {
    // The pattern to match against with multiple parts separated by *.
    private String[] parts;

    /**
     * Creates an instance of the wildcard filename filter class using the given
     * <code>pattern</code>.
     *
     * @param pattern the pattern to filter on separated by *
     */
    WildcardFilenameFilter(String pattern) {
        // StringTokenizer skips empty tokens, so leading, trailing or repeated * add no parts:
        // "*avi*" gives {"avi"}, and "*" gives none, which accepts every entry the directory check
        // passes.
        StringTokenizer tokens = new StringTokenizer(pattern, "*");
        parts = new String[tokens.countTokens()];
        for (int i = 0; tokens.hasMoreTokens(); i++) {
            parts[i] = tokens.nextToken();
        }
    }

    /**
     * Tries to match a file with a particular given pattern.
     *
     * @param file     the parent directory
     * @param fileName the file name in the parent directory
     */
    @Override
    public final boolean accept(File file, String fileName) {
        // The name is resolved against the parent so the directory checks apply to the entry
        // itself.
        file = new File(file, fileName);
        // Directories are only considered if not hidden and readable
        boolean accepted = (!file.isDirectory() || (!file.isHidden() && file.canRead()));
        int lastIndex = -1;
        int currIndex = 0;
        // check to see if all parts of the pattern are present and in the correct sequence
        for (int i = 0; accepted && i < parts.length; i++) {
            // Each part is looked for after the end of the previous part, and a missing part (-1)
            // always fails. Parts are not anchored, so "IMG*.JPG" also accepts "xIMG.JPGy".
            currIndex = fileName.indexOf(parts[i], i == 0 ? 0 : lastIndex + parts[i - 1].length());
            accepted = currIndex > lastIndex;
            lastIndex = currIndex;
        }
        return accepted;
    }
}
