/*
 * Finds where the cursor stands, in document units. setPosition walks the text nodes from the
 * start of the document to the requested one, splits that node's text into lines and measures the
 * chosen line up to the column with the node's font. The result goes into paragraph, cursorX,
 * cursorY and cursorHeight, which the getters and isItemVisible read and copyFrom copies between
 * layouts. setCursorX moves only the horizontal position.
 */
package com.opera.mini;

/**
 * Where the text cursor stands in a document: in the text node at an offset (the paragraph), on
 * a line of its text, at a column of that line. Positions are in document units.
 */
final class DocumentLayout {
    private final Document document;
    /**
     * Stays -1 until setPosition finds its node, so until then isItemVisible is true for no node
     * that nextTextElement returns.
     */
    private int paragraph = -1;
    private int cursorX;
    private int cursorY;
    private int cursorHeight;

    DocumentLayout(Document document) {
        this.document = document;
    }

    final void copyFrom(DocumentLayout other) {
        paragraph = other.paragraph;
        cursorX = other.cursorX;
        cursorY = other.cursorY;
        cursorHeight = other.cursorHeight;
    }

    /** Places the cursor before the column's character of the line in the node. */
    final void setPosition(int paragraph, int line, int column) {
        // nextTextElement fills pos with the node's x and y; the walk and the final measurement
        // both build their DocumentNode from them.
        int[] pos = new int[2];
        int node = document.nextTextElement(0, pos);
        while (node != -1 && node < paragraph) {
            DocumentNode at = new DocumentNode(document, node, pos[0], pos[1]);
            at.getText();
            int next = at.getNext() == null ? -1 : at.getNext().getOffset();
            node = next == -1 ? -1 : document.nextTextElement(next, pos);
        }
        // When the walk passes the requested offset or runs out of nodes, the layout is left
        // unchanged, for example when the offset is not where a text node starts.
        if (node != paragraph) {
            return;
        }
        DocumentNode at = new DocumentNode(document, node, pos[0], pos[1]);
        String[] lines = at.getText().split("\n", -1);
        String text = lines[Math.min(line, lines.length - 1)];
        int font = at.getFont();
        this.paragraph = paragraph;
        cursorHeight = AppUtils.fontHeight(font);
        cursorX = pos[0] + AppUtils.stringWidth(font, text.substring(0, Math.min(column, text.length())));
        cursorY = pos[1] + Math.min(line, lines.length - 1) * cursorHeight;
    }

    final int getCursorX() {
        return cursorX;
    }

    final int getCursorY() {
        return cursorY;
    }

    final int getCursorHeight() {
        return cursorHeight;
    }

    final void setCursorX(int x) {
        cursorX = x;
    }

    /** True for the node the cursor stands in. */
    final boolean isItemVisible(int item) {
        return item == paragraph;
    }
}
