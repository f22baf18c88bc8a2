/*
 * A start-page node handler for hot-word items. It passes each JSON item unchanged to the shared
 * StartPageParser's parseLink, so the checks on the item and any exception it throws come from
 * parseLink.
 */
package com.opera.mini;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every hot word through parseLink, so each must be a non-empty text with an optional URL.
 */
final class HotwordsHandler implements NodeHandler {

    private StartPageParser parser;

    HotwordsHandler(StartPageParser parser) {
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
        parser.parseLink(item);
    }

}
