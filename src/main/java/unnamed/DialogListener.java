/*
 * Callback that hands a dialog's three results to its caller.
 */
package unnamed;

/**
 * Receives what a dialog produced: a title, a text and a URL.
 */
public interface DialogListener {
    void onDialogResult(String title, String text, String url);
}
