/*
 * Finds a search string in a binary document's text nodes and turns each match into screen
 * rectangles. find walks the text elements from a start offset and tries a match at every
 * character that is not a newline. A match can run across as many following text nodes as it
 * needs; the nodes are joined with a space, a line break or nothing, depending on how they are
 * laid out. Each complete match becomes an array of ten-int rows kept in segments. The rows are
 * then indexed by node offset for drawing. The matches and the base position carry over from one
 * call to the next.
 */
package com.opera.mini;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class TextSearch {
    /**
     * One entry per complete match: an int[][] with one row of ten values per line piece, laid out
     * as makeSegment fills it.
     */
    private Vector segments;
    private Document document;
    /**
     * Position in the current node's text being tried as a match start; reset to 0 for each node.
     */
    private int charIndex;
    /**
     * Offset of the text node being searched, -1 once the walk is done.
     */
    private int nextIndex;
    /**
     * Maps a node's offset (seg[0]) as an Integer to the Vector of rows lying in that node, across
     * all matches.
     */
    private Hashtable segmentsByLine;
    /**
     * Position of the most recent text node reached; the next find starts its cursor here rather
     * than at zero.
     */
    private int baseX;
    private int baseY;

    public TextSearch() {
        this.segments = new Vector();
        this.segmentsByLine = new Hashtable();
        this.baseX = 0;
        this.baseY = 0;
    }

    /**
     * Finds every occurrence of text in the document's text nodes, including occurrences that
     * continue into following nodes. Each match is stored as an array of rectangles. The matches
     * are not cleared here, so repeated calls accumulate; the index by node is built anew.
     */
    public final void find(Document doc, int startIndex, String text) {
        this.document = doc;

        boolean normalize = false;
        int i = 0;

        while (i < text.length()) {
            // If any character needs normalization, both the search text and each node's text are
            // normalized before comparing.
            if (AppUtils.needsNormalization(text.charAt(i))) {
                normalize = true;
                break;
            }

            i++;
        }

        // x/y cursor that nextTextElement reads and advances.
        int[] pos = new int[4];
        pos[0] = baseX;
        pos[1] = baseY;
        pos[2] = 0;
        pos[3] = 0;

        // Offset of the first text element to search, or -1 when there is none; pos then holds its
        // position.
        nextIndex = this.document.nextTextElement(startIndex, pos);

        while (nextIndex != -1) {
            // The node's position becomes the base that match rectangles and following nodes are
            // measured from.
            this.baseX = pos[0];
            this.baseY = pos[1];

            // Skip the node's attribute entries; a 't' entry of "s" excludes the node from the search.
            boolean excluded = false;
            // Entry layout: a count byte at +17, then entries of a type byte, a ushort length and
            // a payload. The node's text string follows the entries.
            int count = this.document.readByte(nextIndex + 17);
            int textStart = nextIndex + 17 + 1;

            while (count > 0) {
                int entryType = this.document.readByte(textStart);
                textStart++;

                if (entryType == 116) {
                    // The entry's payload is itself a length-prefixed string, read here before its
                    // length is skipped below.
                    String tagName = this.document.readString(textStart);

                    if (tagName.equals("s")) {
                        excluded = true;
                    }
                }

                int entryLen = this.document.readUnsignedShort(textStart);
                // After the last entry, textStart points at the ushort length of the node's text
                // string.
                textStart += entryLen + 2;
                count--;
            }

            DocumentNode node = new DocumentNode(this.document, nextIndex,
                    baseX, baseY);
            String nodeText = node.getText();

            if (normalize) {
                text = AppUtils.normalize(text);
                nodeText = AppUtils.normalize(nodeText);
            }

            // Index of the text node directly after this one, or -1.
            int nextNode = findTextNode(textStart);
            charIndex = 0;

            // Every non-newline position in the node is tried as a match start.
            while (!excluded && charIndex < nodeText.length()) {
                // A match never starts on a newline.
                if (nodeText.charAt(charIndex) != '\n') {
                    // Each start position works on its own copies of the walk state, so a failed
                    // attempt leaves the outer loop untouched; lastNode ends as the node where the
                    // match ends.
                    int lastNode = nextIndex;
                    int startPos = charIndex;
                    int nodeX = baseX;
                    int nodeY = baseY;
                    int index = segments.size();
                    String currentText = nodeText;
                    String remaining = text;
                    // Rows needed so far: one per node the match spans, plus one per newline
                    // skipped in earlier nodes.
                    int lineCount = 1;
                    int nodeIndex = nextNode;
                    DocumentNode currentNode = node;
                    int branch;
                    int[][] result;

                    while (true) {
                        // Characters left in this node from startPos; reduced below by the
                        // newlines that will be skipped.
                        int overlapLen = currentText.length() - startPos;
                        // getText fills in the start and end kinds that startsLine reads.
                        currentNode.getText();

                        // In a node that starts a line, newlines are skipped rather than matched,
                        // so they do not count as available characters.
                        if (currentNode.startsLine()) {
                            // 0 makes matchSegment skip newlines; 32 makes a newline match a space
                            // in the pattern and count as a character.
                            branch = 0;
                        } else {
                            branch = 32;
                        }

                        if (branch == 0) {
                            int lineAdd = 0;
                            int searchIdx = startPos;

                            while (true) {
                                searchIdx = currentText.indexOf("\n", searchIdx);

                                if (searchIdx == -1) {
                                    break;
                                }

                                lineAdd++;
                                searchIdx++;
                            }

                            // Example: a node text of a, b, newline, c, d from startPos 0 offers 5
                            // characters, of which 4 remain after this.
                            overlapLen -= lineAdd;
                        }

                        // The rest of the pattern fits in this node, so this completes the match
                        // and builds its rectangles.
                        if (remaining.length() <= overlapLen) {
                            // match is the number of newlines skipped or crossed in this last
                            // node, each adding a row.
                            int match = matchSegment(currentText, startPos,
                                    remaining, remaining.length(), (char) branch);

                            // A mismatch in the last node drops this start position; the outer
                            // loop moves on to the next character.
                            if (match == -1) {
                                result = null;
                                break;
                            }

                            // The walk starts again from the first node and character of the
                            // match, using that node's base position.
                            int segNode = nextIndex;
                            int segChar = charIndex;
                            int segX = baseX;
                            int segY = baseY;
                            // End index in the last node, with skipped newlines added back.
                            // Example: startPos 3, 5 chars left, 1 newline skipped gives 9.
                            int endX = startPos + remaining.length()
                                    + (branch == 0 ? match : 0);
                            // One row per line piece: one per node plus one per skipped newline.
                            result = new int[lineCount + match][10];
                            int followingNode = 0;
                            int followingX = 0;
                            int followingY = 0;
                            int segmentCount = 0;

                            // Walks from the node where the match started to the node where it
                            // ends, emitting a rectangle per line piece.
                            while (true) {
                                // Same attribute layout as above; the scan is repeated to reach
                                // the text string after the entries.
                                int childCount = this.document
                                        .readByte(segNode + 17);
                                int childStart = segNode + 17 + 1;
                                boolean ltr = true;

                                while (childCount > 0) {
                                    int childType = this.document
                                            .readByte(childStart);
                                    childStart++;

                                    // An entry of type 114 makes x offsets measured from the
                                    // node's right edge.
                                    if (childType == 114) {
                                        ltr = false;
                                    }

                                    int childLen = this.document
                                            .readUnsignedShort(childStart);
                                    childStart += childLen + 2;
                                    childCount--;
                                }

                                // Read straight from the document, without normalization, so
                                // pieces are cut and measured on the node's own text.
                                String lineText = this.document.readString(childStart);
                                int newlineCount = 0;
                                int lastNewline = 0;

                                // Counts the newlines before the start to find the starting row
                                // and the column origin.
                                for (int k = 0; k < segChar; k++) {
                                    if (lineText.charAt(k) == '\n') {
                                        newlineCount++;
                                        lastNewline = k + 1;
                                    }
                                }

                                // The font id at offset 15 of the node sets both the piece widths
                                // and the row height.
                                int font = this.document.readUnsignedShort(segNode + 15);
                                int hItem = AppUtils.fontHeight(font);
                                // The value textOffset gives at the piece start; localX below is
                                // measured from it.
                                int curPos = AppUtils.textOffset(lineText, segChar);
                                int endX2;

                                if (segNode == lastNode) {
                                    endX2 = endX;
                                } else {
                                    endX2 = lineText.length();
                                    // Intermediate nodes run to the end of their text. The next
                                    // node's position is relative: x from +1, y from +3.
                                    followingNode = findTextNode(childStart);
                                    followingX = segX + this.document.readUnsignedShort(followingNode + 1);
                                    followingY = this.document.readShort(followingNode + 3) + segY;
                                }

                                // Start of the current piece in lineText; segCount numbers the
                                // pieces in this node so each gets its own row.
                                int lineStart = segChar;
                                int segCount = 0;

                                for (; segChar < endX2; segChar++) {
                                    // A piece closes at each newline or at the last character. A
                                    // final non-newline is included by advancing past it.
                                    if (lineText.charAt(segChar) == '\n'
                                            || segChar == endX2 - 1) {
                                        if (segChar == endX2 - 1
                                                && lineText.charAt(segChar) != '\n') {
                                            // Makes the substring below include the final
                                            // character; segChar then reaches endX2 and the loop
                                            // stops.
                                            segChar++;
                                        }

                                        int segWidth = AppUtils.stringWidth(font,
                                                lineText.substring(lineStart, segChar));
                                        int localX = AppUtils.textOffset(lineText, segChar) - curPos;
                                        // Pixel width of the text from the start of the piece's
                                        // line in this node up to the piece start.
                                        int xOffset = AppUtils.stringWidth(font,
                                                lineText.substring(lastNewline, lineStart));

                                        if (segNode == lastNode) {
                                            if (!ltr) {
                                                // Mirrors within the node width at +6. Example:
                                                // width 100, offset 10, piece width 30 gives 60.
                                                xOffset = this.document.readUnsignedShort(segNode + 6)
                                                        - xOffset - segWidth;
                                            }

                                            // Row y is the piece's line within the node times the
                                            // font height. Example: 2 newlines before the start
                                            // and segCount 1 give 3 * hItem.
                                            result[segmentCount] = makeSegment(segNode,
                                                    curPos, localX, xOffset,
                                                    (newlineCount + segCount) * hItem,
                                                    segWidth, hItem, segX, segY,
                                                    index);
                                        } else {
                                            // A right-to-left node that the match continues past
                                            // gets an x offset of 0 for its piece.
                                            if (!ltr) {
                                                xOffset = 0;
                                            }

                                            result[segmentCount] = makeSegment(segNode,
                                                    curPos, localX, xOffset,
                                                    (newlineCount + segCount) * hItem,
                                                    segWidth, hItem, segX, segY,
                                                    index);
                                        }

                                        segmentCount++;
                                        segCount++;

                                        // The next piece starts after this newline, and the x
                                        // origin moves to the same point.
                                        lastNewline = segChar + 1;

                                        // curPos moves past the newline for the next piece; at the
                                        // end of the range it is left as is.
                                        if (segChar != endX2) {
                                            curPos = AppUtils.textOffset(lineText,
                                                    segChar + 1);
                                            lineStart = lastNewline;
                                        } else {
                                            lineStart = lastNewline;
                                        }
                                    }
                                }

                                if (segNode == lastNode) {
                                    break;
                                }

                                // Moves to the following node, whose position was worked out while
                                // its predecessor was emitted; its pieces start at character 0.
                                segY = followingY;
                                segX = followingX;
                                segChar = 0;
                                segNode = followingNode;
                            }
                            break;
                        }

                        // The pattern is longer than this node, so this matches the part that fits
                        // and continues in the following node.
                        int partialMatch = matchSegment(currentText, startPos,
                                remaining, overlapLen, (char) branch);

                        // No following text node, or a mismatch, abandons this start position.
                        if (nodeIndex == -1 || partialMatch == -1) {
                            result = null;
                            break;
                        }

                        // Node positions are relative, so they accumulate.
                        nodeX += this.document.readUnsignedShort(nodeIndex + 1);
                        // y is read as a signed short, so a node can lie above the previous one; x
                        // is unsigned and only grows.
                        nodeY += this.document.readShort(nodeIndex + 3);
                        this.document.readUnsignedShort(nodeIndex + 6);
                        this.document.readShort(nodeIndex + 8);

                        // Skips the attribute entries to reach the text string, so findTextNode
                        // can locate the node after it.
                        int attrPos = nodeIndex + 17;
                        int attrCount = this.document.readByte(attrPos);
                        attrPos++;

                        while (attrCount > 0) {
                            attrPos++;
                            int attrLen = this.document.readUnsignedShort(attrPos);
                            attrPos += attrLen + 2;
                            attrCount--;
                        }

                        DocumentNode following = new DocumentNode(this.document, nodeIndex, nodeX, nodeY);
                        currentText = following.getText();

                        if (normalize) {
                            // Only the node text is normalized here; the pattern was already
                            // normalized in the outer loop.
                            currentText = AppUtils.normalize(currentText);
                        }

                        // Node after the following one, used for the next join.
                        int followingIndex = findTextNode(attrPos);

                        following.getText();

                        // Separator between the two nodes' texts: a space (32), nothing (0) or a line break (10).
                        if (following.endsBlock()) {
                            // This join separator is used only below; the next pass through the
                            // loop recomputes branch from startsLine.
                            branch = 32;
                        } else if (following.endsLine()) {
                            branch = 0;
                        } else if (currentNode.overlaps(following)) {
                            branch = 32;
                        } else {
                            branch = 10;
                        }

                        // With no separator the pattern continues directly. Otherwise it needs a
                        // space at the join and at least one character after it, and the space is
                        // consumed.
                        if (branch != 32 && branch != 10) {
                            // Only branch 0 reaches here. remaining is longer than overlapLen at
                            // this point, so the charAt check below stays in range.
                            remaining = remaining.substring(overlapLen);
                            // One more row for the next node, plus one per newline skipped in this
                            // one.
                            lineCount += 1 + partialMatch;
                        } else if (remaining.charAt(overlapLen) == ' '
                                && remaining.length() > overlapLen + 1) {
                            remaining = remaining.substring(overlapLen + 1);
                            lineCount += 1 + partialMatch;
                        } else {
                            result = null;
                            break;
                        }

                        currentNode = following;
                        // The next node is matched from its first character, and lastNode moves to
                        // it as the possible end of the match.
                        startPos = 0;
                        lastNode = nodeIndex;
                        nodeIndex = followingIndex;
                    }

                    // Only complete matches are kept. seg[9] records the index this match gets.
                    if (result != null) {
                        segments.addElement(result);
                    }
                }

                charIndex++;
            }

            // Continues the search after this node's text string.
            nextIndex = this.document.nextTextElement(
                    textStart + 2 + this.document.readUnsignedShort(textStart), pos);
        }

        // Indexes every rectangle by seg[0], the offset of its node.
        segmentsByLine.clear();
        Enumeration e = segments.elements();

        while (e.hasMoreElements()) {
            int[][] segs = (int[][]) e.nextElement();
            int j = 0;

            while (j < segs.length) {
                int[] seg = segs[j];
                // All pieces lying in one node share a Vector, in the order the matches were
                // found.
                Integer key = new Integer(seg[0]);

                if (segmentsByLine.containsKey(key)) {
                    Vector v = (Vector) segmentsByLine.get(key);
                    v.addElement(seg);
                } else {
                    Vector v = new Vector();
                    v.addElement(seg);
                    segmentsByLine.put(key, v);
                }

                j++;
            }
        }
    }

    /**
     * Compares len pattern characters case-insensitively, starting at text[pos]. Returns the count
     * of newlines skipped, or -1 if the text runs out or differs. With a ' ' separator, a newline
     * must match a space in the pattern and is not counted when it is the pattern's last
     * character. Example: "ab\ncd" with "abcd" and separator 0 gives 1.
     */
    private static int matchSegment(String text, int pos, String pattern,
            int len, char separator) {
        // count walks the pattern, pos walks the text, and i counts skipped newlines.
        int count = 0;
        int result = 0;
        int i = 0;

        while (count < len) {
            if (pos > text.length() - 1) {
                result = -1;
                break;
            }

            if (text.charAt(pos) == '\n') {
                if (separator == ' ') {
                    if (pattern.charAt(count) != ' ') {
                        result = -1;
                        break;
                    }

                    // Example: text a, b, newline against the pattern "ab " gives 0, because the
                    // newline closes the only piece.
                    if (count != len - 1) {
                        i++;
                    }

                    count++;
                } else {
                    i++;
                }
            } else {
                if (text.regionMatches(true, pos, pattern, count, 1) == false) {
                    result = -1;
                    break;
                }

                count++;
            }

            pos++;
        }

        return result == -1 ? -1 : i;
    }

    /**
     * Row layout as find fills it: 0 node offset, 1 textOffset at the piece start, 2 the
     * difference from there to the piece end, 3 x offset in pixels, 4 y offset in pixels, 5 piece
     * width, 6 row height, 7 and 8 the node's base position, 9 the match's index in segments.
     */
    private static int[] makeSegment(int nodeIndex, int startX, int width,
            int yOffset, int y, int spaceLeft, int height, int baseX,
            int baseY, int elementIndex) {
        int[] seg = new int[10];
        seg[0] = nodeIndex;
        seg[1] = startX;
        seg[2] = width;
        seg[3] = yOffset;
        seg[4] = y;
        seg[5] = spaceLeft;
        seg[6] = height;
        seg[7] = baseX;
        seg[8] = baseY;
        seg[9] = elementIndex;

        return seg;
    }

    /**
     * pos points at a ushort-length-prefixed string. Returns the offset after it if a type-84 byte
     * starts there; returns -1 at the document end or for any other byte.
     */
    private int findTextNode(int pos) {
        pos += 2 + this.document.readUnsignedShort(pos);

        return pos >= this.document.length()
                || this.document.readByte(pos) != 84 ? -1 : pos;
    }

    final boolean hasSegments() {
        return this.segments.size() > 0;
    }

    final int getSegmentCount() {
        return this.segments.size();
    }

    /**
     * Rows of the match at that index; seg[9] of each row holds the same index.
     */
    final int[][] getSegment(int index) {
        return (int[][]) this.segments.elementAt(index);
    }

    /**
     * The argument is a node offset as stored in seg[0]; the result is null when no piece lies in
     * that node.
     */
    final Vector getLineSegments(int lineIndex) {
        return (Vector) this.segmentsByLine.get(new Integer(lineIndex));
    }
}
