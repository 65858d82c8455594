// Stand-in for the SAX RSS reader library (nl.matshofman.saxrssreader), written from the app's
// calls: reads an RSS 2.0 feed with a namespace-aware SAX parser.
package nl.matshofman.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class RssReader {

    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";

    public static RssFeed read(URL url) throws SAXException, IOException {
        InputStream stream = url.openStream();
        try {
            return read(new InputSource(stream));
        } finally {
            stream.close();
        }
    }

    static RssFeed read(InputSource source) throws SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        RssHandler handler = new RssHandler();
        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(source, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return handler.feed;
    }

    private static class RssHandler extends DefaultHandler {

        final RssFeed feed = new RssFeed();
        private RssItem item;
        private final StringBuilder text = new StringBuilder();
        /** Nesting of the open element: rss is 1, channel 2, the channel's own fields 3. */
        private int depth;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            depth++;
            text.setLength(0);
            if (uri.isEmpty() && localName.equals("item")) {
                item = new RssItem();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String value = text.toString().trim();
            text.setLength(0);
            depth--;
            if (CONTENT_NS.equals(uri)) {
                if (item != null && localName.equals("encoded")) {
                    item.encodedContent = value;
                }
                return;
            }
            if (!uri.isEmpty()) {
                return;
            }
            if (item == null) {
                if (depth == 2 && localName.equals("description")) {
                    feed.description = value;
                }
            } else if (localName.equals("item")) {
                feed.rssItems.add(item);
                item = null;
            } else if (localName.equals("title")) {
                item.title = value;
            } else if (localName.equals("guid")) {
                item.guid = value;
            } else if (localName.equals("description")) {
                item.description = value;
            }
        }
    }
}
