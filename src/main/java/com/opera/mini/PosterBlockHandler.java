/*
 * A start-page node handler for poster items. It passes each JSON item unchanged to the shared
 * StartPageParser's parseImage, so the checks on the item and any exception it throws come from
 * parseImage.
 */
package com.opera.mini;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every poster through parseImage, so each must carry an image, a text and a URL.
 */
final class PosterBlockHandler implements NodeHandler {

    private StartPageParser parser;

    PosterBlockHandler(StartPageParser parser) {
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
        parser.parseImage(item);
    }

}
