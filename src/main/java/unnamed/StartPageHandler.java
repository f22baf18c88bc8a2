/*
 * Content store for start-page links; applyContent passes each fetched config to its parser and
 * returns whether parsing and delivery to the application succeeded.
 */
package unnamed;

import com.opera.mini.AppUtils;

import java.io.ByteArrayInputStream;

final class StartPageHandler extends XmlContentStore {

    private StartPageParser parser;

    public StartPageHandler(StartPageParser parser) {
        super(ContentType.START_PAGE_LINK);
        this.parser = parser;
    }

    @Override
    public final boolean applyContent(byte[] b) {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        boolean parseSuccess = parser.parse(bais);
        AppUtils.closeQuietly(bais);
        return parseSuccess;
    }

}
