package com.opera.mini;

/**
 * A page's document as the renderer lays it out.
 */
public class Document {
    private boolean suspended;

    /** A suspended document keeps its data but is not rendered. */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
}
