/*
 * Pairs a Document that is fixed at construction with an active flag. The flag starts false and is
 * set only through setActive.
 */
package com.opera.mini;

/**
 * A page as the script holds it: its document and whether it is the one shown.
 */
public class LogicalDocument {
    private final Document document;
    private boolean active;

    public LogicalDocument(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
