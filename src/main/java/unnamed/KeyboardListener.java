/*
 * Callback that receives the new keyboard visibility each time it changes.
 */
package unnamed;

public interface KeyboardListener {
    void onKeyboardVisibilityChanged(boolean visible);
}
