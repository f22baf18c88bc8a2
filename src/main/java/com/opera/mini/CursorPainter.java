/*
 * Draws a text cursor for a Document. It keeps a visibility flag and its own DocumentLayout, which
 * holds the cursor position and answers the position and item queries.
 */
package com.opera.mini;

final class CursorPainter {

    private final Document document;
    private boolean visible = false;
    private final DocumentLayout layout;

    CursorPainter(final Document document) {
        this.document = document;
        this.layout = new DocumentLayout(document);
    }

    final void setPosition(int paragraph, int line, int column) {
        layout.setPosition(paragraph, line, column);
    }

    /**
     * Copies the other layout's state into the owned layout instead of sharing the other object.
     */
    final void setLayout(DocumentLayout other) {
        layout.copyFrom(other);
    }

    final int getCursorX() {
        return this.layout.getCursorX();
    }

    final int getCursorY() {
        return this.layout.getCursorY();
    }

    final DocumentLayout getLayout() {
        return this.layout;
    }

    final void setCursorX(int x) {
        this.layout.setCursorX(x);
    }

    final void setVisible(boolean visible) {
        this.visible = visible;
    }

    final boolean isVisible() {
        return this.visible;
    }

    final boolean isItemVisible(int item) {
        return layout.isItemVisible(item);
    }

    /**
     * Layout units are converted by document.toPixels and then offset by mx and my. The caret is a
     * 3-pixel bar at top and bottom joined by a 1-pixel line of cursor height, so x 10 gives bars
     * from 9 to 11.
     */
    final void paintCursor(Graphics g, int mx, int my, int color) {
        if (visible) {
            int x = mx + document.toPixels(layout.getCursorX());
            int y = my + document.toPixels(layout.getCursorY());
            int w = document.toPixels(layout.getCursorHeight());
            g.fillRect(x - 1, y, 3, 1, color);
            g.fillRect(x, y, 1, w, color);
            g.fillRect(x - 1, y + w - 1, 3, 1, color);
        }
    }

} //class CursorPainter
