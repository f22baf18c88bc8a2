/*
 * Callback NodeListParser invokes once per JSON object in a list; it may throw any parse failure.
 */
package com.opera.mini;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

interface NodeHandler {

    public abstract void handle(JSONObject item) throws
            UnknownFontException,
            UnknownImageException,
            InvalidDocumentException,
            IOException,
            JSONException;

}
