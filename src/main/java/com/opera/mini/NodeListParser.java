/*
 * Writes a JSON array as a count followed by one handler call per element, after rejecting arrays
 * shorter than minCount. The count goes to the owning parser's shared writer, so each handler's
 * output follows it directly.
 */
package com.opera.mini;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NodeListParser {

    private StartPageParser parser;
    private NodeHandler handler;

    public NodeListParser(StartPageParser parser, NodeHandler handler) {
        this.parser = parser;
        this.handler = handler;
    }

    public final void parse(JSONArray links, int minCount)
        throws UnknownFontException, UnknownImageException, InvalidDocumentException, IOException, JSONException
    {

        if (links.length() < minCount) {
            throw new InvalidDocumentException();
        }
        parser.writer.writeCount(links.length());

        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            handler.handle(link);
        }

    }

}
