/*
 * Adapts the start page parser to the node handler interface. handle does no checks itself, so the
 * parser's font, image, document, I/O and JSON exceptions all pass straight to the caller.
 */
package com.opera.mini;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every list element through parseText, so each must be a text item with an optional font.
 */
final class TextHandler implements NodeHandler {

    private StartPageParser parser;

    TextHandler(StartPageParser parser) {
        this.parser = parser;
    }

    @Override
    public final void handle(JSONObject item) throws
        UnknownFontException,
        UnknownImageException,
        InvalidDocumentException,
        IOException,
        JSONException
    {
        parser.parseText(item);
    }

}
