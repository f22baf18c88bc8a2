/*
 * Converts a start-page JSON document into a compact binary stream, returning null on any failure.
 * The static parse builds one parser per call, checks the top-level keys and writes a page-type
 * tag; parseDocument then writes the header, a visibility byte and the font and image tables that
 * later items refer to by index. The content is walked by the routine for the page type, and
 * list-shaped parts go through NodeListParser instances that call back into this parser per item.
 * Every step writes to the one ResponseWriter in writer, so the order of steps is the output
 * format.
 */
package com.opera.mini;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StartPageParser {

    private static final String[] EMPTY_STRINGS = new String[] {};

    /**
     * Each colour yields a plain and a bold font, so these 11 colours fill font indices 1 to 22 in
     * the map's iteration order.
     */
    private static final Map COLOR_NAMES = new HashMap();
    static {
        COLOR_NAMES.put("black", new Integer(0xff000000));
        COLOR_NAMES.put("dkgray", new Integer(0xff444444));
        COLOR_NAMES.put("gray", new Integer(0xff888888));
        COLOR_NAMES.put("ltgray", new Integer(0xffcccccc));
        COLOR_NAMES.put("white", new Integer(0xffffffff));
        COLOR_NAMES.put("red", new Integer(0xffff0000));
        COLOR_NAMES.put("green", new Integer(0xff00ff00));
        COLOR_NAMES.put("blue", new Integer(0xff0000ff));
        COLOR_NAMES.put("yellow", new Integer(0xffffff00));
        COLOR_NAMES.put("cyan", new Integer(0xff00ffff));
        COLOR_NAMES.put("magenta", new Integer(0xffff00ff));
    }

    /**
     * Returns the encoded page, or null when the JSON is malformed, a key or node is missing or
     * unexpected, a font or image name is unknown, or writing fails. A "nav" page needs
     * doc.content to be an array of nodes; "topsearch" and "topsites" need an object.
     */
    public static byte[] parse(String json) {

        byte[] result = null;
        StartPageParser parser = new StartPageParser();
        try {
            JSONObject doc = new JSONObject(json);

            // doc.content is required even for a page that turns out to be invisible.
            checkKeys(
                    doc,
                    new String[] {
                            "doc.type",
                            "doc.version",
                            "doc.content" },
                    new String[] {
                            "doc.visible",
                            "doc.fonts",
                            "doc.defaultfont",
                            "doc.images" });

            // Each accepted type maps to a tag byte that the content switch below also dispatches
            // on; any other type aborts the parse.
            String type = doc.getString("doc.type");
            if (type.equals("topsearch")) {
                parser.pageType = 48;
            } else if (type.equals("topsites")) {
                parser.pageType = 49;
            } else if (type.equals("nav")) {
                parser.pageType = 50;
            } else {
                throw new InvalidDocumentException();
            }
            parser.writeTag(parser.pageType);

            // Must run before the content: it sets visible and fills the font and image indices
            // that every text, link and image item looks up.
            parser.parseDocument(doc);
            // An invisible page ends after the visibility byte, with no font, image or content
            // data.
            if (parser.visible) {
                switch (parser.pageType) {
                    case 48:
                        parser.parseSearch(doc.getJSONObject("doc.content"));
                        break;
                    case 49:
                        parser.parseGrid(doc.getJSONObject("doc.content"));
                        break;
                    case 50:
                        parser.parseNodes(doc.getJSONArray("doc.content"));
                        break;
                    default:
                        throw new InvalidDocumentException();
                }
            }

            parser.writer.flush();
            return parser.writer.toByteArray();
        } catch (Exception err) {
            return result;
        } finally {
            AppUtils.closeQuietly(parser.writer);
        }
    }

    /**
     * Rejects obj unless every required key is present and no key outside the two lists appears,
     * by comparing its key count with the required count plus the optional keys found. Example:
     * type, version, content and fonts give 4 keys, matching 3 + 1; one more unknown key makes 5
     * and fails.
     */
    private static void checkKeys(JSONObject obj, String[] reqKeys, String[] optKeys)
        throws InvalidDocumentException
    {
        int i;

        // check that all required keys are present

        for (i = 0; i < reqKeys.length; i++) {
            if (!obj.has(reqKeys[i])) {
                throw new InvalidDocumentException();
            }
        }

        // check that there are no extra keys

        int count = 0;
        for (i = 0; i < optKeys.length; i++) {
            if (obj.has(optKeys[i])) {
                count += 1;
            }
        }
        if (obj.length() != reqKeys.length + count) {
            throw new InvalidDocumentException();
        }
    }

    /**
     * Output shared by every parse step, including the NodeListParser instances, which reach it
     * through this package field.
     */
    ResponseWriter writer = new ResponseWriter();
    /**
     * Read from doc.version; 0 makes unknown node types fatal, while a positive value lets them
     * pass as a placeholder tag.
     */
    private int version = 0;
    private int pageType = 0;
    private boolean visible = true;

    /**
     * Font name to font-table index; holds the colour names, their ".bold" variants and imported
     * fonts.
     */
    private Map fontIndex = new HashMap();
    /**
     * Used when an item has no font key; stays 0, the plain black font, unless doc.defaultfont is
     * given.
     */
    private int defaultFontIndex = 0;

    /**
     * Image name to image-table index, starting at 1 because index 0 is the placeholder.
     */
    private Map imageIndex = new HashMap();

    private StartPageParser() {
        // created but never used
        new NodeListParser(this, new TextHandler(this));
    }

    /**
     * A null name means the item gave no font and maps to the default; any name parseDocument did
     * not register throws UnknownFontException.
     */
    private int fontIndexOf(String name) throws UnknownFontException {
        if (name == null) {
            return defaultFontIndex;
        }
        if (!fontIndex.containsKey(name)) {
            throw new UnknownFontException();
        }
        return ((Integer) fontIndex.get(name)).intValue();
    }

    private void writeTag(int tag) throws IOException {
        writer.writeByte(tag);
    }

    /**
     * Null writes placeholder index 0; a name parseDocument did not register throws
     * UnknownImageException.
     */
    private void writeImage(String name) throws UnknownImageException, IOException {
        int n = 0;
        if (name != null) {
            if (!imageIndex.containsKey(name)) {
                throw new UnknownImageException();
            }
            n = ((Integer) imageIndex.get(name)).intValue();
        }
        writer.writeImageIndex(n);
    }

    /**
     * Each table's count is written before its entries, so counts and entries must stay in step.
     */
    private void parseDocument(JSONObject doc) throws UnknownFontException, InvalidDocumentException, IOException, JSONException
    { 
        // parse metadata: version, font defs, and image defs

        version = doc.getInt("doc.version");
        // 0 passes here but later turns unknown node types into errors; see checkVersion.
        if (version < 0) {
            throw new InvalidDocumentException();
        }
        writer.writeHeader(0);

        visible = doc.optBoolean("doc.visible", true);
        writer.writeByte(visible ? 1 : 0);

        if (visible) {

            JSONObject fonts = doc.optJSONObject("doc.fonts");
            // Font 0, two fonts per colour name, and each imported font: with two imported fonts
            // this is 1 + 22 + 2 = 25.
            writer.writeCount(COLOR_NAMES.size() * 2 + 1 + (fonts != null ? fonts.length() : 0));

            // font 0 = black

            int n = 1;
            writer.writeFontDef(0xff000000, false, false, false);

            // add the 11 x 2 color names

            Iterator it = COLOR_NAMES.keySet().iterator();
            // Each colour registers name at n and name.bold at n + 1, writing a plain then a bold
            // definition, so map indices match write order.
            while (it.hasNext()) {
                String name = (String) it.next();
                int color = ((Integer) COLOR_NAMES.get(name)).intValue();
                fontIndex.put(name, new Integer(n++));
                writer.writeFontDef(color, false, false, false);
                fontIndex.put(name + ".bold", new Integer(n++));
                writer.writeFontDef(color, true, false, false);
            }

            // add the imported fonts

            if (fonts != null) {

                // Imported fonts follow the built-ins, so the first gets index 23, under its JSON
                // key.
                it = fonts.keys();
                while (it.hasNext()) {
                    String name = (String) it.next();
                    JSONObject font = fonts.getJSONObject(name);
                    checkKeys(font, EMPTY_STRINGS, new String[] {
                            "color", "bold", "italic", "underlined" });

                    int color = 0xff000000;
                    if (font.has("color")) {
                        String value = font.getString("color");
                        // Accepts "0xff" (any case) or "#" followed by six hex digits, both forced
                        // opaque: "0xFF336699" and "#336699" each give 0xff336699. Non-hex digits
                        // make parseInt throw, which parse turns into null.
                        if (value.length() == 10 && value.substring(0, 4).equalsIgnoreCase("0xff")) {
                            color = 0xff000000 | Integer.parseInt(value.substring(4), 16);
                        } else if (value.length() == 7 && value.charAt(0) == '#') {
                            color = 0xff000000 | Integer.parseInt(value.substring(1), 16);
                        } else {
                            throw new InvalidDocumentException();
                        }
                    }

                    boolean bold = font.optBoolean("bold", false);
                    boolean italic = font.optBoolean("italic", false);
                    boolean underlined = font.optBoolean("underlined", false);

                    fontIndex.put(name, new Integer(n++));
                    writer.writeFontDef(color, bold, italic, underlined);
                }
            }

            // Resolved only after all fonts are registered, so the default may name a built-in
            // colour or an imported font.
            if (doc.has("doc.defaultfont")) {
                defaultFontIndex = fontIndexOf(doc.getString("doc.defaultfont"));
            }

            // add the placeholder image as index 0

            JSONObject images = doc.optJSONObject("doc.images");
            // One extra slot for the placeholder: two named images give a count of 3.
            writer.writeCount(1 + (images != null ? images.length() : 0));
            writer.writeImageData(null);

            // add the imported images

            if (images != null) {

                n = 1;
                it = images.keys();
                while (it.hasNext()) {
                    String name = (String) it.next();
                    // Image values are Base64 text, decoded to raw bytes before writing.
                    byte[] data = Base64Codec.decode(images.getString(name));
                    imageIndex.put(name, new Integer(n++));
                    writer.writeImageData(data);
                }

            }

        }

    }

    /**
     * Text is required and font optional; icon and url are allowed only when the matching flag is
     * true, so a plain text item carrying a url is rejected.
     */
    private static void checkLink(JSONObject link, boolean icon, boolean url)
        throws InvalidDocumentException
    {
        // common: keys "text" (required), "font" (optional); also "icon", "url" (optionals)

        checkKeys(link, new String[] { "text" }, new String[] { "icon", "font", "url" });
        if ((link.has("icon") && !icon) || (link.has("url") && !url)) {
            throw new InvalidDocumentException();
        }
    }

    final void parseText(JSONObject text)
        throws UnknownFontException, InvalidDocumentException, IOException, JSONException
    { parseTextItem(text, true); }

    /**
     * Writes the font index, then the text; validate is false when a caller has already checked
     * the keys under wider rules.
     */
    private void parseTextItem(JSONObject text, boolean validate)
        throws UnknownFontException, InvalidDocumentException, IOException, JSONException
    {
        if (validate) {
            checkLink(text, false, false);
        }
        String fontName = text.optString( "font", null );
        writer.writeFont(fontIndexOf(fontName));
        String value = text.getString("text");
        writer.writeText(value);
    }

    final void parseLink(JSONObject link)
        throws UnknownFontException, InvalidDocumentException, IOException, JSONException
    { parseLinkItem(link, true); }

    /**
     * Rejects empty text, then writes font, text and url; the url is written as null when absent.
     */
    private void parseLinkItem(JSONObject link, boolean validate)
        throws UnknownFontException, InvalidDocumentException, IOException, JSONException
    {
        if (validate) {
            checkLink(link, false, true);
        }
        String value = link.getString("text");
        if ( value.length() == 0 ) {
            throw new InvalidDocumentException();
        }
        parseTextItem(link, false);
        String url = link.optString("url", null);
        writer.writeUrl( url );
    }

    /**
     * Output order is image index, font index, text, url; with no icon the placeholder index 0 is
     * written.
     */
    final void parseIconLink(JSONObject link)
        throws UnknownFontException, UnknownImageException, InvalidDocumentException, IOException, JSONException
    {
        checkLink(link, true, true);
        writeImage( link.optString( "icon", null ) );
        parseLinkItem(link, false);
    }

    /**
     * Like an icon link, but image and url are both required, and the image name must be known.
     */
    final void parseImage(JSONObject link)
        throws UnknownFontException, UnknownImageException, InvalidDocumentException, IOException, JSONException
    {
        // required keys are "image", "text", "url"; optional is "font"

        checkKeys(link, new String[] { "image", "text", "url" }, new String[] { "font" });
        writeImage( link.getString("image") );
        parseLinkItem(link, false);
    }

    private static void checkNodeType(JSONObject content, String type)
        throws InvalidDocumentException, JSONException
    {
        if (!content.getString("node.type").equals(type)) {
            throw new InvalidDocumentException();
        }
    }

    /**
     * For unrecognised node types: with a positive version only tag 83 is written and the node's
     * content is skipped; with version 0 the document is rejected.
     */
    private void checkVersion() throws InvalidDocumentException, IOException {
        if (version > 0) {
            writeTag(83);
        } else {
            throw new InvalidDocumentException();
        }
    }

    /**
     * Writes tag 99 and the name as an icon link, then the description as text, or with no
     * description writeDefaultFont with the default font index.
     */
    private void parseCategoryTitle(JSONObject title)
        throws UnknownFontException, UnknownImageException, InvalidDocumentException, IOException, JSONException
    {
        checkNodeType(title, "cattitle");
        checkKeys( title, new String[] { "node.type", "name" }, new String[] { "desc" });
        writeTag(99);
        parseIconLink(title.getJSONObject("name"));
        JSONObject desc = title.optJSONObject("desc");
        if (desc != null) {
            parseTextItem(desc, true);
        } else {
            writer.writeDefaultFont(defaultFontIndex);
        }
    }

    private void parseGrid(JSONObject grid)
        throws UnknownFontException, UnknownImageException, InvalidDocumentException, IOException, JSONException
    {
        // verify the grid parameters and check constraints

        checkNodeType(grid, "grid");
        checkKeys(
                grid,
                new String[] { "node.type", "sizes", "links" },
                EMPTY_STRINGS);
        writeTag(103);

        JSONArray sizes = grid.getJSONArray("sizes");
        for (int i = 0; i < sizes.length(); i++) {
            int n = sizes.getInt(i);
            // Each size must be 1 to 255 to fit the single byte written for it.
            if (n == 0 || (n & 0xff) != n) {
                throw new InvalidDocumentException();
            }
        }
        int gridWidth;
        int gridHeight;
        int cellWidth;
        int cellHeight;
        // Four sizes give gridWidth, cellHeight, gridHeight and cellWidth in that order; two sizes
        // set both grid values from the first and both cell values from the second.
        switch (sizes.length()) {
            case 4:
                gridWidth = sizes.getInt(0);
                cellHeight = sizes.getInt(1);
                gridHeight = sizes.getInt(2);
                cellWidth = sizes.getInt(3);
                break;
            case 2:
                gridHeight = gridWidth = sizes.getInt(0);
                cellWidth = cellHeight = sizes.getInt(1);
                break;
            default:
                throw new InvalidDocumentException();
        }
        JSONArray links = grid.getJSONArray("links");
        int linkCount = links.length();
        // Clamps each cell value to the rows or columns the links need, rounding up: sizes [3, 4]
        // with 7 links give (7 + 2) / 3 = 3, so both cell values drop from 4 to 3.
        cellHeight = Math.min(cellHeight, (linkCount + gridWidth - 1) / gridWidth);
        cellWidth = Math.min(cellWidth, (linkCount + gridHeight - 1) / gridHeight);

        // write the grid dimensions, then the links (at least one)

        writer.writeByte(gridWidth);
        // With the byte before it, written in the same order as the four-value input.
        writer.writeByte(cellHeight);
        writer.writeByte(gridHeight);
        writer.writeByte(cellWidth);
        links = grid.getJSONArray("links");
        // No links throws here, so an empty grid is rejected though the clamp above would give
        // zero.
        linkParser.parse(links, 1);

    }

    private void parseLine(JSONObject line)
        throws UnknownFontException, UnknownImageException, InvalidDocumentException, IOException, JSONException
    {
        checkNodeType(line, "line");
        checkKeys(line, new String[] { "node.type", "links" }, EMPTY_STRINGS);
        writeTag(108);
        JSONArray links = line.getJSONArray("links");
        linkParser.parse(links, 1);
    }

    /**
     * Writes tag 115, the hot words with count 0 when absent, then the search engines.
     */
    private void parseSearch(JSONObject search)
        throws UnknownFontException, UnknownImageException, InvalidDocumentException, IOException, JSONException
    {
        checkNodeType(
                search,
                "search");
        checkKeys(
                search,
                new String[] {
                        "node.type",
                        "searchengines" },
                new String[] { "hotwords" });
        writeTag(115);

        // write the hot words, which may be missing

        JSONArray hotwords = search.optJSONArray("hotwords");
        if (hotwords != null) {
            hotwordsParser.parse(hotwords, 0);
        } else {
            writer.writeCount(0);
        }

        // write the search engines, and expect at least one

        JSONArray engines = search.getJSONArray("searchengines");
        // Each engine URL must contain %s, checked before any engine is written; an engine with no
        // url fails on getString.
        for (int i = 0; i < engines.length(); i++) {
            JSONObject engine = engines.getJSONObject(i);
            String url = engine.getString("url");
            if (url.indexOf("%s") == -1) {
                throw new InvalidDocumentException();
            }
        }
        // Engines go through the icon-link handler, so each may also carry font and icon; at least
        // one is required.
        linkParser.parse(engines, 1);
    }

    private void parsePosterBlock(JSONObject block)
        throws UnknownFontException, UnknownImageException, InvalidDocumentException, IOException, JSONException
    {
        checkNodeType(block, "posterblock");
        checkKeys(block, new String[] { "node.type", "posters" }, EMPTY_STRINGS);
        writeTag(112);
        JSONArray posters = block.getJSONArray("posters");
        posterParser.parse(posters, 1);
    }

    private void parseHotlinks(JSONObject hotlinks)
        throws UnknownFontException, UnknownImageException, InvalidDocumentException, IOException, JSONException
    {
        checkNodeType(hotlinks, "hotlinks");
        checkKeys(hotlinks, new String[] { "node.type", "links" }, EMPTY_STRINGS);
        writeTag(104);
        JSONArray links = hotlinks.getJSONArray("links");
        linkParser.parse(links, 1);
    }

    /**
     * Writes the node count, then each node by its node.type; a fold writes tag 102, its title,
     * and a count of its non-empty child list.
     */
    private void parseNodes(JSONArray nodes)
        throws UnknownFontException, UnknownImageException, InvalidDocumentException, IOException, JSONException
    {
        if (nodes.length() == 0) {
            throw new InvalidDocumentException();
        }
        writer.writeCount(nodes.length());
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String type = node.getString("node.type");
            if (type.equals("fold")) {

                // parse the category title, and expect at least one other node

                checkNodeType(node, "fold");
                checkKeys(
                        node,
                        new String[] {
                                "node.type", "title", "nodes" },
                        EMPTY_STRINGS);
                writeTag(102);
                parseCategoryTitle(node.getJSONObject("title"));
                JSONArray children = node.getJSONArray("nodes");
                if (children.length() == 0) {
                    throw new InvalidDocumentException();
                }
                writer.writeCount(children.length());
                // Children accept the top-level types except fold, so a nested fold goes to
                // checkVersion like an unknown type.
                for (int j = 0; j < children.length(); j++) {
                    JSONObject child = children.getJSONObject(j);
                    String childType = child.getString("node.type");
                    if (childType.equals("cattitle")) {
                        parseCategoryTitle(child);
                    } else if (childType.equals("grid")) {
                        parseGrid(child);
                    } else if (childType.equals("line")) {
                        parseLine(child);
                    } else if (childType.equals("search")) {
                        parseSearch(child);
                    } else if (childType.equals("posterblock")) {
                        parsePosterBlock(child);
                    } else if (childType.equals("hotlinks")) {
                        parseHotlinks(child);
                    } else {
                        checkVersion();
                    }
                }
            } else if (type.equals("cattitle")) {
                parseCategoryTitle(node);
            } else if (type.equals("grid")) {
                parseGrid(node);
            } else if (type.equals("line")) {
                parseLine(node);
            } else if (type.equals("search")) {
                parseSearch(node);
            } else if (type.equals("posterblock")) {
                parsePosterBlock(node);
            } else if (type.equals("hotlinks")) {
                parseHotlinks(node);
            } else {
                checkVersion();
            }
        }
    }

    // parse the hot words

    private NodeListParser hotwordsParser = new NodeListParser(
            this,
            new HotwordsHandler(this));

    // parse the links of grids, lines, hotlinks and search engines

    private NodeListParser linkParser = new NodeListParser(
            this,
            new IconLinkHandler(this));

    // parse the poster block

    private NodeListParser posterParser = new NodeListParser(
            this,
            new PosterBlockHandler(this));

}
