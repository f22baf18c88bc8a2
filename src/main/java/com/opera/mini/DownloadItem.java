/*
 * Describes one element of a Document at a position, with an optional link, source, MIME type and
 * node reference. The node's kind, read through document.getNodeType, decides whether clipboard
 * actions apply. performAction carries out a numbered action using the application clipboard, the
 * node's value in the document, or a download of src.
 */
package com.opera.mini;

final class DownloadItem {
    private final int nodeRef;
    private final int left;
    private final int top;
    private final String href;
    final String mimeType;
    final Document document;
    final String src;

    DownloadItem(
            final Document document,
            final int left, final int top,
            final String href, final String src,
            final String mimeType, final int nodeRef) {
        this.document = document;
        this.left = left;
        this.top = top;
        this.href = href;
        this.src = src;
        this.mimeType = mimeType;
        this.nodeRef = nodeRef;
    }

    final int getLeft() {
        return left;
    }

    final int getTop() {
        return top;
    }

    final boolean hasHref() {
        return href != null;
    }

    /**
     * Returns an empty string rather than null when there is no link; getSrc does the same.
     */
    final String getHref() {
        return hasHref() ? href : "";
    }

    final boolean hasSrc() {
        return src != null;
    }

    final String getSrc() {
        return hasSrc() ? src : "";
    }

    /**
     * A nodeRef of 0 or less means no node and gives kind 0, which none of the checks accept.
     */
    private int getKind() {
        return nodeRef <= 0 ? 0 : document.getNodeType(nodeRef);
    }

    final boolean isActionable() {
        final int kind = getKind();
        return kind == 97
                || kind == 120
                || kind == 112
                || kind == 83
                || kind == 85;
    }

    final boolean hasName() {
        return isActionable()
                && !document.getNodeValue(nodeRef).equals("");
    }

    final boolean isPassword() {
        return getKind() == 112;
    }

    final boolean isFormField() {
        return getKind() == 102;
    }

    final boolean isAnchor() {
        return getKind() == 97;
    }

    /**
     * Returns a string of '*' of the same length, so copying a password node reveals only its
     * length.
     */
    private static String maskPassword(String value) {
        char[] data = new char[value.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = '*';
        }
        return new String(data);
    }

    final void performAction(final int action) {
        // Action 7 copies the link, and 4 copies the node value, masked for password nodes. Action
        // 5 does the same and then empties the node, 6 replaces the node value with the clipboard
        // text, and 2 starts a download of src.
        switch (action) {
            case 7: {
                if (this.hasHref()) {
                    Application.instance.getClipboard()
                            .setText(this.href);
                }
                break;
            }
            case 4: {
                if (this.isActionable()) {
                    String contents = this.document.getNodeValue(this.nodeRef);
                    if (this.isPassword()) {
                        contents = maskPassword(contents);
                    }
                    Application.instance.getClipboard()
                            .setText(contents);
                }
                break;
            }
            case 5: {
                if (this.isActionable()) {
                    String contents = this.document.getNodeValue(this.nodeRef);
                    if (this.isPassword()) {
                        contents = maskPassword(contents);
                    }
                    Application.instance.getClipboard()
                            .setText(contents);
                    this.document.setNodeValue(this.nodeRef, "");
                }
                break;
            }
            case 6: {
                if (this.isActionable()) {
                    final String contents
                            = Application.instance
                            .getClipboard()
                            .getText();
                    this.document.setNodeValue(this.nodeRef, contents);
                }
                break;
            }
            case 2: {
                if (this.hasSrc()) {
                    // The file name is worked out inside the Runnable passed to AppUtils.runAsync,
                    // which ends in document.downloadFile.
                    AppUtils.runAsync(new Runnable() {
                        public final void run() {
                            final String src = DownloadItem.this.src;
                            // Cuts off the query, then the directory: src "img/pic?x=1" becomes
                            // "pic". Because both tests use > 0, a '?' or '/' at index 0 cuts
                            // nothing, so "/a.png" stays "/a.png".
                            int endIndex = src.indexOf('?');
                            String fileName
                                    = (endIndex > 0) ? src.substring(0, endIndex) : src;
                            int beginIndex = fileName.lastIndexOf('/');
                            fileName
                                    = ((beginIndex > 0) ? fileName.substring(beginIndex + 1) : fileName);
                            // An extension is added only for image types when the name has no dot;
                            // it is the part of the MIME type after '/', so "pic" with "image/png"
                            // becomes "pic.png".
                            if (fileName.indexOf('.') == -1
                                    && DownloadItem.this.mimeType != null
                                    && DownloadItem.this.mimeType.startsWith("image/")) {
                                beginIndex
                                        = DownloadItem.this.mimeType.indexOf('/');
                                fileName
                                        = fileName
                                        + "." + DownloadItem.this.mimeType.substring(beginIndex + 1);
                            }
                            DownloadItem.this.document
                                    .downloadFile(fileName,
                                            DownloadItem.this.mimeType,
                                            DownloadItem.this.src);
                        }
                    });
                }
                break;
            }
            default:
                break;
        } // switch

    }
} // class DownloadItem
