/*
 * Wraps one record inside a Document's byte buffer, identified by its byte offset plus a top and
 * left position, and reads its size, font and text straight from that buffer. The text is parsed
 * lazily by getText, which also fills the start and end kinds and the no-break flag from the
 * entries that come before the string. Until getText has run, startsLine, startsBlock, endsLine
 * and endsBlock return false. Neighbouring records come from the Document through getNext and
 * getPrevious, and the find methods combine those with range-overlap tests to pick a neighbour.
 */
package com.opera.mini;

final class DocumentNode {
    private final Document document;
    private final int offset;
    private final int top;
    private final int left;
    /**
     * Cache filled by getText; null means the entry list has not been parsed yet.
     */
    private String text = null;
    private boolean noBreak = false;
    /**
     * Set by getText from type-105 (start) and type-101 (end) entries; 'n' and 's' are the only
     * values the line and block tests check.
     */
    private char startKind;
    private char endKind;
    /**
     * Character copy of text, built once by getChars.
     */
    private char[] chars = null;

    DocumentNode(Document doc, int offset, int top, int left) {
        document = doc;
        this.offset = offset;
        this.top = top;
        this.left = left;
    }

    /**
     * Byte distance between two records in the buffer; positive when this record lies after other.
     */
    final int offsetFrom(DocumentNode other) {
        return offset - other.offset;
    }

    final int getOffset() {
        return offset;
    }

    final int getTop() {
        return top;
    }

    final int getLeft() {
        return left;
    }

    /**
     * Fields sit at fixed byte positions past offset: width (unsigned) at +6, height (signed) at
     * +8 and font (unsigned) at +15.
     */
    final int getWidth() {
        return document.readUnsignedShort(offset + 6);
    }

    final int getHeight() {
        return document.readShort(offset + 8);
    }

    final int getFont() {
        return document.readUnsignedShort(offset + 15);
    }

    /**
     * These kind tests return false until getText has parsed the entries, because startKind and
     * endKind start as the zero char.
     */
    final boolean startsLine() {
        return startKind == 'n';
    }

    final boolean startsBlock() {
        return startKind == 's';
    }

    final boolean endsLine() {
        return endKind == 'n';
    }

    final boolean endsBlock() {
        return endKind == 's';
    }

    /**
     * Parses only on the first call. The byte at +17 counts the entries, and each entry is a type
     * byte followed by its data. The record's string starts right after the last entry and is read
     * and cached.
     */
    final String getText() {
        if (text == null) {
            int pos = offset;
            int childCount = document.readByte(pos + 17);
            int childOffset = pos + 17 + 1;

            while (childCount > 0) {
                int entryType = document.readByte(childOffset);
                childOffset++;

                switch (entryType) {
                // Entry with a two-byte length prefix whose first data byte is the end kind;
                // skipping len + 2 passes the prefix and len data bytes, e.g. len 3 at position 50
                // moves to 55.
                case 101: {
                    int len = document.readUnsignedShort(childOffset);
                    endKind = (char) document.readByte(childOffset + 2);
                    childOffset += len + 2;
                    break;
                }
                // Same layout as type 101, but the first data byte is the start kind.
                case 105: {
                    int len = document.readUnsignedShort(childOffset);
                    startKind = (char) document.readByte(childOffset + 2);
                    childOffset += len + 2;
                    break;
                }
                // Marks the record as not breakable; this entry has two bytes of data and no
                // length prefix.
                case 114: {
                    noBreak = true;
                    childOffset += 2;
                    break;
                }
                // Any other type is skipped by its length prefix without being read.
                default: {
                    int len = document.readUnsignedShort(childOffset);
                    childOffset += len + 2;
                }
                }

                childCount--;
            }

            text = document.readString(childOffset);
        }

        return text;
    }

    /**
     * Copies the text into an array once and returns the same array on later calls, so all callers
     * share it.
     */
    final char[] getChars() {
        if (chars == null) {
            String t = getText();
            chars = t.toCharArray();
        }

        return chars;
    }

    /**
     * True for empty text or when the first character is not right-to-left; getTrimOffset uses
     * this to pick its case.
     */
    final boolean startsWithBreak() {
        String t = getText();
        // Empty text has no right-to-left first character.
        return t.length() == 0 || !AppUtils.isRightToLeft(t.charAt(0));
    }

    /**
     * getText runs first because noBreak is only set while the entries are parsed.
     */
    final boolean isBreakable() {
        if (text == null) {
            getText();
        }

        return !noBreak;
    }

    /**
     * Compares only the left positions spanned by each height; top and width play no part.
     */
    final boolean overlaps(DocumentNode other) {
        return rangesOverlap(left, getHeight(), other.left,
                other.getHeight());
    }

    /**
     * Half-open test, so ranges that only touch do not overlap: start 0 length 10 against start 10
     * gives 0 < 20 true but 10 > 10 false.
     */
    static boolean rangesOverlap(int startA, int lengthA, int startB,
            int lengthB) {
        boolean result = startA < startB + lengthB && startA + lengthA > startB;
        return result;
    }

    /**
     * Not separated only when the left ranges overlap and one record's top plus its width lands
     * exactly on the other's top, e.g. top 0 width 20 against top 20. A gap or an overlap between
     * those spans counts as separated.
     */
    final boolean isSeparatedFrom(DocumentNode other) {
        boolean separated = true;
        int top1 = top;
        int left1 = left;
        int width1 = getWidth();
        int height1 = getHeight();
        int top2 = other.top;
        int left2 = other.left;
        int width2 = other.getWidth();
        int height2 = other.getHeight();

        if (rangesOverlap(left1, height1, left2, height2)) {
            if (top1 < top2) {
                if (top1 + width1 == top2) {
                    separated = false;
                }
            } else if (top1 == top2 + width2) {
                separated = false;
            }
        }

        return separated;
    }

    private boolean isAbove(DocumentNode other) {
        return top < other.top;
    }

    private boolean isRight(DocumentNode other) {
        return left > other.left;
    }

    private boolean isLeft(DocumentNode other) {
        return left < other.left;
    }

    private boolean isBelow(DocumentNode other) {
        return top > other.top;
    }

    /**
     * The Document builds the following record from this record's offset and position; null ends
     * the walks below.
     */
    final DocumentNode getNext() {
        return document.nextNode(offset, top, left);
    }

    /**
     * Walks forward to the first record whose left is at or past this left plus height, e.g. left
     * 100 height 30 skips records until one has left 130 or more; null if none does.
     */
    final DocumentNode findNextFarRight() {
        int startLeft = left;
        int endLeft = startLeft + getHeight();

        for (DocumentNode next = getNext(); next != null; next = next
                .getNext()) {
            if (next.left >= endLeft) {
                return next;
            }
        }

        return null;
    }

    private DocumentNode getPrevious() {
        return document.previousNode(offset);
    }

    /**
     * Walks backward to the first record whose last left position, left + height - 1, lies before
     * this record's left.
     */
    final DocumentNode findPreviousLeft() {
        int startLeft = left;

        for (DocumentNode prev = getPrevious(); prev != null; prev = prev
                .getPrevious()) {
            int endLeft = prev.left + prev.getHeight() - 1;
            if (endLeft < startLeft) {
                return prev;
            }
        }

        return null;
    }

    /**
     * Returns null both when there is no previous record and when the previous one does not
     * overlap, so callers cannot tell the two cases apart.
     */
    final DocumentNode getOverlappingPrevious() {
        DocumentNode prev = getPrevious();

        if (prev == null || overlaps(prev)) {
            return prev;
        }

        return null;
    }

    /**
     * Looks only at the immediate next record and then the previous one. A neighbour qualifies if
     * it overlaps and has a greater top, or has a greater left. The next record wins if both
     * qualify.
     */
    final DocumentNode findAbove() {
        DocumentNode next = getNext();

        if (next != null) {
            if ((next.overlaps(this) && next.isBelow(this))
                    || next.isRight(this)) {
                return next;
            }
        }

        DocumentNode prev = getPrevious();

        if (prev != null) {
            if ((prev.overlaps(this) && prev.isBelow(this))
                    || prev.isRight(this)) {
                return prev;
            }
        }

        return null;
    }

    /**
     * Same neighbour order as findAbove, but the overlap case requires a smaller top.
     */
    final DocumentNode findBelow() {
        DocumentNode next = getNext();

        if (next != null) {
            if ((next.overlaps(this) && next.isAbove(this))
                    || next.isRight(this)) {
                return next;
            }
        }

        DocumentNode prev = getPrevious();

        if (prev != null) {
            if ((prev.overlaps(this) && prev.isAbove(this))
                    || prev.isRight(this)) {
                return prev;
            }
        }

        return null;
    }

    /**
     * Accepts a neighbour that overlaps with a smaller top, or that has a smaller left; next is
     * checked before previous.
     */
    final DocumentNode findLeft() {
        DocumentNode next = getNext();

        if (next != null) {
            if ((next.overlaps(this) && next.isAbove(this))
                    || next.isLeft(this)) {
                return next;
            }
        }

        DocumentNode prev = getPrevious();

        if (prev != null) {
            if ((prev.overlaps(this) && prev.isAbove(this))
                    || prev.isLeft(this)) {
                return prev;
            }
        }

        return null;
    }

    /**
     * Accepts a neighbour that overlaps with a greater top, or that has a smaller left; next is
     * checked before previous.
     */
    final DocumentNode findRight() {
        DocumentNode next = getNext();

        if (next != null) {
            if ((next.overlaps(this) && next.isBelow(this))
                    || next.isLeft(this)) {
                return next;
            }
        }

        DocumentNode prev = getPrevious();

        if (prev != null) {
            if ((prev.overlaps(this) && prev.isBelow(this))
                    || prev.isLeft(this)) {
                return prev;
            }
        }

        return null;
    }

    /**
     * The point is a 1×1 box; top and width take the same argument positions as x, and left and
     * height the same as y.
     */
    final boolean containsPoint(int x, int y) {
        return AppUtils.intersects(x, y, 1, 1, top, left, getWidth(),
                getHeight());
    }

    final boolean overlapsNode(DocumentNode other) {
        return AppUtils.intersects(top, left, getWidth(), getHeight(),
                other.top, other.left, other.getWidth(),
                other.getHeight());
    }

    /**
     * Text length minus getTrimOffset: "abc" with a non-right-to-left start gives 2 with atEnd and
     * 3 without.
     */
    final int getTrimmedLength(boolean atEnd) {
        return getText().length() - getTrimOffset(atEnd);
    }

    /**
     * For empty or non-right-to-left text the offset is min(1, length) at the end and 0 otherwise.
     * Right-to-left text gets length - 1 at the end and the full length otherwise, e.g. 3-char
     * right-to-left text gives 2 and 3.
     */
    final int getTrimOffset(boolean atEnd) {
        if (startsWithBreak()) {
            return atEnd ? Math.min(1, getText().length()) : 0;
        }

        return atEnd ? getText().length() - 1 : getText().length();
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append("offset=").append(offset);
        result.append(" (\"");
        // Text of up to 6 characters is shown whole; longer text is cut to 5 characters plus an
        // ellipsis.
        result.append(getText().length() < 7 ? getText() : getText()
                .substring(0, 5) + "…");
        result.append("\")");

        return result.toString();
    }
}
