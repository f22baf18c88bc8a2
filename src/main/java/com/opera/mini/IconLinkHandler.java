/*
 * Plugs the start-page parser into NodeListParser: each JSON item handed over is parsed as an icon
 * link, and its exceptions pass through unchanged.
 */
package com.opera.mini;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class IconLinkHandler implements NodeHandler {

    private StartPageParser parser;

    IconLinkHandler(StartPageParser parser) {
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
        parser.parseIconLink(item);
    }

}
